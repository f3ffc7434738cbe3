/*
 * Opens client-side VxSSIOP connections. configure reads the timeouts, retry counts, VxSS options,
 * session id format, endpoint selector and local bind range. connect then repeats createSocket,
 * which walks the endpoints offered by the selector until one gives a usable socket. For each
 * endpoint, checkVxSS compares the client's and server's protection bits to choose between a plain
 * and a VxSS connection and to pick the service type, storing the result in use_vxss, vxss_svcid
 * and service_type for the later steps. A credential is fetched when needed, a socket is bound
 * within the local port range and connected, and a plain-text preamble is exchanged; for VxSS, the
 * secure connection is then set up with a session id from create_session_id.
 */
package com.valberio.vxssiop2;

import com.valberio.pbxiop2.DefaultEndpointSelector;
import com.valberio.pbxiop2.EndpointSelector;
import com.valberio.pbxiop2.PBXIOPProfile;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

import org.jacorb.config.Configuration;
import org.jacorb.config.ConfigurationException;
import org.jacorb.orb.factory.SocketFactory;
import org.jacorb.orb.giop.TransportManager;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.INITIALIZE;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.Policy;
import org.omg.CORBA.PolicyManager;
import org.omg.CORBA.PolicyManagerHelper;
import org.omg.CORBA.TRANSIENT;
import org.omg.CSIIOP.CompoundSecMechList;
import org.omg.CSIIOP.CompoundSecMechListHelper;
import org.omg.CSIIOP.Confidentiality;
import org.omg.CSIIOP.Integrity;
import org.omg.CSIIOP.NoProtection;
import org.omg.ETF.Profile;
import org.omg.IOP.TAG_CSI_SEC_MECH_LIST;
import org.omg.PBXIOP.ClientAddressPolicyHelper;
import org.omg.PBXIOP.ClientBindRange;
import org.omg.VxSSIOP.VxSS;
import org.omg.VxSSIOP.VxSSSecService_t;

import vrts.vss.sdk.at.exception.VRTSAtException;
import vrts.vss.sdk.at.lib.core.Authenticator;

/**
 * implementation of the client-side VxSSIOP transports on top of java.net.Socket
 **/
public class ClientVxSSIOPConnection extends VxSSIOPConnection
{
    /**
     * Profile of the server being connected. connect sets it, get_server_profile returns it, and
     * it is cleared to null when every attempt fails.
     */
    private PBXIOPProfile     target_profile;
    /**
     * Idle read timeout in milliseconds, applied as SO_TIMEOUT to each connected socket; 0 leaves
     * the socket without a read timeout. It is separate from the connect timeout passed to
     * connect.
     */
    private int               timeout        = 0;
    /**
     * Number of extra attempts after the first: connect makes retries + 1 attempts, so the default
     * 2 gives three.
     */
    private int               retries        = 2;
    /**
     * Pause in milliseconds between failed attempts, passed to Thread.sleep; configure sets it to
     * 2000 unless it is configured.
     */
    private int               retryInterval  = 5;
    /**
     * Service id taken from the server's VxSS component when checkVxSS picks a secure connection;
     * the preamble sends it instead of the endpoint's own service id.
     */
    private String            vxss_svcid     = null;
    /**
     * Selects how create_session_id builds the id: -1 (unset) and 3 use the full connection info,
     * 1 uses host and port, and 2 uses host and CannedString.
     */
    private short             session_id_format = -1;
    /**
     * Value of vxssiop.session_id_string_only; any value other than off selects format 2 and
     * becomes the suffix of the session id.
     */
    private String            CannedString      = null;
    /**
     * When false, securityConfig reports NoProtection for both client option sets, so checkVxSS
     * never picks VxSS.
     */
    private boolean           vxssSupported  = false;
    private TransportManager  transportManager = null;
    /**
     * Supplies the endpoints that createSocket tries in turn. configure sets it, so configure must
     * run before connect.
     */
    private EndpointSelector  endpointSelector = null;
    /**
     * Local interface and port range that outbound sockets bind to. A ClientAddressPolicy override
     * found in createSocket overwrites its fields in place.
     */
    private ClientBindRange   cbr                = null;
    /**
     * When true and an endpoint has no IP set, every address its hostname resolves to is tried,
     * not only the first.
     */
    private boolean           try_all_ips        = false;
    /**
     * Service type chosen by checkVxSS from the client's required bits. It decides whether a
     * credential is mandatory or optional, or whether the endpoint is refused.
     */
    private int               service_type   = 0;

