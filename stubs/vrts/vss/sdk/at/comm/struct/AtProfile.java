/* Stand-in for the VxSS AT library (vrts.vss.sdk.at): library profile (paths and flags). */
package vrts.vss.sdk.at.comm.struct;

import java.io.Serializable;

/** Settings passed to vrtsAtInit; only stored. */
public class AtProfile implements Serializable
{
    public final String home;
    public final String dataDir;
    public final String catalog;
    public final String libPath;
    public final int doNotIgnoreDataDir;
    public final int doNotSuffixUserName;
    public final int useRootDataDir;
    public final int setHandleReadOnly;
    public final String vxsslCmd;

    public AtProfile(String home, String dataDir, String catalog, String libPath,
                     int doNotIgnoreDataDir, int doNotSuffixUserName, int useRootDataDir,
                     int setHandleReadOnly, String vxsslCmd)
    {
        this.home = home;
        this.dataDir = dataDir;
        this.catalog = catalog;
        this.libPath = libPath;
        this.doNotIgnoreDataDir = doNotIgnoreDataDir;
        this.doNotSuffixUserName = doNotSuffixUserName;
        this.useRootDataDir = useRootDataDir;
        this.setHandleReadOnly = setHandleReadOnly;
        this.vxsslCmd = vxsslCmd;
    }
}
