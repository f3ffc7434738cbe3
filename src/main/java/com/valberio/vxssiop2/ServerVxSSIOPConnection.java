/*
 * Server side of the VxSSIOP transport over an accepted socket. The constructors take the streams
 * from the socket and turn secure messaging on when an AtConnectionInfo is given. configure must
 * run after construction: it builds the PBXIOP profile from the socket's host, port and service id
 * and marks the connection connected. Reads and writes come from VxSSIOPConnection, while close,
 * isSSL and get_server_profile are specific to this class.
 */
package com.valberio.vxssiop2;

import com.valberio.PBXSocket;
import com.valberio.pbxiop2.PBXIOPAddress;
import com.valberio.pbxiop2.PBXIOPProfile;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;

import org.jacorb.config.Configuration;
import org.jacorb.config.ConfigurationException;
import org.omg.ETF.Profile;

import vrts.vss.sdk.at.comm.struct.AtConnectionInfo;

public class ServerVxSSIOPConnection
    extends VxSSIOPConnection 
{
    private PBXIOPProfile profile;

    /** construct a ServerVxSSIOPConnection which uses Vx SSL
     */
    public ServerVxSSIOPConnection(Socket s, AtConnectionInfo vxss_cinfo) throws IOException {
        super();
        this.vxss_cinfo = vxss_cinfo;
        // use_vxss is true only with a non-null vxss_cinfo, and isSSL reports this flag.
        this.use_vxss = vxss_cinfo != null;

        socket       = s;
        in_stream    = socket.getInputStream();
        out_stream   = new BufferedOutputStream(socket.getOutputStream());
    }

    public ServerVxSSIOPConnection(Socket s, AtConnectionInfo vxss_cinfo, VxSS_Info vxss_info) throws IOException 
    {
        this(s, vxss_cinfo);
        this.vxss_info = vxss_info;
    }

    public void configure(Configuration config)
    {
        try
        {
            // Base configuration sets configuration and logger first. The socket must be a
            // PBXSocket, since the address is built from its hostname, port and service id.
            super.configure(config);
            // create a PBXIOP profile from the socket's host, port and service id
            PBXSocket sock = (PBXSocket) socket;
            PBXIOPAddress addr = new PBXIOPAddress(sock.getHostname(), sock.getPort(), sock.getServiceId());
            addr.configure(configuration);
            profile = new PBXIOPProfile(addr, null);
            profile.configure(configuration);
            // connection_info is the address string used in the open and close log lines.
            connection_info = addr.toString();
        }
        catch (ConfigurationException e)
        {
            // A ConfigurationException fails the connection, which is then not marked connected.
            throw new org.omg.CORBA.INTERNAL("ConfigurationException: " + e.getMessage());
        }
        connected = true;
        if (logger.isInfoEnabled())
        {
            logger.info("Opened new server-side VxSSIOP transport to " + connection_info);
        }
    }

    public Socket getSocket()
    {
        return socket;
    }

    /**
     * Closes the socket first, then the streams, holding only this object's monitor. A null socket
     * makes a second call return at once.
     */
    public synchronized void close() {
        if (socket == null) return;
        
        try {
            socket.close();
            if (in_stream != null) in_stream.close();
            if (out_stream != null) out_stream.close();
            } catch (IOException ex) {
        	// The exception leaves socket set and connected true, because the clearing steps below
        	// are skipped.
        	throw to_COMM_FAILURE(ex);
            }
        socket = null;
        connected = false;
        if(logger.isInfoEnabled())
            logger.info("Closed server-side transport to " + connection_info);
    }

    public void connect(Profile profile, long timeout) {
        // empty, server doesn't use this
    }

    public boolean isSSL(){
    	return use_vxss;
    }

    public Profile get_server_profile()
    {
        return profile;
    }
}
