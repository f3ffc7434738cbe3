/* Stand-in for the VxSS AT library (vrts.vss.sdk.at): bytes returned by a secure read. */
package vrts.vss.sdk.at.comm.io;

/** The bytes of one read. */
public class SocketReader
{
    private final byte[] readBytes;

    public SocketReader(byte[] readBytes)
    {
        this.readBytes = readBytes;
    }

    public byte[] getReadBytes()
    {
        return readBytes;
    }

    public int getByteCount()
    {
        return readBytes.length;
    }
}