    /**
     * creates a new client transport
     *  @param  info the VxSS information used for secure connections
     */
    public ClientVxSSIOPConnection ( VxSS_Info info )
    {
        super( info );
        // A null address with a 0-0 port range makes sockets bind to the wildcard address on a
        // port the system picks, unless configure or a policy sets otherwise.
        cbr = new ClientBindRange( null, (short)0, (short)0 );
    }

    public ClientVxSSIOPConnection( ClientVxSSIOPConnection con )
    {
        super( con );
        // Fields not assigned here keep their declared defaults until configure runs on the copy.
        target_profile = con.target_profile;
        timeout = con.timeout;
        retries = con.retries;
        retryInterval  = con.retryInterval;
        vxss_svcid = con.vxss_svcid;
        // The bind range object is shared, not copied, so changes made through either connection,
        // such as a policy override, are seen by both.
        cbr = con.cbr;
	try_all_ips = con.try_all_ips;
    }

    public void configure ( Configuration  configuration )
        throws ConfigurationException
    {
        super.configure( configuration );

        // The older key is read first and then used as the default for the newer key, so the newer
        // key wins when both are set: old 30000 and new 60000 give 60000.
        timeout =
            configuration.getAttributeAsInteger
                ("jacorb.connection.client_idle_timeout", 0);

        // use the newer property key, if set
        this.timeout =
            configuration.getAttributeAsInteger
                ("jacorb.connection.client.idle_timeout", this.timeout);

        // Written under the connection's own monitor, which connect also holds for its whole run,
        // so a running connect never sees these values change midway.
        synchronized( this )
        {
            retries = configuration.getAttributeAsInteger ("jacorb.retries", 2);
            retryInterval = configuration.getAttributeAsInteger("jacorb.retry_interval", 2000);
	    try_all_ips = configuration.getAttributeAsBoolean("vxssiop.client.try_all_ips", false);
        }

        // Only the exact string on enables VxSS; any other value, including ON, leaves it off.
        vxssSupported = "on".equals( configuration.getAttribute("vxssiop.support_vxss","off") );

        // The three session id keys are checked in this order and each match overwrites the one
        // before. So default (3) beats string (2), which beats port only (1); with none set, the
        // format stays -1.
        if( "on".equals( configuration.getAttribute("vxssiop.session_id_port_only","off") ) )
        {
            session_id_format = 1;
        }

        CannedString = configuration.getAttribute("vxssiop.session_id_string_only","off");
        if( !CannedString.equals("off") )
        {
            session_id_format = 2;
        }

        if( "on".equals( configuration.getAttribute("vxssiop.session_id_default","off") ) )
        {
            session_id_format = 3;
        }

        // Kept for the socket factory getters below.
        transportManager = this.configuration.getORB().getTransportManager();

        try
        {
            // A null result falls back to DefaultEndpointSelector; a selector that cannot be
            // loaded fails the configuration.
            endpointSelector = (EndpointSelector)this.configuration.getAttributeAsObject("vxssiop.client.endpointselector");
            if( endpointSelector == null )
            {
                logger.info( "Using default EndpointSelector." );
                endpointSelector = new DefaultEndpointSelector();
            }
        }
        catch (ConfigurationException ce)
        {
            logger.debug("Caught ConfigurationException - " + ce.getMessage() );
            throw ce;
        }

        // Any failure while parsing the bind settings, such as a port that is not a number, is
        // turned into an INITIALIZE error.
        try
        {
            String client_if_addr =
                configuration.getAttribute("pbxiop.client_if_addr", "");
        	String client_port_range =
                this.configuration.getAttribute("pbxiop.client_port_range", "");

            if (!client_if_addr.equals("")) {
                try
                {
                    // An address that cannot be resolved is only logged, and cbr.if_addr keeps its
                    // earlier value.
                    cbr.if_addr = InetAddress.getByName(client_if_addr).getAddress();
                    logger.info("Using ["+client_if_addr+"] for outbound connections." );
                }
                catch (UnknownHostException uhe)
                {
                    logger.warn("Could not resolve configured client address - [" + client_if_addr + "]" );
                }
            }

            if (!client_port_range.equals("")) {
                // Splits on '-': "5000-5010" gives min 5000 and max 5010. StringTokenizer skips
                // empty tokens, so "-6000" gives the single token 6000, which lands in min.
                StringTokenizer tok = new StringTokenizer(client_port_range, "-");
                if(tok.hasMoreTokens())
                {
                    // Cast to short, so ports above 32767 are stored as negative numbers;
                    // connectToInetAddress reads them back unsigned.
                    cbr.min_port = (short)Integer.parseInt(tok.nextToken());
                }
                if(tok.hasMoreTokens())
                {
                    cbr.max_port = (short)Integer.parseInt(tok.nextToken());
                }
                // A missing end takes the value of the other end, so "6000" or "0-6000" both
                // become the one-port range [6000-6000].
                if(cbr.max_port == 0)
                {
                    cbr.max_port = cbr.min_port;
                }
                if(cbr.min_port == 0)
                {
                    cbr.min_port = cbr.max_port;
                }
            }
        }
        catch(Exception ex)
        {
            logger.error( "Error in initalizing client side configuration parameters."  );
            throw new INITIALIZE( "The specified client-side port-binding " +
                        "propeties had errors in initialization [" + ex.getMessage() + "]" );
        }
    }

