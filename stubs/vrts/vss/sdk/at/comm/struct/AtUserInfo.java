/* Stand-in for the VxSS AT library (vrts.vss.sdk.at): a user identity. */
package vrts.vss.sdk.at.comm.struct;

import java.io.Serializable;

/** Domain, user name and password of an identity. */
public class AtUserInfo implements Serializable
{
    private AtDomainInfo domainInfo;
    private String userName;
    private final String password;

    public AtUserInfo()
    {
        this(new AtDomainInfo(), null, null);
    }

    public AtUserInfo(AtDomainInfo domainInfo, String userName, String password)
    {
        this.domainInfo = domainInfo;
        this.userName = userName;
        this.password = password;
    }

    public AtDomainInfo getDomainInfo()
    {
        return domainInfo;
    }

    public void setDomainInfo(AtDomainInfo domainInfo)
    {
        this.domainInfo = domainInfo;
    }

    public String getUserName()
    {
        return userName;
    }

    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    public String getPassword()
    {
        return password;
    }
}
