/* Stand-in for the VxSS AT library (vrts.vss.sdk.at): an authentication broker address. */
package vrts.vss.sdk.at.comm.struct;

import java.io.Serializable;

/** Broker host name and port. */
public class AtBrokerInfo implements Serializable
{
    private final String brokerName;
    private final int port;

    public AtBrokerInfo(String brokerName, int port)
    {
        this.brokerName = brokerName;
        this.port = port;
    }

    public String getBrokerName()
    {
        return brokerName;
    }

    public int getPort()
    {
        return port;
    }
}
