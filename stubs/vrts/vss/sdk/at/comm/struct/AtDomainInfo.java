/* Stand-in for the VxSS AT library (vrts.vss.sdk.at): an authentication domain. */
package vrts.vss.sdk.at.comm.struct;

import java.io.Serializable;

/** Domain name and domain type; either may be null. */
public class AtDomainInfo implements Serializable
{
    private final String domainName;
    private final String domainType;

    public AtDomainInfo()
    {
        this(null, null);
    }

    public AtDomainInfo(String domainName, String domainType)
    {
        this.domainName = domainName;
        this.domainType = domainType;
    }

    public String getDomainName()
    {
        return domainName;
    }

    public String getDomainType()
    {
        return domainType;
    }
}
