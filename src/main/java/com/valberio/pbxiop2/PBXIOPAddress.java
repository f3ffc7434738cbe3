package com.valberio.pbxiop2;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Objects;

import org.jacorb.orb.CDROutputStream;
import org.jacorb.orb.etf.ProtocolAddressBase;
import org.omg.CORBA.portable.InputStream;

/**
 * Address of a service behind a PBX exchange: the exchange's host or IP and port, and the id
 * under which the service is registered there.
 */
public class PBXIOPAddress extends ProtocolAddressBase
{
    private String host = null;
    private int port = -1;
    private String serviceid = null;

    public PBXIOPAddress()
    {
    }

    public PBXIOPAddress(String host, int port, String serviceid)
    {
        this.host = host;
        this.port = port;
        this.serviceid = serviceid;
    }

    /**
     * Reads host, port and service id, the order write uses.
     */
    public static PBXIOPAddress read(InputStream in)
    {
        String host = in.read_string();
        int port = in.read_ushort() & 0xFFFF;
        String serviceid = in.read_string();
        return new PBXIOPAddress(host, port, serviceid);
    }

    public void write(CDROutputStream cdr)
    {
        cdr.write_string(getRawIPorHost(false));
        cdr.write_ushort((short)port);
        cdr.write_string(serviceid);
    }

    /**
     * Parses "host:port:serviceid", with an IPv6 host in brackets, e.g. "[::1]:1556:svc".
     * Returns false when a part is missing or empty or the port is not a number.
     */
    public boolean fromString(String s)
    {
        String h;
        String rest;
        if (s.startsWith("["))
        {
            int end = s.indexOf(']');
            if (end < 0 || end + 1 >= s.length() || s.charAt(end + 1) != ':')
                return false;
            h = s.substring(1, end);
            rest = s.substring(end + 2);
        }
        else
        {
            int colon = s.indexOf(':');
            if (colon < 0)
                return false;
            h = s.substring(0, colon);
            rest = s.substring(colon + 1);
        }
        int colon = rest.indexOf(':');
        if (colon < 0 || colon == rest.length() - 1)
            return false;
        try
        {
            port = Integer.parseInt(rest.substring(0, colon));
        }
        catch (NumberFormatException e)
        {
            return false;
        }
        host = h;
        serviceid = rest.substring(colon + 1);
        return true;
    }

    public String getHostname()
    {
        return host;
    }

    /**
     * The IP of the host, resolved when the host is a name; an unresolvable name is returned as
     * it is.
     */
    public String getIP()
    {
        try
        {
            return InetAddress.getByName(host).getHostAddress();
        }
        catch (UnknownHostException e)
        {
            return host;
        }
    }

    /**
     * The host when it is an IP literal, else null.
     */
    public String getIPIfSet()
    {
        if (host != null && (host.indexOf(':') >= 0 || host.matches("[0-9]+(\\.[0-9]+){3}")))
            return host;
        return null;
    }

    /**
     * The IP literal if set, else the host name, or its IP when resolve is true.
     */
    public String getRawIPorHost(boolean resolve)
    {
        if (getIPIfSet() != null || !resolve)
            return host;
        return getIP();
    }

    public int getPort()
    {
        return port;
    }

    public String getServiceid()
    {
        return serviceid;
    }

    /**
     * The local interface outbound connections to this address bind to; an exchange address
     * names none, so connections use the configured client interface.
     */
    public String getlocalAddr()
    {
        return null;
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof PBXIOPAddress))
            return false;
        PBXIOPAddress a = (PBXIOPAddress)o;
        return port == a.port && Objects.equals(host, a.host) && Objects.equals(serviceid, a.serviceid);
    }

    public int hashCode()
    {
        return (host + ":" + port + ":" + serviceid).hashCode();
    }

    public String toString()
    {
        String h = (host != null && host.indexOf(':') >= 0) ? "[" + host + "]" : host;
        return h + ":" + port + ":" + serviceid;
    }

    public ProtocolAddressBase copy()
    {
        PBXIOPAddress result = new PBXIOPAddress(host, port, serviceid);
        result.configuration = configuration;
        return result;
    }
}
