/*
 * JUnit tests that drive the VxSS-over-PBX transport classes through the rules they apply and the
 * errors they raise. Each test runs against a fresh OrbFixture. Options go in as ORB properties or
 * as attribute changes on the ORB's shared Configuration, and later factories and connections read
 * those changes. Private methods and fields are reached through reflection, so the tests can call
 * option checks, read derived settings, or put a connection into a connected state without a real
 * peer. The cases cover option negotiation, listener endpoint registration, AT profile flags,
 * corbaloc parsing, client port ranges, session ids, the per-thread current, address equality and
 * CDR, endpoint selection, close racing with I/O, and retry counting.
 */
package com.valberio.vxssiop2;

import static com.valberio.vxssiop2.JobsTest.sessionId;
import static com.valberio.vxssiop2.OrbFixture.call;
import static com.valberio.vxssiop2.OrbFixture.factories;
import static org.junit.Assert.*;

import com.valberio.pbxiop2.DefaultEndpointSelector;
import com.valberio.pbxiop2.PBXIOPAddress;
import com.valberio.pbxiop2.PBXIOPProfile;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.jacorb.config.Configuration;
import org.jacorb.orb.CDRInputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.INITIALIZE;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.ORB;
import org.omg.ETF.BufferHolder;
import org.omg.PBXIOP.ClientBindRange;
import org.omg.VxSSIOP.VxSS;
import org.omg.VxSSIOP.VxSSHelper;
import org.omg.VxSSIOP.CurrentPackage.NoContext;

import vrts.vss.sdk.at.comm.struct.AtProfile;

/** The rules, branches and error paths the jobs rest on. */
public class RulesTest
{
    /**
     * Replaced before every test and closed after it, so ORBs and exchange state do not leak from
     * one test into the next.
     */
    private OrbFixture f;

    @Before
    public void start() throws Exception
    {
        f = new OrbFixture();
    }

    @After
    public void stop()
    {
        f.close();
    }

    /**
     * Searches the runtime class first and then each superclass for a declared field of that name,
     * so private fields inherited from a base class are found too. Once the search reaches a class
     * with no superclass, the NoSuchFieldException is rethrown.
     */
    static Object field(Object o, String name) throws Exception
    {
        for (Class c = o.getClass(); ; c = c.getSuperclass())
        {
            try
            {
                Field fd = c.getDeclaredField(name);
                fd.setAccessible(true);
                return fd.get(o);
            }
            catch (NoSuchFieldException e)
            {
                if (c.getSuperclass() == null)
                    throw e;
            }
        }
    }

    static Configuration config(ORB orb)
    {
        // The cast only works for JacORB ORBs; any other ORB implementation throws
        // ClassCastException here.
        return ((org.jacorb.orb.ORB)orb).getConfiguration();
    }

    /**
     * Writes the client's required and supported option strings into the connection's
     * configuration, then runs the private checkVxSS against a target address whose VxSS component
     * is built from ss and sr. A negative ss gives the address no component at all.
     */
    private String check(ClientVxSSIOPConnection conn, String cr, String cs, int ss, int sr) throws Exception
    {
        conn.configuration.setAttribute("vxssiop.client.required_options", cr);
        conn.configuration.setAttribute("vxssiop.client.supported_options", cs);
        Method m = ClientVxSSIOPConnection.class.getDeclaredMethod("checkVxSS", VxSSIOPAddress.class);
        m.setAccessible(true);
        try
        {
            m.invoke(conn, new VxSSIOPAddress("127.0.0.1", 1, "plain", ss < 0 ? null : new VxSS((short)ss, (short)sr, "sec")));
        }
        catch (InvocationTargetException e)
        {
            // Reflection wraps whatever checkVxSS throws, so the cause is unwrapped. Any exception
            // other than NO_PERMISSION fails the test instead of counting as a refusal.
            assertTrue(e.getCause() instanceof NO_PERMISSION);
            return "refused";
        }
        // A check that passes yields "secure" followed by the service type and VxSS service id it
        // chose, or "insecure" when use_vxss ended false.
        return conn.use_vxss ? "secure " + field(conn, "service_type") + " " + field(conn, "vxss_svcid") : "insecure";
    }

