/* Stand-in for the PBX exchange daemon (com.valberio): routes clients to registered services. */
package com.valberio;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A small PBX exchange. Every endpoint reads a first line, then:
 * "ack=1" starts a client preamble ("extension=ID", empty line), routed to service ID;
 * "register ID" is a service's control connection (reply "ok HOST PORT [AHOST:APORT ...]"
 * or "error REASON"; later "connect TOKEN" per waiting client);
 * "attach TOKEN" is the service's data connection for that client.
 */
public class PBXExchange implements Closeable
{
    private final int port;
    private final String okLine;
    private final List<ServerSocket> listeners = new ArrayList<>();
    private final List<Thread> threads = new ArrayList<>();
    private final Set<Socket> connections = ConcurrentHashMap.newKeySet();
    private final Map<String, Socket> services = new ConcurrentHashMap<>();
    private final Map<String, CompletableFuture<Socket>> waiting = new ConcurrentHashMap<>();
    private final AtomicLong tokens = new AtomicLong();
    private volatile boolean closed;

    /** Listens on 127.0.0.1:port (0 = any free port) and on each "host:port" alternate. */
    public PBXExchange(int port, String... alternates) throws IOException
    {
        try
        {
            this.port = listen("127.0.0.1", port);
            StringBuilder ok = new StringBuilder("ok 127.0.0.1 " + this.port);
            for (String alt : alternates)
            {
                int c = alt.lastIndexOf(':');
                if (c <= 0)
                {
                    throw new IllegalArgumentException("alternate must be host:port: " + alt);
                }
                String host = alt.substring(0, c);
                ok.append(' ').append(host).append(':').append(listen(host, Integer.parseInt(alt.substring(c + 1))));
            }
            okLine = ok.toString();
        }
        catch (IOException | RuntimeException e)
        {
            close();
            throw e;
        }
        threads.forEach(Thread::start);
    }

    /** The primary port (useful when constructed with port 0). */
    public int getPort()
    {
        return port;
    }

    private int listen(String host, int p) throws IOException
    {
        ServerSocket ss = new ServerSocket();
        listeners.add(ss);
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(InetAddress.getByName(host), p));
        threads.add(daemon(() -> acceptLoop(ss)));
        return ss.getLocalPort();
    }

    private void acceptLoop(ServerSocket ss)
    {
        try
        {
            while (!closed)
            {
                Socket s = ss.accept();
                connections.add(s);
                daemon(() -> handle(s)).start();
            }
        }
        catch (IOException e)
        {
            // listener closed
        }
    }

    private void handle(Socket s)
    {
        try
        {
            InputStream in = s.getInputStream();
            String first = closed ? null : readLine(in);
            String[] w = first == null ? new String[] { "" } : first.split(" ", 2);
            String arg = w.length > 1 ? w[1].trim() : "";
            switch (w[0])
            {
                case "ack=1" -> client(s, in);
                case "register" -> register(s, in, arg);
                case "attach" -> attach(s, arg);
                default -> drop(s);
            }
        }
        catch (IOException e)
        {
            drop(s);
        }
    }

    private void client(Socket s, InputStream in) throws IOException
    {
        String id = null;
        int count = 0;
        for (String line = readLine(in); line == null || !line.isEmpty(); line = readLine(in))
        {
            if (line == null || line.indexOf('=') < 0)
            {
                drop(s);
                return;
            }
            if (line.startsWith("extension="))
            {
                id = line.substring(10);
                count++;
            }
        }
        Socket control = id == null ? null : services.get(id);
        String token = Long.toString(tokens.incrementAndGet());
        CompletableFuture<Socket> f = new CompletableFuture<>();
        Socket data;
        try
        {
            if (count != 1 || control == null)
            {
                throw new IOException("no such service");
            }
            waiting.put(token, f);
            send(control, "connect " + token);
            data = f.get(10, TimeUnit.SECONDS);
            s.getOutputStream().write(1);
            s.getOutputStream().flush();
        }
        catch (Exception e)
        {
            waiting.remove(token);
            if (!f.cancel(false))
            {
                drop(f.join());
            }
            drop(s);
            return;
        }
        System.out.println("routed " + s.getInetAddress().getHostAddress() + ":" + s.getPort() + " -> " + id);
        AtomicInteger open = new AtomicInteger(2);
        daemon(() -> relay(s, data, open)).start();
        relay(data, s, open);
    }

    private void register(Socket s, InputStream in, String id) throws IOException
    {
        synchronized (s)
        {
            if (id.isEmpty() || services.putIfAbsent(id, s) != null)
            {
                send(s, id.isEmpty() ? "error empty service id" : "error taken");
                drop(s);
                return;
            }
            send(s, okLine);
        }
        try
        {
            in.transferTo(OutputStream.nullOutputStream()); // nothing more is sent; wait for EOF
        }
        finally
        {
            services.remove(id, s);
            drop(s);
        }
    }

    private void attach(Socket s, String token)
    {
        CompletableFuture<Socket> f = waiting.remove(token);
        if (f == null || !f.complete(s))
        {
            drop(s);
        }
    }

    /**
     * Copies one direction; at EOF passes the half-close on. When both directions
     * ended (or either failed) both sockets are closed.
     */
    private void relay(Socket from, Socket to, AtomicInteger open)
    {
        try
        {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        }
        catch (IOException e)
        {
            open.set(1);
        }
        if (open.decrementAndGet() <= 0)
        {
            drop(from);
            drop(to);
        }
    }

    /** Stops listening and drops every connection. */
    @Override
    public void close()
    {
        closed = true;
        listeners.forEach(PBXExchange::quiet);
        for (Thread t : threads)
        {
            try
            {
                t.join(2000); // the port is free once its accept loop has ended
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
        connections.forEach(this::drop);
        services.clear();
        waiting.values().forEach(f -> f.cancel(false));
    }

    private void drop(Socket s)
    {
        connections.remove(s);
        quiet(s);
    }

    static void quiet(Closeable c)
    {
        try
        {
            c.close();
        }
        catch (IOException e)
        {
            // ignored
        }
    }

    static void send(Socket s, String line) throws IOException
    {
        synchronized (s)
        {
            s.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
            s.getOutputStream().flush();
        }
    }

    private static Thread daemon(Runnable r)
    {
        Thread t = new Thread(r, "pbx-exchange");
        t.setDaemon(true);
        return t;
    }

    /** Reads one '\n'-terminated line byte by byte (no read-ahead); null on EOF or an over-long line. */
    static String readLine(InputStream in) throws IOException
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read())
        {
            if (c < 0 || b.size() > 4096)
            {
                return null;
            }
            b.write(c);
        }
        String line = b.toString(StandardCharsets.UTF_8);
        return line.endsWith("\r") ? line.substring(0, line.length() - 1) : line;
    }

    /** Usage: PBXExchange [port] [host:port ...] */
    public static void main(String[] args) throws Exception
    {
        PBXExchange ex = new PBXExchange(args.length > 0 ? Integer.parseInt(args[0]) : 1556,
                                         args.length > 1 ? Arrays.copyOfRange(args, 1, args.length) : new String[0]);
        System.out.println("PBX exchange listening: " + ex.okLine.substring(3));
        for (Thread t : ex.threads)
        {
            t.join();
        }
    }
}
