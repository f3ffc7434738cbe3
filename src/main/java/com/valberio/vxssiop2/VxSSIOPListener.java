/*
 * Accepts incoming connections over PBX server sockets and hands each one to the ORB, either by
 * pushing it to a registered Handle or by queuing it for a blocking accept() call. configure reads
 * the endpoint address and security options, creates a plain Acceptor thread when unprotected
 * calls are allowed and a VxSSAcceptor thread when VxSS is on, and builds the endpoint profile
 * that is advertised in object references. listen starts those threads and destroy stops them.
 * Each accepted socket goes through its acceptor's setup step before it is wrapped in a
 * ServerVxSSIOPConnection.
 */
package com.valberio.vxssiop2;

import com.valberio.PBXServerSocket;
import com.valberio.PBXSocket;
import com.valberio.PBXUnavailableException;
import com.valberio.pbxiop2.PBXIOPAddress;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jacorb.config.Configurable;
import org.jacorb.config.Configuration;
import org.jacorb.config.ConfigurationException;
import org.omg.CORBA.INITIALIZE;
import org.omg.CSIIOP.Confidentiality;
import org.omg.CSIIOP.Integrity;
import org.omg.CSIIOP.NoProtection;
import org.omg.ETF.Connection;
import org.omg.ETF.Handle;
import org.omg.ETF.Profile;
import org.omg.VxSSIOP.VxSS;
import org.omg.VxSSIOP.VxSSHelper;
import org.omg.VxSSIOP.VxSSSecService_t;
import org.slf4j.Logger;

import vrts.vss.sdk.at.comm.struct.AtConnectionInfo;
import vrts.vss.sdk.at.exception.VRTSAtException;
import vrts.vss.sdk.at.lib.core.Authenticator;

/**
 * configure must run before listen or endpoint, because configure creates the acceptors and the
 * profile and both stay null until then.
 */