    /** Reads a hex-encoded vxssiop security option from the configuration
     * @param name - the configuration key
     * @return the option bits, 0x1 if VxSS is not supported, 0 if unset or invalid
     */
    private final int securityConfig(String name){
        // With VxSS support off, NoProtection is returned whatever the key holds, which forces
        // checkVxSS onto a plain connection.
        if (!vxssSupported){
            return NoProtection.value;
        }
        try
        {
            String value = configuration.getAttribute(name);
            // Parsed in base 16: "6" gives 6, the two bits 0x2 and 0x4, and "a" gives 10. A
            // missing key or text that is not hex falls through to 0.
            return Integer.parseInt(value, 16);
        }
        catch ( ConfigurationException ce ) {}
        catch ( NumberFormatException nfe ) {}
        return 0;
    }

    /**
     * Holds both the connection's monitor and closingLock for the whole attempt sequence. The
     * timeout parameter is the per-address connect timeout in milliseconds and hides the idle
     * timeout field.
     */
    public synchronized void connect
        ( Profile profile, long timeout )
    {
        synchronized (closingLock)
        {
            // A call on an already open connection does nothing, even if it passes a different
            // profile.
            if ( connected ) {
                return;
            }

            // Only VxSSIOP profiles are accepted, because createSocket casts the stored profile to
            // VxSSIOPProfile.
            if (profile instanceof VxSSIOPProfile )
            {
                target_profile = (VxSSIOPProfile)profile;
            }
            else
            {
                throw new BAD_PARAM
                    ( "attempt to connect an VXSSIOP connection to a non-VXSSIOP profile: " +
                      profile.getClass()
                        );
            }

            // attempt to open a connection
            int tries = retries;
            // With retries 2, tries runs 2, 1, 0, which is three attempts. The loop ends by break
            // on success, or with tries at -1 after the third failure.
            while (tries >= 0)
            {
                try
                {
                    // createSocket already walks every endpoint, so each retry restarts the whole
                    // walk.
                    socket = createSocket( timeout );
                    // TCP_NODELAY sends small messages at once instead of holding them back to
                    // merge them.
                    socket.setTcpNoDelay( true );

                    if (this.timeout != 0)
                        socket.setSoTimeout( this.timeout );

                    in_stream = socket.getInputStream();
                    // Output is buffered, so writers must flush before data reaches the peer.
                    out_stream = new BufferedOutputStream(socket.getOutputStream());

                    if( logger.isDebugEnabled() )
                    {
                        logger.debug("Connected to " + connection_info +
                                " from local address/port [" +
                                socket.getLocalAddress() + ":" + socket.getLocalPort() + "]" +
                                (use_vxss ? " via VxSS" : ""));
                    }

                    // The flags and the open transport count change only after the streams are in
                    // place, so a failed attempt leaves the connection marked closed.
                    connected      = true;
                    connectionAvailable   = true;

                    openTransports++;

                    break;
                }
                catch( IOException e )
                {
                    if ( logger.isDebugEnabled() )
                        logger.debug("IOException: ", e );

                    if( tries >= 0 )
                    {
                        if( logger.isInfoEnabled() )
                            logger.info("Failed on retry number: " +
                                        (this.retries - tries));

                        try
                        {
                            // Waits retryInterval milliseconds before the next attempt. An
                            // interrupt only cuts the pause short, and the loop carries on.
                            Thread.sleep ( retryInterval );
                        }
                        catch(InterruptedException ie) {}
                    }

                    tries--;
                }
            }
            // tries is negative only when every attempt failed. The per-endpoint VxSS state is
            // reset so that a later connect starts fresh.
            if ( tries < 0 )
            {
                target_profile = null;
                use_vxss = false;
                vxss_svcid = null;
                throw new TRANSIENT
                    ("Retries exceeded, couldn't reconnect to " + connection_info);
            }
        }
    }


