/* Stand-in for the VxSS AT library (vrts.vss.sdk.at): requested library version. */
package vrts.vss.sdk.at.comm.struct;

import java.io.Serializable;

/** Major and minor version. */
public class AtVersionInfo implements Serializable
{
    public final int major;
    public final int minor;

    public AtVersionInfo(int major, int minor)
    {
        this.major = major;
        this.minor = minor;
    }
}