    @Test
    public void optionBitsChooseSecureInsecureOrRefusal() throws Exception
    {
        // One connection serves every row below; each check overwrites both option attributes
        // before running.
        ClientVxSSIOPConnection conn = (ClientVxSSIOPConnection)factories(f.orb()).create_connection(null);
        Field target = ClientVxSSIOPConnection.class.getDeclaredField("target_profile");
        target.setAccessible(true);
        // A target profile is put in place through reflection before any check runs.
        target.set(conn, new VxSSIOPProfile(new PBXIOPAddress("127.0.0.1", 1, "plain"), new byte[0]));
        assertEquals("secure 0 sec", check(conn, "6", "6", 6, 6));
        assertEquals("secure 2 sec", check(conn, "2", "6", 6, 6));
        assertEquals("secure 1 sec", check(conn, "4", "6", 6, 6));
        assertEquals("insecure", check(conn, "6", "7", 7, 1));
        assertEquals("insecure", check(conn, "1", "7", 7, 6));
        // With no component on the target, a client supporting 7 falls back to insecure, while the
        // same target is refused at 113 when the client supports only 6.
        assertEquals("insecure", check(conn, "6", "7", -1, 0));
        assertEquals("refused", check(conn, "1", "1", 6, 6));
        assertEquals("refused", check(conn, "6", "6", 7, 1));
        assertEquals("refused", check(conn, "6", "6", -1, 0));
    }

    private VxSSIOPListener listener(String... kv) throws Exception
    {
        // Built with a null argument and configured from a fresh fixture ORB carrying the given
        // key/value pairs.
        VxSSIOPListener l = new VxSSIOPListener(null);
        l.configure(config(f.orb(kv)));
        return l;
    }

    private String endpoint(VxSSIOPListener l) throws Exception
    {
        VxSSIOPProfile p = (VxSSIOPProfile)l.endpoint();
        // The component is looked up by its numeric tag; it is null when the profile carries none,
        // which prints as "-".
        VxSS vxss = (VxSS)p.getComponent(1329809664, VxSSHelper.class);
        PBXIOPAddress a = p.getAddress();
        String text = a.getHostname() + " " + a.getServiceid() + " " + (vxss == null ? "-" : vxss.serviceID) + " " + field(l, "service_type");
        // Fixture-specific ids become '#', so the expected strings stay the same whatever f.id is.
        text = text.replace("pbx" + f.id, "pbx#").replace("vxss" + f.id, "vxss#");
        // Destroying the listener releases its service id; the next call to listener() registers
        // the same default id again, and 160 shows that a second registration of a live id fails.
        l.destroy();
        return text;
    }

    @Test
    public void listenerRegistersByOptionsAndEndpointSettings() throws Exception
    {
        assertEquals("127.0.0.1 vxss# vxss# 0", endpoint(listener()));
        // With these options the address is registered under the pbx id while the component still
        // names the vxss id, and the service type becomes 2.
        assertEquals("127.0.0.1 pbx# vxss# 2", endpoint(listener("vxssiop.server.supported_options", "7", "vxssiop.server.required_options", "2")));
        assertEquals("127.0.0.1 vxss# vxss# 1", endpoint(listener("vxssiop.server.required_options", "0")));
        assertEquals("127.0.0.1 pbx# - 1", endpoint(listener("vxssiop.support_vxss", "off")));
        assertEquals("127.0.0.5 vxss# vxss# 0", endpoint(listener("OAIAddr", "127.0.0.5")));
        String[] args = { "-ORBListenEndpoints", "iiop://:0" };
        VxSSIOPListener explicit = new VxSSIOPListener(null);
        // An explicit OAAddress sets host and service id directly; the service id "svcX" survives
        // the '#' replacement because it contains no fixture id.
        explicit.configure(config(ORB.init(args, f.props("vxssiop.support_vxss", "off", "OAAddress", "pbxiop://127.0.0.6:" + f.port + ":svcX"))));
        assertEquals("127.0.0.6 svcX - 1", endpoint(explicit));
        // A non-pbxiop scheme and a pbxiop address without a service id are both rejected with
        // INITIALIZE.
        for (String bad : new String[] { "iiop://127.0.0.1:2809", "pbxiop://127.0.0.1" })
        {
            try
            {
                new VxSSIOPListener(null).configure(config(ORB.init(args, f.props("OAAddress", bad))));
                fail(bad);
            }
            catch (INITIALIZE expected)
            {
            }
        }
        // This listener holds the default service id while a second one tries to claim it
        // explicitly.
        VxSSIOPListener first = listener();
        try
        {
            new VxSSIOPListener(null).configure(config(f.orb("vxssiop.serviceID", "vxss" + f.id)));
            fail("service id taken");
        }
        catch (INITIALIZE expected)
        {
        }
        first.destroy();
        try
        {
            // Opening and closing a server socket gives a port that nothing is listening on, so
            // the ORB finds no exchange there and fails with INTERNAL when RootPOA is resolved.
            ServerSocket closed = new ServerSocket(0);
            closed.close();
            f.orb("pbxiop.exchange.port", "" + closed.getLocalPort()).resolve_initial_references("RootPOA");
            fail("no exchange");
        }
        catch (org.omg.CORBA.INTERNAL expected)
        {
            assertTrue(expected.getMessage().contains("exchange"));
        }
    }

