/*
 * Keeps one process-wide authentication library handle, plus default broker, user and service-type
 * settings, in static fields guarded by one lock, and gives each instance a copy of them.
 * Construction sets up the library once, trying version 6.0 and then 4.1, and copies the shared
 * settings into the public fields. After a caller edits those fields, set_globals publishes them
 * back so that later instances start from them. The connect, accept and close wrappers use the Ex
 * library calls, which take the handle, when the 6.0 runtime was detected, and the plain calls
 * otherwise.
 */
package com.valberio.vxssiop2;

import java.io.Serializable;
import java.net.Socket;

import vrts.vss.sdk.at.comm.struct.AtBrokerInfo;
import vrts.vss.sdk.at.comm.struct.AtConnectionInfo;
import vrts.vss.sdk.at.comm.struct.AtDomainInfo;
import vrts.vss.sdk.at.comm.struct.AtProfile;
import vrts.vss.sdk.at.comm.struct.AtUserInfo;
import vrts.vss.sdk.at.comm.struct.AtVersionInfo;
import vrts.vss.sdk.at.exception.VRTSAtException;
import vrts.vss.sdk.at.lib.core.Authenticator;

public class VxSS_Info implements Serializable {
    public long libhandle;
    public AtBrokerInfo broker_info = null;
    public AtUserInfo user_info;
    public int service_type;

    /**
     * Lock for every read and write of the static ref_ fields below; both initialize and
     * set_globals take it.
     */
    private static Object sync_point = new Object();
    /**
     * Stays -1 until an init call stores a handle, and initialize retries library setup on each
     * construction while it is -1.
     */
    private static long ref_libhandle = -1;
    private static AtUserInfo ref_user_info = null;
    private static AtBrokerInfo ref_broker_info = null;
    private static int ref_service_type = 0;
    private static boolean use_session_resumption = true;
    static Authenticator auth = Authenticator.getAuthenticator();

    /**
     * Static, so the profile constructor replaces it for all later init attempts; it is passed
     * only to a 6.x init.
     */
    static AtProfile eatProfile = null;

    public VxSS_Info() {
        initialize();
    }

    public VxSS_Info(AtProfile prof)
    {
    	eatProfile = prof;
    	initialize();
    }

    private void initialize() {
        synchronized(sync_point) {
            if (ref_libhandle == -1) {
                // try to initialize to 6.0 version
                initialize_AT(6, 0);
                // The probe alone decides the mode, so the 6.0 path is kept whenever the Ex method
                // can be reached, even if the init call above threw.
                use_session_resumption = is_AT60_runtime_loaded();
                if(!use_session_resumption) {
                    // cannot load 6.0; so load 4.1
                    initialize_AT(4, 1);
                }
            }

            // Every instance shares this one handle, and it is -1 if no init call has stored one.
            libhandle = ref_libhandle;

            if (ref_user_info == null) {
                ref_user_info = new AtUserInfo();
            }

            // Only a broker published by set_globals with a non-null name is copied, into a new
            // object; otherwise broker_info stays null.
            if (ref_broker_info != null) {
                String brokerName = ref_broker_info.getBrokerName();
                if (brokerName != null) {
                    int port = (int)ref_broker_info.getPort();
                    broker_info = new AtBrokerInfo(brokerName, port);
                }
            }

            // A new object is built from the shared fields, so edits to this user_info stay local
            // until set_globals is called.
            user_info = new AtUserInfo(ref_user_info.getDomainInfo(),
                ref_user_info.getUserName(), ref_user_info.getPassword());

            service_type = ref_service_type;
        }
    }

    private void initialize_AT(int major, int minor) {
        try {
            AtVersionInfo version = new AtVersionInfo(major, minor);
            if ( eatProfile!=null && major>=6 )
            	ref_libhandle = auth.vrtsAtInit(version, eatProfile);
            else
            	ref_libhandle = auth.vrtsAtInit(version);
        }
        catch (Exception exc) {
            // no need to do anything
        }
    }

