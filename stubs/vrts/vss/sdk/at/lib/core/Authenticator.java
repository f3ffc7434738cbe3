/* Stand-in for the VxSS AT library (vrts.vss.sdk.at): credentials from the identity, a credential swap, plain I/O. */
package vrts.vss.sdk.at.lib.core;

import com.valberio.PBXSocket;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import vrts.vss.sdk.at.comm.io.SocketReader;
import vrts.vss.sdk.at.comm.struct.AtBrokerInfo;
import vrts.vss.sdk.at.comm.struct.AtConnectionInfo;
import vrts.vss.sdk.at.comm.struct.AtDomainInfo;
import vrts.vss.sdk.at.comm.struct.AtProfile;
import vrts.vss.sdk.at.comm.struct.AtUserInfo;
import vrts.vss.sdk.at.comm.struct.AtVersionInfo;
import vrts.vss.sdk.at.exception.VRTSAtException;

/** The authentication library entry point (one instance). */
public class Authenticator
{
    private static final Authenticator INSTANCE = new Authenticator();
    private static final AtomicLong LIB_HANDLES = new AtomicLong();
    private static final AtomicLong CONN_HANDLES = new AtomicLong();
    private static final Map<Long, Socket> CONNECTIONS = new ConcurrentHashMap<>();

    private Authenticator()
    {
    }

    public static Authenticator getAuthenticator()
    {
        return INSTANCE;
    }

    public long vrtsAtInit(AtVersionInfo v) throws VRTSAtException
    {
        return LIB_HANDLES.incrementAndGet();
    }

    public long vrtsAtInit(AtVersionInfo v, AtProfile p) throws VRTSAtException
    {
        return LIB_HANDLES.incrementAndGet();
    }

    /** One credential "type:user@domain" for the identity (missing parts empty). */
    public String[] vrtsAtGetCredentials(long libHandle, AtUserInfo user, AtBrokerInfo broker)
        throws VRTSAtException
    {
        AtDomainInfo d = user == null || user.getDomainInfo() == null ? new AtDomainInfo() : user.getDomainInfo();
        String name = user == null || user.getUserName() == null ? System.getProperty("user.name") : user.getUserName();
        return new String[] { text(d.getDomainType()) + ":" + text(name) + "@" + text(d.getDomainName()) };
    }

    public AtConnectionInfo vrtsAtSecConnConnectEx(long libHandle, Socket s, String credential,
                                                   int serviceType, String sessionId)
        throws VRTSAtException
    {
        return handshake(s, credential, true);
    }

    /** Client side: send own credential, then read the peer's. */
    public AtConnectionInfo vrtsAtSecConnConnect(Socket s, String credential, int serviceType)
        throws VRTSAtException
    {
        return handshake(s, credential, true);
    }

    public AtConnectionInfo vrtsAtSecConnAcceptEx(long libHandle, int socketHandle, String credential,
                                                  int serviceType)
        throws VRTSAtException
    {
        return handshake(PBXSocket.forHandle(socketHandle), credential, false);
    }

    /** Server side: read the client's credential, then send own. */
    public AtConnectionInfo vrtsAtSecConnAccept(int socketHandle, String credential, int serviceType)
        throws VRTSAtException
    {
        return handshake(PBXSocket.forHandle(socketHandle), credential, false);
    }

    /** Blocks until exactly n bytes were read. */
    public SocketReader vrtsAtSecConnRead(long h, int n) throws VRTSAtException
    {
        try
        {
            byte[] b = new byte[n];
            new DataInputStream(socket(h).getInputStream()).readFully(b);
            return new SocketReader(b);
        }
        catch (IOException | NegativeArraySizeException e)
        {
            throw new VRTSAtException(4, "read failed: " + e);
        }
    }

    public void vrtsAtSecConnWrite(long h, byte[] data, int len) throws VRTSAtException
    {
        try
        {
            Socket s = socket(h);
            s.getOutputStream().write(data, 0, len);
            s.getOutputStream().flush();
        }
        catch (IOException | IndexOutOfBoundsException e)
        {
            throw new VRTSAtException(4, "write failed: " + e);
        }
    }

    public int vrtsAtDataPending(long h) throws VRTSAtException
    {
        try
        {
            return socket(h).getInputStream().available();
        }
        catch (IOException e)
        {
            throw new VRTSAtException(4, "cannot query pending data: " + e);
        }
    }

    /** Forgets the handle; the socket stays open. */
    public void vrtsAtSecConnClose(long h) throws VRTSAtException
    {
        CONNECTIONS.remove(h);
    }

    public int vrtsAtSecConnCloseEx(long h, int flags) throws VRTSAtException
    {
        vrtsAtSecConnClose(h);
        return 0;
    }

    /** Swaps credentials (writeUTF/readUTF, no read-ahead) and registers a connection handle. */
    private static AtConnectionInfo handshake(Socket s, String credential, boolean sendFirst)
        throws VRTSAtException
    {
        if (s == null)
        {
            throw new VRTSAtException(1, "no socket (null or unknown socket handle)");
        }
        try
        {
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            DataInputStream in = new DataInputStream(s.getInputStream());
            String peer = sendFirst ? null : in.readUTF();
            out.writeUTF(credential == null ? "" : credential);
            out.flush();
            peer = sendFirst ? in.readUTF() : peer;
            CONNECTIONS.values().removeIf(Socket::isClosed); // handles whose socket closed without a close call
            long h = CONN_HANDLES.incrementAndGet();
            CONNECTIONS.put(h, s);
            return new AtConnectionInfo(h, peer);
        }
        catch (IOException e)
        {
            throw new VRTSAtException(2, "credential exchange failed: " + e);
        }
    }

    private static Socket socket(long h) throws VRTSAtException
    {
        Socket s = CONNECTIONS.get(h);
        if (s == null)
        {
            throw new VRTSAtException(3, "unknown connection handle " + h);
        }
        return s;
    }

    private static String text(String s)
    {
        return s == null ? "" : s;
    }
}