    @Test
    public void atFlagsAreZeroUnlessOne() throws Exception
    {
        // Traced: donot_ignore_data_dir "2" reads back as 0 and donot_suffix_username "1" as 1.
        // useRootDataDir, which is not set, is 0, and set_handle_read_only keeps its 5.
        Configuration c = config(f.orb("vxssiop.vrtsat_donot_ignore_data_dir", "2", "vxssiop.vrtsat_donot_suffix_username", "1",
                                       "vxssiop.vrtsat_set_handle_read_only", "5"));
        VxSSIOPFactories factories = new VxSSIOPFactories();
        factories.configure(c);
        // eatProfile is a static field of VxSS_Info, so each configure call overwrites state that
        // is shared across tests.
        AtProfile p = VxSS_Info.eatProfile;
        assertEquals(Arrays.asList(0, 1, 0, 5), Arrays.asList(p.doNotIgnoreDataDir, p.doNotSuffixUserName, p.useRootDataDir, p.setHandleReadOnly));
        // Non-numeric "yes" and an empty string both become 0 on the second configure.
        c.setAttribute("vxssiop.vrtsat_donot_suffix_username", "yes");
        c.setAttribute("vxssiop.vrtsat_donot_ignore_data_dir", "");
        factories.configure(c);
        assertEquals(0, VxSS_Info.eatProfile.doNotSuffixUserName);
        assertEquals(0, VxSS_Info.eatProfile.doNotIgnoreDataDir);
    }

    @Test
    public void corbalocAddressesAreParsedOrRefused() throws Exception
    {
        ORB orb = f.orb("vxssiop.corbaloc.supported_options", "7");
        VxSSIOPFactories factories = factories(orb);
        // The upper-case scheme and the "1.1@" version prefix are accepted; only the minor part of
        // the version is checked here.
        VxSSIOPProfile p = (VxSSIOPProfile)factories.decode_corbaloc("VXSSIOP:1.1@127.0.0.1:1556:svc");
        assertEquals(1, p.version().minor);
        VxSS vxss = ((VxSSIOPAddress)p.getAddress()).getVxSSComponent();
        // Supports is 7 from corbaloc.supported_options; requires is 6 even though no required
        // option is set on this ORB.
        assertEquals("svc 7 6", vxss.serviceID + " " + vxss.target_supports + " " + vxss.target_requires);
        PBXIOPAddress a = ((VxSSIOPProfile)factories.decode_corbaloc("vxssiop:[::1]:1557:s2")).getAddress();
        // A bracketed IPv6 host comes back in its full uncompressed form.
        assertEquals("0:0:0:0:0:0:0:1 1557 s2", a.getHostname() + " " + a.getPort() + " " + a.getServiceid());
        PBXIOPProfile pbx = (PBXIOPProfile)factories.decode_corbaloc("pbxiop:127.0.0.1:1556:svc");
        assertFalse(pbx instanceof VxSSIOPProfile);
        // The plain pbxiop scheme yields a bare PBXIOPProfile with no tagged components.
        assertEquals(0, pbx.getComponents().size());
        // Schemes this factory does not handle give null rather than an exception.
        assertNull(factories.decode_corbaloc("iiop:127.0.0.1:2809"));
        // Traced in order: missing service id, non-numeric port, a version without a minor part,
        // and an unclosed IPv6 bracket are each rejected with IllegalArgumentException.
        for (String bad : new String[] { "vxssiop:127.0.0.1:1556", "vxssiop:127.0.0.1:x:svc", "vxssiop:1@127.0.0.1:1556:svc", "vxssiop:[::1:1556:svc" })
        {
            try
            {
                factories.decode_corbaloc(bad);
                fail(bad);
            }
            catch (IllegalArgumentException expected)
            {
            }
        }
        try
        {
            // The same missing-service-id form, when given to the ORB as a whole corbaloc URL,
            // surfaces as BAD_PARAM.
            orb.string_to_object("corbaloc:vxssiop:127.0.0.1:1556/Who");
            fail();
        }
        catch (org.omg.CORBA.BAD_PARAM expected)
        {
        }
    }

