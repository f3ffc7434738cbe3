/* Stand-in for the PBX client library (com.valberio): service-side end of one routed connection. */
package com.valberio;

import java.io.IOException;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** The data connection a service opened to the exchange for one client. */
public class PBXSocket extends Socket
{
    private static final Map<Integer, PBXSocket> HANDLES = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT = new AtomicInteger(1);

    private final String hostname;
    private final int port;
    private final String serviceId;
    private final int handle;

    PBXSocket(String hostname, int port, String serviceId)
    {
        super();
        this.hostname = hostname;
        this.port = port;
        this.serviceId = serviceId;
        this.handle = NEXT.getAndIncrement();
        HANDLES.put(handle, this);
    }

    /** Host of the exchange endpoint the service is registered at. */
    public String getHostname()
    {
        return hostname;
    }

    /** Port of the exchange endpoint the service is registered at. */
    @Override
    public int getPort()
    {
        return port;
    }

    public String getServiceId()
    {
        return serviceId;
    }

    /** A number unique among live PBXSockets. */
    public int getSocketHandle()
    {
        return handle;
    }

    /** The live socket with this handle, or null. */
    public static PBXSocket forHandle(int handle)
    {
        return HANDLES.get(handle);
    }

    @Override
    public synchronized void close() throws IOException
    {
        HANDLES.remove(handle, this);
        super.close();
    }
}