    /**
     * Calls the Ex connect with placeholder arguments. Any Error means the runtime is absent,
     * while a VRTSAtException shows that the call reached the library, which counts as loaded.
     */
    private boolean is_AT60_runtime_loaded() {
        try {
            auth.vrtsAtSecConnConnectEx(0, null, null, 0, null);
        }
        catch (Error exc) { // library not loaded or method not found
            return false;
        }
        catch (VRTSAtException exc) {
        }

        return true;
    }

    public void set_globals() {
        synchronized(sync_point) {

            // broker info
            try {
                // A null broker_info throws here, and the catch then leaves the shared broker
                // unchanged.
                String brokerName = broker_info.getBrokerName();
                int port = (int)broker_info.getPort();

                // A null name, a port of -1 or an empty name clears both the shared broker and
                // this instance's broker. For example, name "" with any port clears both, while a
                // named broker with a real port is published as a separate copy.
                if ((brokerName != null) && (port != -1)) {
                    if (brokerName.equalsIgnoreCase("")) {
                        ref_broker_info = null;
                        broker_info = null;
                    }
                    else {
                        ref_broker_info = new AtBrokerInfo(broker_info.getBrokerName(),
                            		(int)broker_info.getPort());
                    }
                }
                else {
                    ref_broker_info = null;
                    broker_info = null;
                }

            }
            catch (Exception exc) {
            }

            // user info
            try {
                String userName = user_info.getUserName();
                String domainName = user_info.getDomainInfo().getDomainName();

                // Empty user and domain names are stored as null. Null domain info throws and
                // skips updating ref_user_info.
                if ("".equals(userName)) {
                    user_info.setUserName(null);
                }

                if ("".equals(domainName)) {
                    user_info.setDomainInfo(new AtDomainInfo(null, user_info.getDomainInfo().getDomainType()));
                }

                ref_user_info = new AtUserInfo(user_info.getDomainInfo(),
                    user_info.getUserName(), user_info.getPassword());
            }
            catch (Exception exc) {
            }

            // This runs outside both try blocks, so the service type is published even when
            // publishing the broker or the user threw.
            ref_service_type = service_type;
        }
    }

    public AtConnectionInfo vrtsAtSecConnAccept(int mode, String service_name, int serviceType)
    throws VRTSAtException {

        // The Ex call takes this instance's libhandle; the plain call does not.
        if (use_session_resumption) {
            return auth.vrtsAtSecConnAcceptEx(libhandle, mode, service_name, serviceType);
        }

        return auth.vrtsAtSecConnAccept(mode, service_name, serviceType);
    }

    public AtConnectionInfo vrtsAtSecConnConnect(Socket s, String host, int port, String prin)
    throws VRTSAtException {

        if (use_session_resumption) {
            return auth.vrtsAtSecConnConnectEx(libhandle, s, host, port, prin);
        }

        return auth.vrtsAtSecConnConnect(s, host, port);
    }

    public void vrtsAtSecConnClose(long connHandle)
    throws VRTSAtException {

        if (use_session_resumption) {
            int retCode = -1;

            try {
                // retry the close while the session is busy
                do {
                    // Repeats with the same handle; any other return code, error or not, ends the
                    // loop and is dropped.
                    retCode = auth.vrtsAtSecConnCloseEx(connHandle, 0);
                } while (retCode == 28675);
            }
            catch (VRTSAtException exp) {
                // On the Ex path the exception is printed and not rethrown, so callers see close
                // failures only on the plain path.
                System.out.println("AtException : " + exp);
            }

        }
        else {
            auth.vrtsAtSecConnClose(connHandle);
        }
    }

    public boolean is_session_caching_enabled() {
        return use_session_resumption;
    }

    /**
     * The flag is static, so this affects the later connect, accept and close calls of every
     * instance.
     */
    public void disable_session_caching() {
        use_session_resumption = false;
    }
}