    @Test
    public void clientPortRangeAndInterfaceSettings() throws Exception
    {
        ORB orb = f.orb("pbxiop.client_port_range", "5000", "pbxiop.client_if_addr", "127.0.0.1");
        ClientBindRange cbr = (ClientBindRange)field(factories(orb).create_connection(null), "cbr");
        // A single port "5000" gives a range whose minimum and maximum are both 5000, and the
        // interface address is stored as its four raw bytes.
        assertEquals("5000-5000 [127, 0, 0, 1]", cbr.min_port + "-" + cbr.max_port + " " + Arrays.toString(cbr.if_addr));
        // Each create_connection reads the current configuration, so the changed attribute takes
        // effect on the next connection without a new ORB.
        config(orb).setAttribute("pbxiop.client_port_range", "5000-5010");
        cbr = (ClientBindRange)field(factories(orb).create_connection(null), "cbr");
        assertEquals("5000-5010", cbr.min_port + "-" + cbr.max_port);
        // A malformed range makes create_connection fail with INITIALIZE.
        config(orb).setAttribute("pbxiop.client_port_range", "50x0");
        try
        {
            factories(orb).create_connection(null);
            fail();
        }
        catch (INITIALIZE expected)
        {
        }
    }

    @Test
    public void sessionIdFormatsAndCaching() throws Exception
    {
        ORB orb = f.orb();
        ClientVxSSIOPConnection conn = (ClientVxSSIOPConnection)factories(orb).create_connection(null);
        conn.connection_info = "host:1556:svc";
        // By default the session id is connection_info exactly as it was set.
        assertEquals("host:1556:svc", sessionId(conn, "localhost", 1556));
        config(orb).setAttribute("vxssiop.session_id_port_only", "on");
        config(orb).setAttribute("vxssiop.session_id_string_only", "abc");
        conn = (ClientVxSSIOPConnection)factories(orb).create_connection(null);
        // With port_only and string_only "abc" both set, the id is the host followed by ":abc";
        // the port 1556 does not appear.
        assertEquals("localhost:abc", sessionId(conn, "localhost", 1556));
        // IPv6 hosts are bracketed and expanded to the full form in the session id.
        assertEquals("[0:0:0:0:0:0:0:1]:abc", sessionId(conn, "::1", 1556));
        config(orb).setAttribute("vxssiop.session_id_default", "on");
        conn = (ClientVxSSIOPConnection)factories(orb).create_connection(null);
        conn.connection_info = "host:1556:svc";
        // session_id_default brings back the connection_info form even though the other two flags
        // are still set.
        assertEquals("host:1556:svc", sessionId(conn, "127.0.0.1", 1556));
        Field caching = VxSS_Info.class.getDeclaredField("use_session_resumption");
        caching.setAccessible(true);
        try
        {
            // Disabling session caching gives an empty session id.
            conn.vxss_info.disable_session_caching();
            assertEquals("", sessionId(conn, "127.0.0.1", 1556));
        }
        finally
        {
            // use_session_resumption is static, so it is restored in finally; otherwise later
            // tests would run with caching off.
            caching.set(null, true);
        }
    }