public class VxSSIOPListener extends org.omg.ETF._ListenerLocalBase
      implements Configurable
{
   /**
    * Thread that accepts unprotected connections; it stays null when the supported options exclude
    * NoProtection.
    */
   private Acceptor acceptor = null;
   /**
    * Thread that accepts VxSS-authenticated connections; it is created only when
    * vxssiop.support_vxss is on.
    */
   private VxSSAcceptor vxssAcceptor = null;
   /**
    * Built once at the end of configure and returned by endpoint().
    */
   private VxSSIOPProfile endpoint = null;
   /**
    * Comes from OAAddress, or else from OAIAddr, OAPort and pbxiop.serviceID; both server sockets
    * use its port.
    */
   private PBXIOPAddress address = null;

   /**
    * Service ID that the VxSS server socket registers under, taken from vxssiop.serviceID; it is
    * also put into the explicit-endpoint profile.
    */
   private String vxssServiceID = "";
   /**
    * Read timeout set on each accepted socket; the default of 0 means reads never time out, by
    * java.net.Socket rules.
    */
   private int serverTimeout = 0;
   /**
    * True when OAAddress or a non-empty OAIAddr was given, so the profile advertises the
    * configured address instead of the server socket's own.
    */
   private boolean explicit_endpoint_specified = false;
   private Authenticator vxss_auth = null;
   private VxSS_Info vxss_info = null;
   /**
    * Handshake mode chosen by isVxSSRequired during configure and read by VxSSAcceptor.setup for
    * every accepted connection.
    */
   private int service_type = 0;

   /**
    * When set, accepted connections go straight to this Handle and accept() must not be used.
    */
   private Handle up = null;
   /**
    * Queue of connections waiting for accept(); it is also the monitor for that wait and for the
    * notifications from deliverConnection and destroy.
    */
   private List incoming_connections = new ArrayList();

   /**
    * Set by destroy so that a blocked accept() returns null instead of waiting on.
    */
   private boolean terminated = false;

   private Logger logger = null;
   private Configuration config = null;

   private boolean vxssSupported = false;
//**************************************************************************
   public VxSSIOPListener(VxSS_Info info)
   {
      // May be null; configure then creates a default VxSS_Info when VxSS is on.
      vxss_info = info;
   }
//**************************************************************************
   public void configure(Configuration config)
   {
      // Only the first configuration is applied; later calls return at once, so the acceptors and
      // the profile are never created twice.
      if (this.config != null)
         return;

      this.config = config;

      logger=this.config.getLogger("org.jacorb.vxssiop.listener");
      
      // Add version info to see which package and version of transport is being used.
      Package transport = Package.getPackage("com.valberio.vxssiop2");
      String versionInfo = transport.getImplementationVersion();

      logger.debug("Transport version being used :- " + versionInfo);
      
      try
      {
         // A missing or malformed value leaves the timeout at 0.
         serverTimeout = 
            config.getAttributeAsInteger("jacorb.connection.server_timeout",0);
      }
      catch (ConfigurationException e)
      {
         //ignore
      }

      // An explicit OAAddress takes precedence over the OAIAddr and OAPort settings below.
      String addr = config.getAttribute("OAAddress", null);
      if (addr != null)
      {
         address = new PBXIOPAddress();
         int idx = addr.indexOf(':');
         // The scheme is the text before the first colon, compared case-insensitively; with no
         // colon the scheme is empty and is rejected.
         String proto = idx < 0 ? "" : addr.substring(0, idx).toLowerCase();
         if (!proto.equals("pbxiop"))
            throw new INITIALIZE(" Unknown transport protocol specified for explicit endpoint.");
         String ep = addr.substring(idx + 3);
         if(!address.fromString(ep))
            throw new INITIALIZE("Failed to create protocol address from the specified configuration.");
         explicit_endpoint_specified = true;
      }
      else
      {
         try
         {
            int exchangePort = 
               config.getAttributeAsInteger("pbxiop.exchange.port",1556);

            // OAPort defaults to the exchange port, which is itself 1556 unless
            // pbxiop.exchange.port is set.
            int port = config.getAttributeAsInteger("OAPort",exchangePort);

            // A port of 0 is mapped to the exchange port and written back into the configuration,
            // so later readers of OAPort see the real value.
            if( port == 0 )
            {
               port = exchangePort;
               config.setAttribute( "OAPort", port );
            }

            String oaIAddr = 
               config.getAttribute("OAIAddr","");

            String serviceID =
               config.getAttribute("pbxiop.serviceID","");

            // Only a non-empty OAIAddr counts as an explicit endpoint; an empty one lets the
            // profile use the acceptor's own address.
            if (!"".equals(oaIAddr))
               explicit_endpoint_specified = true;

            address = new PBXIOPAddress(oaIAddr, port, serviceID);
         }
         catch (ConfigurationException e)
         {
            throw new INITIALIZE("Failed to create protocol address from the specified configuration. [" + e.getMessage() + "]");
         }
      }

      if (address != null)
      {
         try
         {
            // Configuration errors here are ignored and the address is used as it was built.
            address.configure(this.config);
         }
         catch (ConfigurationException e)
         {}
      }

      // Only the exact value on enables VxSS; any other value leaves it off.
      vxssSupported =
         config.getAttribute("vxssiop.support_vxss","off").equals("on");
      vxssServiceID =
         config.getAttribute("vxssiop.serviceID","");

      if( vxssSupported ){
         try
         {
            // Security capability passed to the VxSS server socket, default 1; a malformed value
            // skips creating the VxSS acceptor altogether.
            int sc = 
               config.getAttributeAsInteger ("vxssiop.pbxSvcSecCapability",1);
            vxss_auth = Authenticator.getAuthenticator();
            if(vxss_info == null)
               vxss_info = new VxSS_Info();
            vxssAcceptor = new VxSSAcceptor();
            vxssAcceptor.init(sc);
         }
         catch (ConfigurationException e)
         {
         }
      }

      // The plain acceptor is created unless the supported options lack NoProtection; with VxSS
      // off this test always passes, because securityConfig then returns NoProtection. The call
      // also sets service_type, which the VxSS acceptor reads later.
      if(!isVxSSRequired())
      {
         if(logger.isErrorEnabled())
         {
            logger.error("Server supports insecure invocations.");
         }

         try
         {
            // As above, a malformed value leaves the plain acceptor null.
            int sc = 
               config.getAttributeAsInteger ("pbxiop.pbxSvcSecCapability",1);
            acceptor = new Acceptor();
            acceptor.init(sc);
         }
         catch (ConfigurationException e)
         {
         }
      }
      logger.debug("configuring Listener on the endpoint "+
         address.toString());
      // Runs after both acceptors exist, because the profile takes its address and components from
      // them.
      endpoint = createEndPointProfile();
   }
//**************************************************************************
   private int securityConfig(String name)
   {
      // With VxSS off, every option reads as NoProtection.
      if(!vxssSupported)
         return NoProtection.value;

      String val = "";
      try
      {
         val = config.getAttribute(name);
         // The value is read as hexadecimal and narrowed to short, so 60 yields 96; a missing or
         // non-hex value is logged and yields 0.
         return (short)Integer.parseInt(val, 16);
      }
      catch (ConfigurationException e)
      {
         if(logger.isErrorEnabled())
            logger.error("vxSSIOPListener.securityConfig config excecption for attrib = " + name,e);
      }
      catch (NumberFormatException e)
      {
         if(logger.isErrorEnabled())
            logger.error("vxSSIOPListener.securityConfig number format excecption for attrib = " + name+" value = " + val,e);
      }
      return 0;
   }
//**************************************************************************
// org.omg.ETF._ListenerLocalBase
//**************************************************************************
   public void set_handle (Handle up)
   {
      this.up = up;
   }

   public Connection accept()
   {
      // Pull-style accept is valid only when no Handle receives the connections.
      if (up != null)
         throw new org.omg.CORBA.BAD_INV_ORDER("Must not call accept() when a Handle has been set");
      synchronized (incoming_connections)
      {
         // Loops so that spurious wake-ups and interrupts go back to waiting; it exits once a
         // connection is queued or destroy has run.
         while (!terminated && incoming_connections.isEmpty())
         {
            try
            {
               incoming_connections.wait();
            }
            catch (InterruptedException e)
            {
            }
         }
         // Connections are handed out oldest first; after termination null is returned and
         // anything still queued is left in the list.
         if (!terminated)
            return (Connection)incoming_connections.remove(0);
         return null;
      }
   }

   public void listen()
   {
      // Starts each acceptor that configure created; init has already opened its server socket.
      if(acceptor != null)
         acceptor.start();
      if(vxssAcceptor != null)
         vxssAcceptor.start();
   }

   public void destroy()
   {
      if (acceptor != null)
         acceptor.terminate();
      if (vxssAcceptor != null)
         vxssAcceptor.terminate();

      // Set after the acceptors are stopped, so a woken accept() sees it and returns null.
      terminated = true;

      // Only pull-mode callers can be blocked in accept(), so the wake-up is needed only when no
      // Handle is set.
      if (up == null)
      {
         synchronized (incoming_connections)
         {
            incoming_connections.notifyAll();
         }
      }
   }
//**************************************************************************
   public void completed_data (Connection connection)
   {
      throw new org.omg.CORBA.NO_IMPLEMENT();
   }
//**************************************************************************
   public Profile endpoint()
   {
      return endpoint.copy(); 
   }
//**************************************************************************
   private boolean isVxSSRequired()
   {
      int qop = securityConfig("vxssiop.server.required_options");
      // VxSS is required when the supported options lack the NoProtection bit, that is, when no
      // plain connections are allowed.
      boolean vxss_required = 
         (securityConfig("vxssiop.server.supported_options") & NoProtection.value) != NoProtection.value;

      if(logger.isDebugEnabled())
      {
         logger.debug("VxSSIOPListener.isVxSSRequired using qop = " + qop);
      }

      // Integrity together with Confidentiality selects _VERIFY_ENCRYPT, Integrity alone selects
      // _ENCRYPT_NONE, and anything without Integrity selects _VERIFY_NONE.
      if((qop & Integrity.value) == Integrity.value)
      {
         if((qop & Confidentiality.value) == Confidentiality.value)
            service_type = VxSSSecService_t._VERIFY_ENCRYPT;
         else
            service_type = VxSSSecService_t._ENCRYPT_NONE;
      }
      else
         service_type = VxSSSecService_t._VERIFY_NONE;

      if(logger.isDebugEnabled())
      {
         logger.debug("Chosing service type = " + service_type);
      }
      // The result depends only on the supported options; the required options only choose
      // service_type.
      return vxss_required;
   }
//**************************************************************************
   private VxSSIOPProfile createEndPointProfile()
   {
      VxSSIOPProfile ep_profile = null;
      int tag = org.omg.IOP.TAG_ALTERNATE_IIOP_ADDRESS.value;
      // When both acceptors exist, the plain acceptor's address becomes the main profile address;
      // the VxSS acceptor supplies it only when there is no plain acceptor.
      if(acceptor != null)
      {
         if(explicit_endpoint_specified)
         {
            // An explicit endpoint is advertised exactly as configured, with no alternate
            // addresses.
            ep_profile = new VxSSIOPProfile(address,null);
         }
         else
         {
            ep_profile =
                  new VxSSIOPProfile(acceptor.getLocalAddress(),null);

            // Each alternate address of the server socket is added as a tagged component that
            // carries a VxSS component built from the current options.
            Iterator i = acceptor.getAlternateAddresses().iterator();
            while (i.hasNext())
            {
               ep_profile.addComponent(tag,
                       new VxSSIOPAddress((PBXIOPAddress)i.next(), createVxSS())
                       .toCDR() );
            }
         }
      }
      else if(vxssAcceptor != null)
      {
         String ip;
         int port;
         String serviceid;
         PBXIOPAddress ep_address;
         if(explicit_endpoint_specified) //See configure method
         {
            // Uses the IP when one is set and the hostname otherwise, and puts in vxssServiceID
            // instead of the address's own service ID.
            ip = (address.getIPIfSet() != null) ? address .getIP() : address.getHostname();
            port = address.getPort();
            serviceid = vxssServiceID;
            ep_address = new PBXIOPAddress(ip, port, serviceid);
            ep_profile = new VxSSIOPProfile(ep_address,null);

         }
         else
         {
            // Host, port and service ID come from the VxSS server socket itself.
            ip = vxssAcceptor.getLocalAddress().getIP();
            port = vxssAcceptor.getLocalAddress().getPort();
            serviceid = vxssAcceptor.getLocalAddress().getServiceid();

            ep_address = new PBXIOPAddress(ip, port, serviceid);
            ep_profile = new VxSSIOPProfile(ep_address,null);

            Iterator i =vxssAcceptor.getAlternateAddresses().iterator();
            while(i.hasNext())
            {
               PBXIOPAddress alternateAddress = (PBXIOPAddress)i.next();
               ip = alternateAddress.getIP();
               port = alternateAddress.getPort();
               String alternateServiceid = alternateAddress.getServiceid();

               ep_profile.addComponent(tag,
                     new VxSSIOPAddress(ip, port, alternateServiceid, createVxSS()).toCDR() );
            }
         }
      }
      else
      {
         throw new INITIALIZE("failed to create endpoint profile");
      }
      // The VxSS component at tag 1329809664 is added whenever a VxSS acceptor exists, even when
      // the main address belongs to the plain acceptor.
      if(vxssAcceptor != null)
      {
         ep_profile.addComponent(1329809664,
                          createVxSS(),VxSSHelper.class);
      }

      try
      {
         // Configuration errors are ignored and the profile is returned as it was built.
         ep_profile.configure(config);
      }
      catch (ConfigurationException e)
      {}
      return ep_profile;
   }
//**************************************************************************
   private VxSS createVxSS()
   {
      // Both values come from securityConfig, so they are NoProtection when VxSS is off and 0 when
      // a value is bad.
      int ts = securityConfig("vxssiop.server.supported_options");
      int tr = securityConfig("vxssiop.server.required_options");
      if(logger.isDebugEnabled())
      {
         logger.debug("createVxSS: target_supports = " + ts + " target_requires = " + tr);
      }
      // The service ID is that of the VxSS socket, or empty when there is no VxSS acceptor.
      return new VxSS((short)ts/*target_supports*/,
                      (short)tr/*target_requires*/,
                      vxssAcceptor == null ? "" : vxssAcceptor.getLocalAddress().getServiceid());
   }
//**************************************************************************
   private void deliverConnection(Socket s, AtConnectionInfo vi)
   {
      Connection conn = null;
      try
      {
         // If the socket cannot be wrapped, it is closed and dropped, and the acceptor keeps
         // running.
         conn = createServerConnection(s, vi);
      }
      catch (IOException e)
      {
         logger.error("Could not create connection from socket ", e);
         try
         {
            s.close();
         }
         catch (IOException ce)
         {
         }
         return;
      }

      // Push mode hands the connection to the Handle; otherwise the connection is queued and every
      // thread waiting in accept() is woken.
      if (up != null) {
         up.add_input(conn);
      } else {
         synchronized (incoming_connections) {
            incoming_connections.add(conn);
            incoming_connections.notifyAll();
         }
      }
   }
//**************************************************************************
   protected Connection createServerConnection(Socket s, AtConnectionInfo vi) throws IOException
   {
      // Each connection gets the shared VxSS_Info and the listener's configuration; vi is null for
      // plain connections.
      ServerVxSSIOPConnection conn = new ServerVxSSIOPConnection(s, vi, vxss_info);
      conn.configure(config);
      return conn;
   }
//**************************************************************************
   private class Acceptor extends Thread
   {
      /**
       * Created by init, which must run before start, terminate or the address getters.
       */
      protected PBXServerSocket serverSocket;
      /**
       * Separate from the listener's own terminated flag; it is volatile so that the accept loop
       * sees the write made by terminate.
       */
      private volatile boolean terminated = false;
      public Acceptor()
      {
         setDaemon(true);
      }
      public void init(int sc)
      {
         // Dispatches to createServerSocket, which VxSSAcceptor overrides to use the VxSS service
         // ID; a failure throws INITIALIZE out of configure.
         serverSocket = createServerSocket(sc);
      }
      public void run()
      {
         // Records an outage reported by PBXUnavailableException, so the socket is reopened when
         // contact returns and the loss is logged only once per outage.
         boolean connLost = false;
         PBXSocket socket = null;

         while (!terminated)
         {
            try
            {
               // After an outage the server socket is reopened before the next accept; if
               // reopening fails, the handlers below retry after a pause.
               if (connLost) {
                 serverSocket.reopen();
                 connLost = false;
                 logger.info("Reconnected to exchange");
               }
               socket = (PBXSocket)serverSocket.accept();

               // A failure for one connection closes only that socket, and the loop moves on to
               // the next accept.
               try
               {
                  AtConnectionInfo vi = setup(socket);
                  deliverConnection(socket, vi);
               }
               catch (VRTSAtException e)
               {
                  if(socket != null)
                     socket.close();
                  if(logger.isErrorEnabled())
                     logger.error("VxSS Accept failure: " + e.getErrorId() + " " + e.getErrorMessage());
               }
               catch (Exception e)
               {
                  if(socket != null)
                     socket.close();
                  if(logger.isErrorEnabled())
                     logger.error("Exception caught in connection setup.[" + e.getMessage() + "]");
               }
            }
            catch (PBXUnavailableException pe)
            {
               logger.info("serverSocket.accept ", pe);
               if(!terminated)
               {
                  if (!connLost) {
                     logger.info("Lost contact to exchange");
                     connLost = true;
                  }
                  try 
                  {
                     // Waits one second before retrying, so an unreachable exchange is not polled
                     // in a tight loop.
                     sleep(1000,0);
                  }
                  catch (Exception e) {} 
               }
            }
            catch (Exception e)
            {
               // Once terminate has run, the failure caused by the closed socket is neither logged
               // nor delayed, and the loop then ends.
               if(!terminated)
               {
                  logger.error("serverSocket.accept ", e);
                  try
                  {
                     sleep(1000,0);
                  }
                  catch (Exception ie) {}
               }
            }
         }
         logger.info("Listener exited");
      }
      public void terminate()
      {
         // The flag is set before the socket is closed, so the loop treats the resulting accept
         // failure as shutdown.
         terminated = true;
         serverSocket.close();
      }
      public PBXIOPAddress getLocalAddress()
      {
         PBXIOPAddress addr =
            new PBXIOPAddress(serverSocket.getHostname(),
                              serverSocket.getPort(),
                              serverSocket.getServiceId());
         try
         {
            addr.configure(config);
         }
         catch (ConfigurationException e)
         {}
         return addr;
      }
      public List getAlternateAddresses()
      {
         int alts = serverSocket.numAlternateAddresses();
         List addresses = new ArrayList();
         // Every alternate host and port shares the primary socket's service ID.
         String sid = serverSocket.getServiceId();

         for (int i = 0; i<alts; i++)
         {
            PBXIOPAddress addr =
               new PBXIOPAddress(serverSocket.getAltHost(i),
                                 serverSocket.getAltPort(i), sid);
            try
            {
               addr.configure(config);
            }
            catch (ConfigurationException e)
            {}
            addresses.add(addr);
         }
         return addresses;
      }
      protected PBXServerSocket createServerSocket(int sc)
      {
         try
         {
            return new PBXServerSocket(address.getServiceid(), address.getPort(), sc);
         }
         catch (IOException e)
         {
            logger.error("Could not create PBX socket", e);

            throw new INITIALIZE("Could not create server socket");
         }
      }
      protected AtConnectionInfo setup(Socket s) throws IOException, VRTSAtException
      {
         // Applies the configured read timeout; plain connections need no handshake, so no
         // connection info is returned.
         s.setSoTimeout(serverTimeout);
         return null; //nothing for the ordinary acceptor
      }
      protected void deliverConnection(Socket s, AtConnectionInfo vi)
      {
         VxSSIOPListener.this.deliverConnection(s, vi);
      }
   }
//**************************************************************************
   private class VxSSAcceptor extends Acceptor
   {
//**************************************************************************
      public VxSSAcceptor(){}
//**************************************************************************
      protected PBXServerSocket createServerSocket(int sc)
      {
         try
         {
            // Registers under vxssServiceID on the same port as the plain socket.
            return new PBXServerSocket(vxssServiceID, address.getPort(), sc);
         }
         catch (IOException e)
         {
            logger.error("Could not create VxSS socket", e);
            throw new INITIALIZE("Could not create VxSS server socket");
         }
      }
//**************************************************************************
      public AtConnectionInfo setup(Socket s) throws IOException, VRTSAtException
      {
         // Applies the read timeout before the handshake starts.
         super.setup(s);
         String[] credlist = {};
         // Every service type except _DH needs a local credential; _DH passes a single empty
         // string instead.
         boolean use_cred = (service_type != VxSSSecService_t._DH);
         if(use_cred)
            credlist = vxss_auth.vrtsAtGetCredentials(
               vxss_info.libhandle,
               vxss_info.user_info,
               vxss_info.broker_info);
         else
            credlist = new String[] { "" };

         // When a credential is needed and none is found, this connection fails with IOException,
         // and the accept loop closes its socket.
         if(use_cred && credlist.length <= 0)
         {
            throw new IOException("Credential required, but none found for: " + vxss_info.user_info.getUserName());
         }

         if(vxss_info.is_session_caching_enabled() && logger.isDebugEnabled())
            logger.debug("Using AT Session caching/Resumption interfaces.");

         if(logger.isInfoEnabled())
            logger.info("Connecting with service type " + service_type);
         // Only the first credential is used; the returned connection info goes with the socket
         // into ServerVxSSIOPConnection.
         return vxss_info.vrtsAtSecConnAccept(((PBXSocket)s).getSocketHandle(),credlist[0],service_type);
      }
   }
}