    /**
     * Create a connection to the server using the policy info
     * @param timeout in milleseconds
     * @return a socket
     * @throws java.io.IOException if there is a network issue
     */
    private Socket createSocket ( long timeout ) throws IOException
    {
        Profile server_profile = get_server_profile() ;

        Socket sock = null;
        IOException exception = null;

        VxSSIOPAddress currentEP = null;
        // The selector is initialised again from the target profile on each call. The loop below
        // runs until an endpoint yields a socket that passed the preamble and, when required, the
        // VxSS handshake.
        endpointSelector.initialize( (VxSSIOPProfile)server_profile );

        while( sock == null )
        {
            try
            {
                currentEP = (VxSSIOPAddress)endpointSelector.selectEndpoint();
                // A null endpoint means the selector has nothing left; the last recorded exception
                // is then thrown.
                if( currentEP == null )
                {
                    break;
                }
                else
                {
                    // Sets use_vxss, vxss_svcid and service_type for this endpoint. A
                    // NO_PERMISSION from it is not an IOException, so it ends the whole walk
                    // instead of moving on to the next endpoint.
                    checkVxSS (currentEP);
                    if( logger.isDebugEnabled() )
                    {
                        logger.debug("Trying to connect to "+
                                     currentEP.toString());
                    }
                }

                // get credential
                String user_cred = null;
                Authenticator at = null;

                // A credential is mandatory for VERIFY_ENCRYPT and ENCRYPT_NONE and optional for
                // VERIFY_NONE. DH and unknown types reject the endpoint with an IOException, which
                // moves the walk on.
                if( use_vxss )
                {
                    at = Authenticator.getAuthenticator();

                    switch(service_type)
                    {
                        case VxSSSecService_t._VERIFY_ENCRYPT:
                        case VxSSSecService_t._ENCRYPT_NONE:
                            if( logger.isDebugEnabled() )
                            {
                                logger.debug( "Service type: " + service_type +
                                    " requires credential"  );
                                logger.debug( "Fetching credential with the following identity values:" );
                                logger.debug( "User name: " + vxss_info.user_info.getUserName() );
                                logger.debug( "Domain type: " + vxss_info.user_info.getDomainInfo().getDomainType() );
                                logger.debug( "Domain name: " + vxss_info.user_info.getDomainInfo().getDomainName() );

                                if( vxss_info.broker_info != null )
                                {
                                    logger.debug( "Broker host: " + vxss_info.broker_info.getBrokerName() );
                                    logger.debug( "Broker port: " + vxss_info.broker_info.getPort() );
                                }
                                else
                                {
                                    logger.debug( "brokerinfo: null" );
                                }
                            }

                            try
                            {
                                // Only the first credential returned is used. A null or empty
                                // array counts as missing and fails this endpoint.
                                String cred[] = at.vrtsAtGetCredentials(vxss_info.libhandle,
                                    vxss_info.user_info, vxss_info.broker_info);
                                if( ( cred != null ) && ( cred.length > 0 ) )
                                {
                                    user_cred = cred[0];
                                    logger.debug( "Got Credential: <user_cred>" );
                                }
                                else
                                {
                                    throw new IOException("Credential required, but " +
                                        "none found for: " + vxss_info.user_info.getUserName() );
                                }
                            }
                            catch( VRTSAtException aex )
                            {
                                throw new IOException("VRTSAtException raised while " +
                                "getting credentials for user: " + vxss_info.user_info.getUserName() +
                                "\n" + aex.getErrorId() + "(" + aex.getMessage() + ")");
                            }
                            break;
                        case VxSSSecService_t._VERIFY_NONE:
                            if( logger.isDebugEnabled() )
                            {
                                logger.debug( "For service type: " + service_type +
                                    " credential is optional, attempting to fetch credential now." );
                            }

                            // With an optional credential, a missing VxSS_Info, an empty result or
                            // an authentication error each lead on with a null credential.
                            try
                            {
                                if( vxss_info != null )
                                {
                                    String cred[] = at.vrtsAtGetCredentials(vxss_info.libhandle,
                                        vxss_info.user_info, vxss_info.broker_info);
                                    if( ( cred != null ) && ( cred.length > 0 ) )
                                    {
                                        user_cred = cred[0];
                                    }
                                    else if( logger.isDebugEnabled() )
                                    {
                                        logger.debug( "For service type: " + service_type +
                                            "credential is optional, using null because AT returned zero " +
                                            "length credential for user: " + vxss_info.user_info.getUserName() );
                                    }
                                }
                                else if( logger.isDebugEnabled() )
                                {
                                    logger.debug( "For service type: " + service_type +
                                        "credential is optional, using null because VxSS_INFO was null" );
                                }
                            }
                            catch( VRTSAtException aex )
                            {
                                logger.debug( "Credential optional for service type: " + service_type +
                                    ", no credential found, continuing with null credential" );
                            }
                            break;
                        case VxSSSecService_t._DH:
                            throw new IOException("VxSS Service Type (3) for DH is not supported");
                        default:
                            throw new IOException("Unknown VxSS Service Type: " + service_type );
                    }

                    if( logger.isDebugEnabled() )
                    {
                        if( user_cred != null )
                        {
                            logger.debug( "Using service type " + service_type +
                                ", Got Credential: <user_cred>" );
                        }
                        else
                        {
                            logger.debug( "Continuing with service type " + service_type +
                            " and null credential" );
                        }
                    }
                }


                // A ClientAddressPolicy override from the ORB policy manager takes precedence over
                // the configured range. It is written into the shared cbr, so it also applies to
                // later connects.
                ClientBindRange client_cbr_policy = null;

                try
                {
                    PolicyManager policyManager = PolicyManagerHelper.narrow(configuration.getORB().resolve_initial_references("ORBPolicyManager"));

                    // Asks for overrides of the single policy type given; only the first policy
                    // returned is read, narrowed as a client address policy.
                    Policy [] policies = policyManager.get_policy_overrides(new int[] {1329809675});
                    if (null != policies  &&  0 < policies.length)
                    {
                        client_cbr_policy = ClientAddressPolicyHelper.narrow(policies[0]).value();
                    }
                }
                catch(InvalidName in)
                {
                    // A policy manager that cannot be resolved is only logged, and the configured
                    // range stays in force.
                    logger.error("ORBPolicyManager unresolved.");
                }
		        if (client_cbr_policy != null)
                {
                    if (logger.isInfoEnabled())
                    {
                        logger.info
                            ("ClientAddressPolicy specified:" +
                             printString (client_cbr_policy));
                        logger.info
                            ("Policy will override the configuration specified range(if any)." );
                    }

                    // A negative port in the policy leaves the matching configured bound
                    // unchanged.
                    if (0 <= client_cbr_policy.max_port)
                    {
                        cbr.max_port = client_cbr_policy.max_port;
                    }
                    if (0 <= client_cbr_policy.min_port)
                    {
                        cbr.min_port = client_cbr_policy.min_port;
                    }
                    if (null != client_cbr_policy.if_addr)
                    {
                        // The address bytes go into a fresh array, so later changes to the policy
                        // value do not alter cbr.
                        cbr.if_addr = new byte[client_cbr_policy.if_addr.length];
                        System.arraycopy
                            ( client_cbr_policy.if_addr, 0,
                              cbr.if_addr, 0, client_cbr_policy.if_addr.length );
                    }
                }

                // The endpoint's own local address comes first, then the configured or policy
                // address. With neither, null binds to the wildcard address.
                InetAddress client_if_addr = null;
                try
                {
                    if (null != currentEP.getlocalAddr())
                    {
                        client_if_addr = InetAddress.getByName(currentEP.getlocalAddr());
                    }
                    else if (null != cbr.if_addr)
                    {
                        client_if_addr =
                            InetAddress.getByAddress(cbr.if_addr);
                    }
                }
                catch(UnknownHostException uhe)
                {
                    if( logger.isDebugEnabled() )
                    {
                        logger.debug
                            ( "The interface specified for local endpoint " +
                              currentEP.getlocalAddr() + " is invalid." +
                              "Ignoring the Endpoint -- " + currentEP );
                    }

                    // UnknownHostException is an IOException, so the outer handler records it and
                    // moves on to the next endpoint.
                    throw uhe;
                }

                InetAddress[] inaddrs = null;

                try
                {
                    //try to use the IP address first if not null
                    if(null != currentEP.getIPIfSet())
                    {
                        // An explicit IP is used as the single target, whatever try_all_ips says.
                        inaddrs = new InetAddress[1];
                        inaddrs[0] = InetAddress.getByName(currentEP.getIP());
                    }
                    else
                    {
                        if( try_all_ips )
                        {
                            // A hostname that resolves to two addresses yields a two-element
                            // array, which connectToInetAddress tries in order.
                            inaddrs = InetAddress.getAllByName(currentEP.getHostname());
                        }
                        else
                        {
                            inaddrs = new InetAddress[1];
                            inaddrs[0] = InetAddress.getByName(currentEP.getHostname());
                        }
                    }

                    // timeout is the connect timeout for each address, narrowed from long to int.
                    sock = connectToInetAddress(client_if_addr, inaddrs, currentEP.getPort(),(int)timeout);
                }
                catch( Exception ex )
                {
                    logger.error ("Connection to " + currentEP + " failed, caught exception " + ex );
                    // Any failure here, bind failures included, becomes an IOException, so the
                    // next endpoint is tried.
                    throw new IOException("Connection to " + currentEP + " failed.");
                }

                // The idle timeout also bounds the one-byte reply read below.
                if (this.timeout != 0)
                    sock.setSoTimeout( this.timeout );

                // Send VxSS protocol message over plain text
                //
                OutputStream out = sock.getOutputStream();
                // The preamble is the line ack=1, then extension= followed by the server's VxSS
                // service id when VxSS is used or the endpoint's otherwise, then an empty line.
                DataOutputStream data = new DataOutputStream(out);
                // writeBytes sends only the low byte of each char, so the text must consist of
                // single-byte characters.
                data.writeBytes("ack=1\n");
                data.writeBytes("extension=");
                data.writeBytes(use_vxss?vxss_svcid:currentEP.getServiceid());
                data.writeBytes("\n\n");
                data.flush();

                // Read the one-byte response
                //
                InputStream  in = sock.getInputStream();
                DataInputStream  dataIn = new DataInputStream( in );
                // The byte's value is ignored; reading it only waits for the server's reply. End
                // of stream raises EOFException, an IOException, which fails this endpoint.
                dataIn.readByte();

                // Set before create_session_id, which uses it for the default session id formats.
                connection_info = currentEP.toString();
                if( use_vxss )
                {
                    try
                    {
                        String session_id = create_session_id( user_cred, currentEP );

                        // Use credential to perform VxSS
                        //
                        if( logger.isDebugEnabled() )
                        {
                            logger.debug( "About to call vxss_info.vrtsAtSecConnConnect(" +
                                sock + ", <user_cred>, " + service_type + ")" );
                        }
                        // The secure setup runs over the same socket after the plain preamble; a
                        // null result is treated as failure below.
                        vxss_cinfo = vxss_info.vrtsAtSecConnConnect( sock, user_cred,
                            service_type, session_id );
                    }
                    catch( VRTSAtException aex )
                    {
                        throw new IOException("VRTSAtException raised " +
                              "during vrtsAtSecConnConnect " +
                              aex.getErrorId() + "(" + aex.getMessage() + ")");
                    }

                    if( vxss_cinfo != null )
                    {
                        if( logger.isDebugEnabled() )
                        {
                            logger.debug( "Peer Credential: " +
                                vxss_cinfo.getPeerCredential() );
                        }
                    }
                    else
                    {
                        sock.close();
                        throw new IOException("VxSS failure: vrtsAtSecConnConnect failed.");
                    }
                }
            }
            catch(IOException e)
            {
                // Closing here keeps a failed handshake from leaking the socket, and resetting
                // sock to null keeps the loop going to the next endpoint.
                if( sock != null )
                {
                    sock.close();
                }

                if(logger.isErrorEnabled())
                {
                    logger.error(e.getMessage());
                }
                exception = e;
                sock = null;
            }
            catch(ClassCastException cce)
            {
                // the selected endpoint is not a VxSSIOP address
                if( logger.isDebugEnabled() )
                {
                    logger.debug(" Caught ClassCastException !!. Trying next End-point.");
                }
                // The cast to VxSSIOPAddress failed, so this endpoint is skipped before any socket
                // is opened.
                continue;
            }
        }

        if( sock != null )
        {
            return sock;
        }

        // Reached when the selector offered no endpoint or every endpoint failed. With no recorded
        // failure, a generic IOException is thrown.
        if( exception == null )
        {
            exception = new IOException ( "Connection failure without exception" );
        }

        throw exception ;
    }