    @Test
    public void currentIsPerThreadAndOriginatorFallsBackToPeer() throws Exception
    {
        final VxSSIOPCurrentImpl current = new VxSSIOPCurrentImpl();
        try
        {
            // With no credentials set on this thread, asking for the originator throws NoContext.
            current.get_originator_credential();
            fail();
        }
        catch (NoContext expected)
        {
        }
        current.set_peer_credential("peer".getBytes());
        // With only a peer credential set, the originator falls back to it; an originator set at
        // 295 then takes precedence.
        assertEquals("peer", new String(current.get_originator_credential()));
        current.set_originator_credential("orig".getBytes());
        assertEquals("orig", new String(current.get_originator_credential()));
        final boolean[] other = new boolean[1];
        // A new thread sees no context, so credentials set here belong to this thread only.
        Thread t = new Thread(() -> other[0] = current.no_context());
        t.start();
        t.join();
        assertTrue(other[0]);
        current.remove_peer_credential();
        // Removing the peer credential leaves no context on this thread even though an originator
        // credential was set.
        assertTrue(current.no_context());
    }

    @Test
    public void vxssAddressEqualityTextAndCdr() throws Exception
    {
        VxSS vxss = new VxSS((short)6, (short)6, "sec");
        VxSSIOPAddress a = new VxSSIOPAddress("127.0.0.1", 40000, "plain", vxss);
        // Equality depends on the VxSS component's values rather than on the component object
        // itself; a different component value (312) or service id (313) makes the addresses
        // unequal.
        assertEquals(a, new VxSSIOPAddress("127.0.0.1", 40000, "plain", new VxSS((short)6, (short)6, "sec")));
        assertNotEquals(a, new VxSSIOPAddress("127.0.0.1", 40000, "plain", new VxSS((short)6, (short)2, "sec")));
        assertNotEquals(a, new VxSSIOPAddress("127.0.0.1", 40000, "other", vxss));
        // The text form uses the component's service id "sec", not the address's "plain". An IPv6
        // host is bracketed and kept as written, and a host name is not resolved.
        assertEquals("127.0.0.1:40000:sec", a.toString());
        assertEquals("[::1]:1556:sec", new VxSSIOPAddress("::1", 1556, "plain", vxss).toString());
        assertEquals("localhost:1556:sec", new VxSSIOPAddress("localhost", 1556, "plain", vxss).toString());
        CDRInputStream in = new CDRInputStream(a.toCDR());
        // toCDR writes an encapsulation, so it has to be opened before read can parse the address.
        in.openEncapsulatedArray();
        assertEquals(a, VxSSIOPAddress.read(in));
    }

    @Test
    public void defaultSelectorOffersPrimaryThenAlternates() throws Exception
    {
        VxSSIOPProfile p = new VxSSIOPProfile(new PBXIOPAddress("127.0.0.1", 1, "a"), new byte[0]);
        for (int port = 2; port <= 3; port++)
            p.addComponent(org.omg.IOP.TAG_ALTERNATE_IIOP_ADDRESS.value, new VxSSIOPAddress("127.0.0.2", port, "b", new VxSS()).toCDR());
        p.configure(config(f.orb()));
        DefaultEndpointSelector s = new DefaultEndpointSelector();
        s.initialize(p);
        // The primary address comes first, then the alternates in the order they were added, then
        // null once all are used.
        assertEquals(1, s.selectEndpoint().getPort());
        assertEquals(2, s.selectEndpoint().getPort());
        assertEquals(3, s.selectEndpoint().getPort());
        assertNull(s.selectEndpoint());
        // Calling initialize again restarts the sequence at the primary address.
        s.initialize(p);
        assertEquals(1, s.selectEndpoint().getPort());
        String ior = f.serve();
        try
        {
            // A selector that offers no endpoint makes the call fail with TRANSIENT.
            call(f.orb("vxssiop.client.endpointselector", NoEndpoints.class.getName()), ior, "peer", "");
            fail("the configured selector offers no endpoint");
        }
        catch (org.omg.CORBA.TRANSIENT expected)
        {
        }
        try
        {
            // A selector class that cannot be loaded gives INTERNAL, and the message names the
            // class.
            call(f.orb("vxssiop.client.endpointselector", "no.such.Selector"), ior, "peer", "");
            fail("the configured selector cannot be loaded");
        }
        catch (org.omg.CORBA.INTERNAL expected)
        {
            assertTrue(expected.getMessage().contains("no.such.Selector"));
        }
    }

