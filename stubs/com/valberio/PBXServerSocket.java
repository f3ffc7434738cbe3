/* Stand-in for the PBX client library (com.valberio): a service's registration at the local PBX exchange. */
package com.valberio;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 * Registers a service id at the exchange on 127.0.0.1:port (control connection)
 * and accepts the clients the exchange routes to it.
 */
public class PBXServerSocket
{
    private final String serviceId;
    private final int port;
    private final Object readLock = new Object();
    private volatile Socket control;
    private volatile boolean closed;
    private volatile String hostname;
    private volatile int exchangePort;
    private volatile String[] altHosts;
    private volatile int[] altPorts;

    /** Registers serviceId at the exchange listening on 127.0.0.1:port; sc is ignored. */
    public PBXServerSocket(String serviceId, int port, int sc) throws IOException
    {
        this.serviceId = serviceId;
        this.port = port;
        reopen();
    }

    /** Registers (again) with the same id and port, e.g. after the exchange restarted. */
    public synchronized void reopen() throws IOException
    {
        if (serviceId == null || serviceId.isEmpty() || serviceId.matches(".*\\s.*"))
        {
            throw new IOException("invalid PBX service id '" + serviceId + "'");
        }
        if (control != null)
        {
            PBXExchange.quiet(control);
        }
        Socket s = connect();
        String reply;
        try
        {
            PBXExchange.send(s, "register " + serviceId);
            s.setSoTimeout(10000);
            reply = PBXExchange.readLine(s.getInputStream());
            s.setSoTimeout(0);
        }
        catch (IOException e)
        {
            reply = null;
        }
        String[] f = reply == null ? new String[0] : reply.split(" ");
        if (f.length < 3 || !f[0].equals("ok"))
        {
            PBXExchange.quiet(s);
            if (reply == null)
            {
                throw new PBXUnavailableException("PBX exchange on port " + port + " dropped the registration");
            }
            throw new IOException("PBX exchange refused service id '" + serviceId + "': " + reply);
        }
        altHosts = new String[f.length - 3];
        altPorts = new int[f.length - 3];
        for (int i = 3; i < f.length; i++)
        {
            int c = f[i].lastIndexOf(':');
            altHosts[i - 3] = f[i].substring(0, c);
            altPorts[i - 3] = Integer.parseInt(f[i].substring(c + 1));
        }
        hostname = f[1];
        exchangePort = Integer.parseInt(f[2]);
        control = s;
        closed = false;
    }

    /** Waits for the next client routed to this service. */
    public PBXSocket accept() throws IOException
    {
        String line = "";
        synchronized (readLock)
        {
            while (!line.startsWith("connect "))
            {
                Socket c = control;
                try
                {
                    line = closed ? null : PBXExchange.readLine(c.getInputStream());
                }
                catch (IOException e)
                {
                    line = null;
                }
                if (closed)
                {
                    throw new SocketException("PBXServerSocket closed");
                }
                if (line == null)
                {
                    PBXExchange.quiet(c);
                    throw new PBXUnavailableException("lost connection to PBX exchange on port " + port);
                }
            }
        }
        PBXSocket ps = new PBXSocket(hostname, exchangePort, serviceId);
        try
        {
            ps.connect(new InetSocketAddress("127.0.0.1", port), 10000);
            PBXExchange.send(ps, "attach " + line.substring(8).trim());
            return ps;
        }
        catch (IOException e)
        {
            ps.close();
            throw new PBXUnavailableException("cannot attach to PBX exchange on port " + port + ": " + e);
        }
    }

    /** Ends the registration; a blocked accept() then throws. */
    public void close()
    {
        closed = true;
        if (control != null)
        {
            PBXExchange.quiet(control);
        }
    }

    public String getHostname()
    {
        return hostname;
    }

    public int getPort()
    {
        return exchangePort;
    }

    public String getServiceId()
    {
        return serviceId;
    }

    public int numAlternateAddresses()
    {
        return altHosts.length;
    }

    public String getAltHost(int i)
    {
        return altHosts[i];
    }

    public int getAltPort(int i)
    {
        return altPorts[i];
    }

    private Socket connect()
    {
        Socket s = new Socket();
        try
        {
            s.connect(new InetSocketAddress("127.0.0.1", port), 10000);
            return s;
        }
        catch (IOException e)
        {
            PBXExchange.quiet(s);
            throw new PBXUnavailableException("PBX exchange not reachable on port " + port + ": " + e);
        }
    }
}
