/*
 * Gives the servant the VxSS credentials for the length of a request. When a request's service
 * contexts arrive over a connection whose transport reports isSSL, the connection's peer
 * credential and any originator credential sent in the OriginatorCredential service context are
 * stored in the shared VxSSIOPCurrentImpl. Each of the three reply paths clears both credentials
 * again.
 */
package com.valberio.vxssiop2;

import org.jacorb.orb.giop.GIOPConnection;
import org.omg.CORBA.Any;
import org.omg.IOP.ServiceContext;
import org.omg.VxSSIOP.Credential_tHelper;
import org.omg.VxSSIOP.OriginatorCredential;

public class VxSSIOPServerInterceptor
   extends org.omg.CORBA.LocalObject
   implements org.omg.PortableInterceptor.ServerRequestInterceptor
{
   private String name = "VxSSIOPServerInterceptor";
   private VxSSIOPCurrentImpl current = null;
   private org.jacorb.orb.ORB orb = null;
   private org.omg.IOP.Codec codec = null;

   public VxSSIOPServerInterceptor(org.omg.VxSSIOP.Current cur, 
                                   org.jacorb.orb.ORB orb, 
                                   org.omg.IOP.Codec codec)
   {
      // The cast throws ClassCastException unless cur is a VxSSIOPCurrentImpl.
      current = (VxSSIOPCurrentImpl)cur;
      this.orb = orb;
      this.codec = codec;
   }

   public java.lang.String name()
   {
      return name;
   }

   public void destroy()
   {
   }

   private void set_credential(org.omg.PortableInterceptor.ServerRequestInfo ri)
   {
      GIOPConnection connection = ((org.jacorb.orb.portableInterceptor.ServerRequestInfoImpl)ri).getConnection();

      // A request without a connection leaves the credentials unset.
      if (connection == null)
         return;

      // The transport must be a VxSSIOPConnection; any other type throws ClassCastException, which
      // receive_request_service_contexts swallows.
      VxSSIOPConnection conn = (VxSSIOPConnection)connection.getTransport();

      if (!conn.isSSL())
         return;

      /* Set the peer credential */
      current.set_peer_credential(conn.peer_credential());
      // Cleared first, so a request without the context carries no originator credential.
      current.set_originator_credential(null);

      /* check for credential in the ServiceContext */
      ServiceContext contexts[] =
         ((org.jacorb.orb.portableInterceptor.ServerRequestInfoImpl)ri).getRequestServiceContexts().toArray(new ServiceContext[0]);
      
      for (int i = 0; i < contexts.length; i++)
      {
         // The first context that decodes sets the credential; a context in the wrong format is
         // skipped and the search goes on.
         if (contexts[i].context_id == OriginatorCredential.value)
         {
            try
            {
               Any any = codec.decode(contexts[i].context_data);
               byte[] cred = Credential_tHelper.extract(any);
               current.set_originator_credential(cred);
               break;
            }
            catch (org.omg.IOP.CodecPackage.FormatMismatch e)
            {
            }
         }
      }
   }

   public void receive_request(org.omg.PortableInterceptor.ServerRequestInfo ri)
      throws org.omg.PortableInterceptor.ForwardRequest
   {
   }

   public void receive_request_service_contexts(org.omg.PortableInterceptor.ServerRequestInfo ri)
      throws org.omg.PortableInterceptor.ForwardRequest
   {
      try
      {
         // Any failure is swallowed, so the request proceeds without credentials.
         set_credential(ri);
      }
      catch (Exception e)
      {
      }
   }

   public void send_reply(org.omg.PortableInterceptor.ServerRequestInfo ri)
   {
      // Each of the three outcomes clears both credentials, so none carries over to the next
      // request handled through this current.
      current.remove_peer_credential();
      current.remove_originator_credential();
   }

   public void send_exception(org.omg.PortableInterceptor.ServerRequestInfo ri)
      throws org.omg.PortableInterceptor.ForwardRequest
   {
      current.remove_peer_credential();
      current.remove_originator_credential();
   }

   public void send_other(org.omg.PortableInterceptor.ServerRequestInfo ri)
      throws org.omg.PortableInterceptor.ForwardRequest
   {
      current.remove_peer_credential();
      current.remove_originator_credential();
   }

}