    /**
     * returns 'true' if the connection is SSL enabled
     **/
    public boolean isSSL()
    {
        // Reports whether checkVxSS chose VxSS for the endpoint it last examined.
        return use_vxss ;
    }


    public org.omg.ETF.Profile get_server_profile ()
    {
        // Null before connect and after connect has run out of retries.
        return target_profile;
    }


    /**
     * Decides, for one endpoint, between a plain and a VxSS connection by comparing the client's
     * required and supported bits with the server's. It leaves the choice in use_vxss, vxss_svcid
     * and service_type, or throws NO_PERMISSION when the two sides cannot agree on protection.
     */
    private void checkVxSS( VxSSIOPAddress address )
    {
        // Perform client-to-target versus target-to-client option comparisons
        CompoundSecMechList cssml = (CompoundSecMechList)
                target_profile.getComponent(
                    TAG_CSI_SEC_MECH_LIST.value,
                   CompoundSecMechListHelper.class );

        VxSS vxss = address.getVxSSComponent();
        if (cssml != null && vxss != null) {
            short target_requires = cssml.mechanism_list[0].target_requires;
            // The first mechanism's required bits from the target profile are OR'ed into the
            // endpoint's VxSS component, which changes that component for any later reader.
            vxss.target_requires |= target_requires;
        }

                // client requires
        int cr = securityConfig( "vxssiop.client.required_options" );

                // client supports
        int cs = securityConfig( "vxssiop.client.supported_options" );

        if( logger.isDebugEnabled() )
        {
            logger.debug( "checkVxSS: client requires= " + cr + " client supports= " + cs);
        }

        // Without a VxSS component, the server counts as requiring and supporting only
        // NoProtection, so the connection is plain unless the client cannot accept that.
        short sr = 1;
        short ss = 1;
                // vxss may be null:
        if( vxss != null )
        {
                    // server requires
            sr = vxss.target_requires;

                    // server supports
            ss = vxss.target_supports;

            if( logger.isDebugEnabled() )
            {
                logger.debug( "checkVxSS: server requires= " + sr + " server supports= " + ss);
            }
        }
        else
        {
            if( logger.isDebugEnabled() )
            {
                logger.debug( "checkVxSS: No VxSS component found. Using insecure." );
            }
        }

                // Test of NoProtection vxss insecure bit
        if( (((cr & NoProtection.value) == NoProtection.value) && (((ss | sr) & NoProtection.value) != NoProtection.value)) ||
                (((sr & NoProtection.value) == NoProtection.value) && (((cs | cr) & NoProtection.value) != NoProtection.value)) )
        {
            // Refused when one side requires NoProtection and the other neither requires nor
            // supports it. For example, cr = 1 against a server offering 6 for both fails the
            // first test, and sr = 1 with cr = 6 and cs = 6 fails the second.
            String reason = "checkVxSS: Client and Server have incompatible NoProtection attribute.";
            if( logger.isDebugEnabled() )
            {
                logger.debug( reason );
            }
            throw new NO_PERMISSION( reason );
        }
        else if( ((cr & NoProtection.value) == NoProtection.value) || ((sr & NoProtection.value) == NoProtection.value) )
        {
            // A plain connection results when either side requires NoProtection and the other
            // accepts it.
            use_vxss = false;
            vxss_svcid = null;
            if( logger.isDebugEnabled() )
            {
                logger.debug( "checkVxSS: returning false. Insecure connection will be used." );
            }
        }
        else {
                    // service type is chosen from the client option bits 0x2 and 0x4
            if( ((cr & Integrity.value) == Integrity.value) )
            {
                if( ((cr & Confidentiality.value) == Confidentiality.value) )
                {
                    // cs and ss matter only for the NoProtection test; the type depends on cr
                    // alone. For example, cr = 6 gives VERIFY_ENCRYPT, cr = 2 gives ENCRYPT_NONE,
                    // and cr = 4 or 0 gives VERIFY_NONE.
                    service_type = VxSSSecService_t._VERIFY_ENCRYPT;
                }
                else
                {
                    service_type = VxSSSecService_t._ENCRYPT_NONE;
                }
            }
            else
            {
                service_type = VxSSSecService_t._VERIFY_NONE;
            }
            if( logger.isDebugEnabled() )
            {
                logger.debug( "checkVxSS: returning vxss true. Secure connection will be used. SSL service_type = " + service_type );
            }
            use_vxss = true;
            // vxss is non-null here, because a missing component sets sr to NoProtection, which
            // always leads to one of the earlier branches.
            vxss_svcid = vxss.serviceID;

    // Create the VxSS_Info singular for this connection, if
    // a 'factory' instance hasn't already done so
    //
            if (vxss_info == null)
            {
                vxss_info = new VxSS_Info();
            }
        }
    }

