/*
 * Base of the VxSSIOP transport connections. read, write, flush and close either use the socket's
 * streams directly or, when vxss_cinfo is set, go through Authenticator secure-connection calls
 * keyed by its connection handle. configure must run before read or write, since it sets the
 * logger, dump buffer, timeouts and operating-system name those methods use. Three lock objects
 * order the threads: a read holds blockedReadLock for its whole loop and a write holds
 * pendingWriteLock. close clears connectionAvailable and then takes closingLock, pendingWriteLock
 * and blockedReadLock in turn, so it waits for a running write and read before freeing streams,
 * socket and secure handle. Subclasses set the socket, the streams and connected.
 */
package com.valberio.vxssiop2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

import org.jacorb.config.Configurable;
import org.jacorb.config.Configuration;
import org.jacorb.config.ConfigurationException;
import org.slf4j.Logger;

import vrts.vss.sdk.at.comm.io.SocketReader;
import vrts.vss.sdk.at.comm.struct.AtConnectionInfo;
import vrts.vss.sdk.at.exception.VRTSAtException;
import vrts.vss.sdk.at.lib.core.Authenticator;

public abstract class VxSSIOPConnection 
    extends org.omg.ETF._ConnectionLocalBase 
    implements Configurable 
{
    protected boolean              connected           = false;
    protected InputStream          in_stream           = null;
    protected OutputStream         out_stream          = null;
    /**
     * Holds a copy of every written byte while outgoing-message dumping is on; flush logs it and
     * empties it.
     */
    private ByteArrayOutputStream  b_out               = null;
    protected String               connection_info;
    protected Socket               socket;
    protected AtConnectionInfo     vxss_cinfo          = null;
    protected VxSS_Info            vxss_info           = null;
    protected boolean              use_vxss            = false;
    protected Logger               logger              = null;
    protected Configuration        configuration       = null;
    private   String               os                  = null;
    /**
     * Milliseconds to sleep between available() polls in the HP client path of read.
     */
    private   int                  sleep_in_available_loop = 10;
    /**
     * Socket read timeout in milliseconds that turnOnFinalTimeout applies.
     */
    private   int                  finalTimeout           = 20000;
    
    // Statistics
    public static  int             openTransports;
    
    /**
     * Volatile so that write, which first checks it outside any lock, sees close clearing it.
     */
    protected volatile boolean     connectionAvailable = true;
    protected Object                pendingWriteLock;
    protected Object                blockedReadLock;
    protected Object                closingLock;
    
    /** copy constructor; the socket is not copied */

    public VxSSIOPConnection(VxSSIOPConnection conn)
    {
	// The streams and dump buffer are shared with conn. vxss_info, logger and configuration are
	// not copied, and new lock objects are made, so the copy does not lock against conn.
	super();
	this.in_stream    = conn.in_stream;
	this.out_stream   = conn.out_stream;
	this.b_out        = conn.b_out;
	this.connection_info = conn.connection_info;
	this.finalTimeout        = conn.finalTimeout;
	this.sleep_in_available_loop = conn.sleep_in_available_loop;
	this.use_vxss     = conn.use_vxss;
	this.vxss_cinfo   = conn.vxss_cinfo;
    pendingWriteLock = new Object();
    blockedReadLock  = new Object();
    closingLock      = new Object();
    
	// do not copy socket!
    }    
    public VxSSIOPConnection()
    { 
        pendingWriteLock = new Object();
        blockedReadLock  = new Object();
        closingLock      = new Object();
        
    }
    /** construct a VxSSIOPConnection which uses Vx SSL
     */
    public VxSSIOPConnection(VxSS_Info v) {
        this();
        vxss_info = v;
    }

    public void configure(Configuration config) throws ConfigurationException {
        configuration = config;
        logger        = configuration.getLogger("org.jacorb.vxssiop.connection");
        
        String version = Package.getPackage("com.valberio.vxssiop2").getImplementationVersion();
        logger.debug("Transport version being used :- " + version);

        // Dumping is on only when the attribute is exactly "on". Any other value, or no attribute,
        // leaves b_out null, and write then skips the copy.
        if("on".equals(config.getAttribute("jacorb.debug.dump_outgoing_messages", "off")))
        {
            b_out = new ByteArrayOutputStream();
        }
        
        // The values default to 20000 ms and 10 ms when the attributes are absent.
        finalTimeout = config.getAttributeAsInteger( "jacorb.connection.timeout_after_closeconnection", 20000 );
        sleep_in_available_loop = config.getAttributeAsInteger("jacorb.vxssiop.sleep_in_available_loop", 10);
        // read uses os in its HP check, which is one reason configure must come before read.
        os = System.getProperty("os.name");
    }

    /**
     * Loops until data_length bytes have arrived in buf.value from offset on, and returns that
     * count. Holding blockedReadLock throughout keeps close from clearing in_stream mid-read. Once
     * connectionAvailable is false, it returns 0 without reading.
     */
    public int read(org.omg.ETF.BufferHolder buf,
                    int                offset,
                    int                data_length,
                    int                limit,
                    long               timeout_arg) 
    {
        synchronized (blockedReadLock) {
            if (connectionAvailable == false)
            {
                if(logger.isInfoEnabled())
                {
                    logger.info("Read attempted on an unavailable connection. Returning.");
                }
                return 0;
            }
            int bytes_read = 0;

            while (bytes_read < data_length) 
            {
	            int byteCount = 0;
	            int so_timeout = 0;
	                    
	            try 
	            {
	                // Secure reads need both use_vxss and a connection info; otherwise bytes come
	                // from in_stream.
	                if (use_vxss && vxss_cinfo != null) { // VxSS messaging
                        Authenticator vxss_auth = Authenticator.getAuthenticator();
                        long h = vxss_cinfo.getConnectionHandle();
                        // on HP, a client waiting for a 12-byte GIOP header polls the stream until data arrives
                        if ((os.toLowerCase().indexOf("hp") != -1) &&
                            (this instanceof ClientVxSSIOPConnection) &&
                            (offset == 0) && (data_length == 12))
                        {
                            try
                            {
                                // Sleeps sleep_in_available_loop ms per round until bytes are
                                // available. If close makes the connection unavailable meanwhile,
                                // it returns bytes_read, which is 0 on the first pass.
                                while ((in_stream != null) && (in_stream.available() <= 0))
                                {
                                    if (connectionAvailable == false)
                                    {
                                        if(logger.isDebugEnabled())
                                        {
                                            logger.debug("Exiting read, connection is closed");
                                        }
                                        return bytes_read;
                                    }
                                    Thread.sleep(sleep_in_available_loop);
                                }
                                if (in_stream == null)
				{
                                    logger.error("in_stream is null, connection is closed, Exiting read...");
                                                        
                                    return 0;
				}
                            }
                            catch (java.lang.InterruptedException e)
                            {
                                if(logger.isInfoEnabled())
                                {
                                    logger.info("Caught exception in waitforGIOPHeader()");
                                }
                                return bytes_read;
                            }
                        }
                        {
                            vxss_auth.vrtsAtDataPending(h);
                            // Asks only for the bytes still missing, for example 4 when 8 of 12
                            // are in. The reader may return fewer, and the loop then asks again.
                            SocketReader reader = vxss_auth.vrtsAtSecConnRead(h,data_length-bytes_read);
                            byteCount = reader.getByteCount();
                            // At the start of the buffer, the reader's array replaces buf.value.
                            // Later chunks are copied in after the bytes already read.
                            if((offset+bytes_read) == 0)
                                buf.value = reader.getReadBytes();
                            else
                                System.arraycopy(reader.getReadBytes(),0, buf.value, offset+bytes_read, byteCount);
                        }
	            } else { // regular messaging
                        byteCount = in_stream.read(buf.value, offset + bytes_read , data_length - bytes_read);
	            }

	        } 
	        catch (InterruptedIOException e) 
	        {
	                // An interrupted read is reported as TIMEOUT when the socket has a nonzero SO
	                // timeout, such as the one turnOnFinalTimeout sets. With no timeout it becomes
	                // TRANSIENT.
	                try
	                {
				so_timeout = socket.getSoTimeout();
			}
	                catch (SocketException se) 
	                {
					throw to_COMM_FAILURE(se);
			}

	                if (so_timeout != 0)
	                {
					if (logger.isErrorEnabled())
					{
						logger.error("Socket timed out after " + so_timeout);
					}
	                    throw new org.omg.CORBA.TIMEOUT();
	                }
	                else
	                {
					throw new org.omg.CORBA.TRANSIENT("Interrupted I/O: " + e);
				}
	        } 
	        catch (IOException e) 
	        {
	                // Other I/O errors, like secure-read failures below, end the read with
	                // COMM_FAILURE.
	                if (logger.isErrorEnabled())
	                {
	                        logger.error("Transport to " + connection_info + ": stream closed", e);
	                }
	                throw to_COMM_FAILURE(e);
	        } 
	        catch (VRTSAtException ve) 
	        {
	                if (logger.isErrorEnabled()) 
	                {
	                        logger.error("VxSS Read failure: " + ve.getErrorId() + " "  + ve.getErrorMessage());
					}
	                throw to_COMM_FAILURE(new IOException("VxSS Read failure"));
	        }
	
	        // A count of zero or less, such as -1 at end of stream, throws COMM_FAILURE instead of
	        // repeating the loop with no progress.
	        if (byteCount <= 0) 
	        {
	                if (logger.isErrorEnabled()) 
	                {
	                        logger.error("Transport to " + connection_info + ": stream closed n = " +
	                                     byteCount);
	                }
	                throw new org.omg.CORBA.COMM_FAILURE("read() failure");
	        }
	
	        bytes_read = bytes_read + byteCount;
            
            }
	
	        return bytes_read;     
        } // synchronized (blockedReadLock)
    }
    
    /**
     * Returns the bytes of the secure connection's peer credential, or null on a plain connection.
     */
    public byte[] peer_credential()
	{
        if (use_vxss && vxss_cinfo != null)
            return vxss_cinfo.getPeerCredential().getBytes();
        return null;
	}

    /**
     * Data is dropped silently once the connection is unavailable, also when close ran while this
     * write waited for pendingWriteLock. The lock keeps writes from interleaving and makes close
     * wait for them.
     */
    public void write(boolean         first,
                      boolean         last,
                      byte[]          data,
                      int             offset,
                      int             msg_size,
                      long            timeout)
    {
        if(!connectionAvailable)
        {
            if(logger.isDebugEnabled())
            {
                logger.debug("Could not write, connection being closed by another thread");
            }
            return;
        }
        try 
        {
            synchronized(pendingWriteLock)
            {
                if (!connectionAvailable)
                    return;

                // The route is chosen by vxss_cinfo alone, not by use_vxss.
                if (vxss_cinfo == null) {

                    out_stream.write (data, offset, msg_size);

                } else {
                    Authenticator auth = Authenticator.getAuthenticator();
                    // The secure write takes the array from its start, so a nonzero offset needs a
                    // copy. With offset 4 and msg_size 10, data[4] through data[13] are sent
                    // through a new 10-byte array.
                    if (offset == 0)
                        auth.vrtsAtSecConnWrite(vxss_cinfo.getConnectionHandle(),data,msg_size);
                    else {
                        byte[] abuf = new byte[msg_size];
                        System.arraycopy(data,offset,abuf,0,msg_size);
                        auth.vrtsAtSecConnWrite(vxss_cinfo.getConnectionHandle(),abuf,msg_size);
                    }
                }

                // The dump copy records the same slice whichever route sent it.
                if (b_out != null)
                {
                    b_out.write(data, offset, msg_size);
                }
            }
        } catch (IOException ex) {
            // On failure the connection is closed first, if connected, so later reads and writes
            // find it unavailable; then the error is thrown as COMM_FAILURE.
            if (this.is_connected()) 
                this.close();
            
            throw to_COMM_FAILURE(ex);
        } catch (VRTSAtException ve) {
            if (logger.isErrorEnabled()) 
            {
                logger.error("VxSS Write failure: " + ve.getErrorId() + " "  + ve.getErrorMessage());
            }
            if (this.is_connected()) 
                this.close();
            
            throw to_COMM_FAILURE(new IOException("VxSS Write failure"));
        }
    }
    
    public void flush() {
        try {
            if (b_out != null) {
                // Dumped bytes are logged as text in the platform charset. The buffer is then
                // reset, so each flush logs only what was written since the one before.
                byte[] msgs = b_out.toByteArray();
                if(logger.isInfoEnabled())
                    logger.info("sendMessages(): " + new String(msgs));
                b_out.reset();
            }

            // Secure writes go through Authenticator and never touch out_stream, so this flush
            // affects only the plain route.
            if (out_stream != null) 
                out_stream.flush();
            
        } catch (IOException ex) {
            throw to_COMM_FAILURE(ex);
        }
    }
    
     public boolean is_connected() 
     {
         
        // Subclass code such as ServerVxSSIOPConnection.configure sets connected to true; close
        // sets it back to false.
        return connected;
    }

    /**
     * Does nothing when socket is null. A SocketException is logged at info level and not
     * rethrown.
     */
    public void turnOnFinalTimeout() {
        if (socket != null) {
            try {
                socket.setSoTimeout(finalTimeout);
            } catch (SocketException sx) {
                    if (logger.isInfoEnabled())
                    {
                        logger.info("Socket Exception: ",sx);
                    }
            }
        }
    }
       

    public abstract boolean isSSL();

    protected org.omg.CORBA.COMM_FAILURE to_COMM_FAILURE (IOException ex) {
        // Only the IOException's text goes into the COMM_FAILURE message; the exception is not
        // attached as a cause.
        return new org.omg.CORBA.COMM_FAILURE("IOException: " + ex.toString());
    }

    public boolean is_data_available() 
    {
        try {
            // Plain connections check in_stream.available(). Secure ones ask Authenticator how
            // much data is pending on the handle, and only a count above zero gives true.
            return (vxss_cinfo == null) ? (in_stream.available() > 0) : (Authenticator.getAuthenticator().vrtsAtDataPending(vxss_cinfo.getConnectionHandle()) > 0);
        } catch (VRTSAtException ve) {
            if (logger.isErrorEnabled()) 
            {
                logger.error("VxSS DataPending failure: " + ve.getErrorId() + " "  + ve.getErrorMessage());
            }
            throw to_COMM_FAILURE(new IOException("VxSS DataPending failure"));
        } catch (IOException ex) {
            throw to_COMM_FAILURE(ex);
        }
    }
    
    public boolean wait_next_data(long timeout) 
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }
    
    public boolean  supports_callback() 
    {
        return true;
    }

    public boolean use_handle_time_out()
    {
        return false;
    }

    public synchronized  void close() 
    {
        // Returns at once when not connected, so a second call does nothing.
        if(!connected) return;
        
        synchronized(closingLock)
        {
            // Set connectionAvailable to false, so no-one writes on this socket/channel...
            connectionAvailable = false;
                
            try 
            {
                // Taking pendingWriteLock waits for any write in progress. Writers that arrive
                // later see the cleared flag and return.
                synchronized(pendingWriteLock)
                { 
                    // Input is shut down and in_stream closed before blockedReadLock is taken,
                    // because a read holds that lock for its whole loop.
                    if(socket != null) 
                        socket.shutdownInput();
                    
                    if(in_stream != null)
                    {
                        in_stream.close();
                    }

                    synchronized(blockedReadLock)
                    {
                        // Cleared only here, so a read between chunks never finds it null.
                        in_stream = null;

                        Authenticator.getAuthenticator();

                        if (vxss_cinfo != null)
                        {
                            // Secure connections are closed through vxss_info, so vxss_info must
                            // be set whenever vxss_cinfo is, as the three-argument server
                            // constructor does.
                            vxss_info.vrtsAtSecConnClose(vxss_cinfo.getConnectionHandle());
                        }

                        if (out_stream != null)
                        {
                            out_stream.close();
                            out_stream = null;
                        }

                        if (socket != null && !socket.isClosed())
                        {
                            socket.close();
                            socket = null;
                        }

                        vxss_cinfo = null;
                        // With connected false, later close calls return at the first check.
                        connected = false;
                        // Statistics
                        --openTransports;
                    }
                }
            } catch (VRTSAtException ve) {
                    // A secure close failure or an I/O error becomes COMM_FAILURE.
                    // connectionAvailable stays false, so later reads and writes are still
                    // refused.
                    if (logger.isErrorEnabled()) 
                    {
                            logger.error("VxSS Close failure");
                    }
                throw to_COMM_FAILURE(new IOException("VxSS Close failure"));
            }catch (IOException ex) {
                    throw to_COMM_FAILURE(ex);
          }
            if(logger.isDebugEnabled())
            {
                 logger.debug("Closed client-side VxSSIOP transport to " + connection_info);
            }
        } // synchronized
    }


}
