/* Stand-in for the VxSS AT library (vrts.vss.sdk.at): result of a secure connect/accept. */
package vrts.vss.sdk.at.comm.struct;

import java.io.Serializable;

/** Connection handle and the peer's credential. */
public class AtConnectionInfo implements Serializable
{
    private final long connectionHandle;
    private final String peerCredential;

    public AtConnectionInfo(long connectionHandle, String peerCredential)
    {
        this.connectionHandle = connectionHandle;
        this.peerCredential = peerCredential;
    }

    public long getConnectionHandle()
    {
        return connectionHandle;
    }

    public String getPeerCredential()
    {
        return peerCredential;
    }
}