    /**
     * Builds the session id handed to vrtsAtSecConnConnect; when session caching is disabled, it
     * stays the empty string.
     */
    private String create_session_id( String user_cred, VxSSIOPAddress address ) throws VRTSAtException {
        String sessionId = "";

        if( vxss_info.is_session_caching_enabled() )
        {
            if( session_id_format == 3 || session_id_format == -1 )
            {
                // Formats 3 and -1 use connection_info, the endpoint's string form, which
                // createSocket sets just before the call.
                sessionId = sessionId + connection_info;
            }
            else
            {
                String target_host = null;
                if(address.getIPIfSet() != null)
                {
                    target_host = address.getIP();
                }
                else
                {
                    target_host = address.getHostname();
                }

                int colonIndex = target_host.indexOf(':');
                if (colonIndex != -1)  // assume it's IPv6
                {
                    sessionId = sessionId + "[" + target_host + "]:";
                }
                else
                {
                    sessionId = sessionId + "" + target_host + ":";
                }

                if( session_id_format == 1 )
                {
                    sessionId = sessionId + address.getPort();
                }
                else if( session_id_format == 2 )
                {
                    // With format 2 and CannedString abc, host h gives h:abc.
                    sessionId = sessionId + CannedString;
                }
            }

            if( logger.isDebugEnabled() )
            {
                logger.debug( "Using AT Session caching/Resumption interfaces." );
                logger.debug( "SessionId being used is - " + sessionId  );
            }
        }
        return sessionId;
    }