    /**
     * Public and static with an implicit no-argument constructor, so the ORB can create it from
     * the class name given in vxssiop.client.endpointselector.
     */
    public static class NoEndpoints extends DefaultEndpointSelector
    {
        public PBXIOPAddress selectEndpoint()
        {
            return null;
        }
    }

    /**
     * Polls every millisecond until the thread is waiting to enter a monitor. It spins without end
     * if the thread never blocks that way, and it does not return for threads waiting in wait() or
     * on a java.util.concurrent lock.
     */
    static void awaitBlocked(Thread t) throws InterruptedException
    {
        while (t.getState() != Thread.State.BLOCKED)
            Thread.sleep(1);
    }

    @Test
    public void closeDuringWriteOrReadEndsWithoutNullStreams() throws Exception
    {
        VxSSIOPFactories factories = factories(f.orb());
        final ClientVxSSIOPConnection writing = (ClientVxSSIOPConnection)factories.create_connection(null);
        // Marking the connection connected and giving it an in-memory output stream lets write run
        // without a socket.
        writing.connected = true;
        writing.out_stream = new ByteArrayOutputStream();
        final Throwable[] failure = new Throwable[1];
        Thread writer = new Thread(() -> {
            try
            {
                writing.write(false, true, new byte[1], 0, 1, 0);
            }
            catch (Throwable e)
            {
                failure[0] = e;
            }
        });
        // the writer has passed the availability check and waits for the lock while close runs
        synchronized (writing.pendingWriteLock)
        {
            writer.start();
            awaitBlocked(writer);
            // close runs on the thread that already holds pendingWriteLock, so if close
            // synchronizes on that lock as well, reentrancy lets it through while the writer stays
            // blocked.
            writing.close();
        }
        writer.join();
        // No recorded failure means write returned normally after close completed, rather than
        // throwing.
        assertNull(failure[0]);

        final ClientVxSSIOPConnection reading = (ClientVxSSIOPConnection)factories.create_connection(null);
        reading.connected = true;
        final Thread closer = new Thread(reading::close);
        // the first chunk arrives while close waits for the read; the next read meets the closed stream
        reading.in_stream = new InputStream()
        {
            public int read()
            {
                return -1;
            }

            public int read(byte[] b, int off, int len)
            {
                // The second call comes after close has been started, so it reports end of stream.
                if (closer.isAlive())
                    return -1;
                // The first call starts close and waits until close is blocked, presumably behind
                // the read in progress, before handing over one byte.
                closer.start();
                try
                {
                    awaitBlocked(closer);
                }
                catch (InterruptedException e)
                {
                }
                return 1;
            }
        };
        try
        {
            // The read needs at least two bytes but gets one byte and then end of stream, so it
            // must end in COMM_FAILURE.
            reading.read(new BufferHolder(new byte[2]), 0, 2, 2, 0);
            fail();
        }
        catch (COMM_FAILURE expected)
        {
        }
        // Joining makes sure the close that was waiting on the read also finished.
        closer.join();
    }

    @Test
    public void retriesEndInTransient() throws Exception
    {
        final ServerSocket fake = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        final AtomicInteger attempts = new AtomicInteger();
        // Accepts and immediately closes every connection, counting each attempt. The loop ends
        // when closing the server socket makes accept throw.
        Thread t = new Thread(() -> {
            try
            {
                while (true)
                {
                    java.net.Socket s = fake.accept();
                    attempts.incrementAndGet();
                    s.close();
                }
            }
            catch (java.io.IOException e)
            {
            }
        });
        t.start();
        try
        {
            call(f.orb("jacorb.retries", "2"), "corbaloc:vxssiop:127.0.0.1:" + fake.getLocalPort() + ":svc/Who", "peer", "");
            fail();
        }
        catch (org.omg.CORBA.TRANSIENT expected)
        {
            // jacorb.retries 2 means one first attempt plus two retries, so three connections
            // reach the server before TRANSIENT.
            assertEquals(3, attempts.get());
        }
        finally
        {
            fake.close();
        }
    }
}