    private SocketFactory getSocketFactory()
    {
        // Both factory getters need configure to have set transportManager first.
        return transportManager.getSocketFactoryManager().getSocketFactory();
    }

    private SocketFactory getSSLSocketFactory()
    {
        return transportManager.getSocketFactoryManager().getSSLSocketFactory();
    }


    private String printString (org.omg.PBXIOP.ClientBindRange cbr)
    {
        if (null == cbr)
        {
            return "<null>";
        }

        String if_addr = "<unspecified>";
        if (null != cbr.if_addr)
        {
            try
            {
                if_addr =
                    InetAddress.getByAddress (cbr.if_addr).toString();
            }
            catch (java.net.UnknownHostException uhe)
            {
                // Address bytes of an invalid length make getByAddress fail, and the address then
                // prints as <unresolved>.
                if_addr = "<unresolved>";
            }
        }

        String port_range = "[" + cbr.min_port + "-" + cbr.max_port + "]";

        return "if_addr=" + if_addr + ",portrange=" + port_range;
    }




    // ------------ private helper methods ------------------------------------
    private Socket connectToInetAddress
        (InetAddress              local_addr,
         InetAddress[]            inaddrs,
         int                      port,
         int                      timeout)
        throws IOException
    {
        // Tries each target address in order, each with a fresh socket; the first one that binds
        // and connects is returned, and the remaining addresses are not tried.
        Socket sock = null;
        for (int i = 0; i < inaddrs.length; ++i)
        {
            sock = new Socket();
            if( null != sock )
            {
                boolean result = false;
                // First check if the socket could be bound to the
                // specified local interface

                // The bounds are unsigned shorts, so ports above 32767 come out right.
                int localport = this.cbr.min_port & 0xFFFF;
                // Binds to the first free local port in the range, counting up: with 5000-5002 and
                // 5000 busy, it binds 5001. A 0-0 range binds port 0, so the system picks the
                // port.
                while (localport <= (this.cbr.max_port & 0xFFFF))
                {
                    try
                    {
                        sock.bind(new InetSocketAddress(local_addr, localport++));
                        result = true;
                        break;
                    }
                    catch (Exception ex) { continue; }
                }

                // When no port in the range can be bound, the loop stops and no further target
                // address is tried, which ends in the IOException below.
                if (!result || !sock.isBound())
                {
                    logger.error
                        ("failed to bind socket to the specified local interface " +
                         "- if_addr : " + local_addr + ", port_range : [" +
                         (this.cbr.min_port & 0xFFFF) + "-" + (this.cbr.max_port & 0xFFFF) + "]");

                    sock.close();
                    sock = null;
                    break;
                }

                logger.info
                    ("created bound socket " + sock.getLocalAddress() +
                     ":" + sock.getLocalPort());

                try
                {
                    // A failed connect closes this socket and moves on to the next address; a
                    // timeout of 0 waits without limit.
                    sock.connect( new InetSocketAddress(inaddrs[i], port), timeout );
                }
                catch (Exception ex)
                {
                    logger.info
                        ("failed to connect to " + inaddrs[i] + " on port:" + port +
                         ", caught exception : " + ex );
                    sock.close();
                    sock = null;
                }

                if( null != sock )
                {
                    logger.info
                        ("connected to " + inaddrs[i] + " on port:" + port);
                    break;
                }
            }
            else
            {
                logger.error("failed to create socket");
                break;
            }
        }

        // sock is null here when binding failed or every address refused the connection.
        if( null == sock )
        {
            throw new IOException ( "connectToInetAddress( ) couldn't connect to any InetAddress" );
        }

        return sock;
    }
}
