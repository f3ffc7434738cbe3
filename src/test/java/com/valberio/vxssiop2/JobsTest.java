/*
 * Tests the plug-in end to end. Each test builds an OrbFixture with its own exchange, starts
 * server ORBs with serve and client ORBs with orb, and then makes DII calls whose string results
 * come from the servant's VxSSIOPCurrent. Settings are passed as key/value pairs on top of the
 * settings file. stop runs after every test and shuts down every ORB the fixture started, plus its
 * exchange.
 */
package com.valberio.vxssiop2;

import static com.valberio.vxssiop2.OrbFixture.call;
import static com.valberio.vxssiop2.OrbFixture.factories;
import static org.junit.Assert.*;

import com.valberio.PBXExchange;
import com.valberio.pbxiop2.PBXIOPAddress;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.List;

import org.jacorb.orb.ParsedIOR;
import org.junit.After;
import org.junit.Test;
import org.omg.CORBA.Any;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.ORB;
import org.omg.CORBA.Policy;
import org.omg.CORBA.PolicyManager;
import org.omg.CORBA.PolicyManagerHelper;
import org.omg.CORBA.SetOverrideType;
import org.omg.IOP.TaggedComponentSeqHolder;
import org.omg.IOP.TaggedProfile;
import org.omg.IOP.TaggedProfileHolder;
import org.omg.PBXIOP.ClientBindRange;
import org.omg.PBXIOP.ClientBindRangeHelper;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitializer;
import org.omg.VxSSIOP.CurrentHelper;
import org.omg.VxSSIOP.CurrentLocalTie;
import org.omg.VxSSIOP.IdentityPolicyLocalTie;
import org.omg.VxSSIOP.IdentityPolicyValue;
import org.omg.VxSSIOP.IdentityPolicyValueHelper;
import org.omg.VxSSIOP.VxSS;
import org.omg.VxSSIOP.VxSSHelper;
import org.omg.VxSSIOP.VxSSSecService_t;

/** One test for each job of the plug-in, through ORBs that load it as JacORB does. */
public class JobsTest
{
    private OrbFixture f;
    /**
     * The local login name. A secure peer credential is expected to contain it followed by '@'.
     */
    private final String user = System.getProperty("user.name");

    @After
    public void stop()
    {
        f.close();
    }

    /**
     * Only creating the policy matters; the result is discarded. The tests that call this then see
     * mechanism:user@domain as the credential.
     */
    static void identity(ORB orb, String user, String domain) throws Exception
    {
        Any any = orb.create_any();
        // Only the domain, the "unixpwd" mechanism and the user name are filled in; the other
        // fields are empty or zero.
        IdentityPolicyValueHelper.insert(any, new IdentityPolicyValue("", (short)0, domain, "unixpwd", user, "", VxSSSecService_t.from_int(0)));
        orb.create_policy(1329809673, any);
    }

    @Test
    public void loadsAndConfigures() throws Exception
    {
        f = new OrbFixture();
        ORB orb = f.orb("vxssiop.vrtsat_home", "/opt/at", "vxssiop.vrtsat_donot_ignore_data_dir", "1");
        assertNotNull(factories(orb).get_vxss_info());
        assertEquals("/opt/at", VxSS_Info.eatProfile.home);
        assertEquals(1, VxSS_Info.eatProfile.doNotIgnoreDataDir);
    }

    @Test
    public void servesWithEndpointProfile() throws Exception
    {
        // The exchange also listens on 127.0.0.2. The asserts below expect that to appear as the
        // single alternate address, while the primary stays on 127.0.0.1.
        f = new OrbFixture("127.0.0.2:0");
        String ior = f.serve("vxssiop.server.supported_options", "7");
        VxSSIOPProfile profile = (VxSSIOPProfile)new ParsedIOR((org.jacorb.orb.ORB)f.orb(), ior).getEffectiveProfile();
        assertEquals(1329809665, profile.tag());
        PBXIOPAddress address = profile.getAddress();
        // The primary address names the exchange port and pbxN, where N is the id the fixture gave
        // this server ORB.
        assertEquals("127.0.0.1:" + f.port + ":pbx" + f.served, address.getHostname() + ":" + address.getPort() + ":" + address.getServiceid());
        // The VxSS component carries vxssN and the supported options value 7 that was passed to
        // serve.
        VxSS vxss = (VxSS)profile.getComponent(1329809664, VxSSHelper.class);
        assertEquals("vxss" + f.served, vxss.serviceID);
        assertEquals(7, vxss.target_supports);
        List alternates = profile.getAlternateAddresses();
        assertEquals(1, alternates.size());
        assertEquals("127.0.0.2", ((PBXIOPAddress)alternates.get(0)).getHostname());
    }

    @Test
    public void secureCallShowsCallerCredential() throws Exception
    {
        f = new OrbFixture();
        String ior = f.serve();
        assertTrue(call(f.orb(), ior, "peer", "").contains(user + "@"));
    }

    @Test
    public void insecureCallHasNoContext() throws Exception
    {
        f = new OrbFixture();
        String ior = f.serve("vxssiop.support_vxss", "off");
        // VxSS is off on both ends. The servant's Current then throws NoContext, which Who returns
        // as that text.
        assertEquals("NoContext", call(f.orb("vxssiop.support_vxss", "off"), ior, "peer", ""));
    }

    @Test(expected = NO_PERMISSION.class)
    public void incompatibleOptionsAreRefused() throws Exception
    {
        f = new OrbFixture();
        String ior = f.serve();
        // The client requires and supports only option 1, which the default server does not meet,
        // so the call fails with NO_PERMISSION.
        call(f.orb("vxssiop.client.required_options", "1", "vxssiop.client.supported_options", "1"), ior, "peer", "");
    }

    @Test
    public void corbalocResolvesAndCalls() throws Exception
    {
        f = new OrbFixture();
        f.serve();
        // The corbaloc URL names the vxss service id and the "Who" key that serve registered with
        // addObjectKey.
        String url = "corbaloc:vxssiop:127.0.0.1:" + f.port + ":vxss" + f.served + "/Who";
        assertTrue(call(f.orb(), url, "peer", "").contains(user + "@"));
    }

    @Test
    public void iorProfilesAreDemarshalledAndOtherTagsRefused() throws Exception
    {
        f = new OrbFixture();
        String ior = f.serve();
        ORB client = f.orb();
        TaggedProfile tp = new ParsedIOR((org.jacorb.orb.ORB)client, ior).getIOR().profiles[0];
        VxSSIOPProfile profile = (VxSSIOPProfile)factories(client).demarshal_profile(new TaggedProfileHolder(tp), new TaggedComponentSeqHolder());
        assertEquals("vxss" + f.served, ((VxSSIOPAddress)profile.getAddress()).getVxSSComponent().serviceID);
        try
        {
            // The same profile bytes under tag 0 must be refused with BAD_PARAM.
            factories(client).demarshal_profile(new TaggedProfileHolder(new TaggedProfile(0, tp.profile_data)), new TaggedComponentSeqHolder());
            fail();
        }
        catch (org.omg.CORBA.BAD_PARAM expected)
        {
        }
    }

    @Test
    public void middleServerPassesOriginatorCredential() throws Exception
    {
        f = new OrbFixture();
        // With a single request thread, the later insecure "orig" call runs on the thread that
        // served the secure one. Seeing NoContext there shows that no credential is left behind on
        // that thread.
        String far = f.serve("vxssiop.server.supported_options", "7", "jacorb.poa.thread_pool_min", "1", "jacorb.poa.thread_pool_max", "1");
        String middle = f.serve();
        ORB client = f.orb();
        identity(client, "alice", "home");
        // The middle server calls "orig" on far, and far reports alice@home, so the originator
        // credential travels through the middle hop.
        assertEquals("unixpwd:alice@home", call(client, middle, "call", far));
        // the far server's one request thread must not keep it for an insecure caller
        assertEquals("NoContext", call(f.orb("vxssiop.support_vxss", "off"), far, "orig", ""));
    }

    @Test
    public void identityPolicySetsTheCredential() throws Exception
    {
        f = new OrbFixture();
        String ior = f.serve();
        ORB client = f.orb();
        identity(client, "bob", "dom");
        assertEquals("unixpwd:bob@dom", call(client, ior, "peer", ""));
    }

    private int routedPort(ORB client, String ior)
    {
        PrintStream out = System.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        // Captures what is printed during one call. The routed client port is read from that
        // output.
        System.setOut(new PrintStream(seen, true));
        try
        {
            call(client, ior, "peer", "");
        }
        finally
        {
            // Restored in finally so that a failing call does not leave stdout redirected for
            // later tests.
            System.setOut(out);
        }
        String line = seen.toString().trim();
        return Integer.parseInt(line.substring(line.indexOf(':') + 1, line.indexOf(' ', line.indexOf(':'))));
    }

    @Test
    public void clientSocketsBindToConfiguredRangeAndPolicy() throws Exception
    {
        f = new OrbFixture();
        // A time-based base lowers the chance of reusing ports from earlier runs. For example,
        // nanoTime ending in 4321 gives base 24321 and the range 24321-24330.
        int base = 20000 + (int)(System.nanoTime() % 10000);
        ORB client = f.orb("pbxiop.client_port_range", base + "-" + (base + 9));
        int port = routedPort(client, f.serve());
        assertTrue(port >= base && port <= base + 9);

        Any any = client.create_any();
        ClientBindRangeHelper.insert(any, new ClientBindRange(InetAddress.getByName("127.0.0.1").getAddress(), (short)(base + 20), (short)(base + 29)));
        PolicyManager pm = PolicyManagerHelper.narrow(client.resolve_initial_references("ORBPolicyManager"));
        pm.set_policy_overrides(new Policy[] { client.create_policy(1329809675, any) }, SetOverrideType.ADD_OVERRIDE);
        // A new server forces a new connection, so the routed port reflects the policy rather than
        // the connection that is already open.
        port = routedPort(client, f.serve());
        assertTrue(port >= base + 20 && port <= base + 29);

        int high = base + 20000;
        // With base in 20000-29999, high lies in 40000-49999, above 32767. This checks a range
        // that does not fit a signed short.
        port = routedPort(f.orb("pbxiop.client_port_range", high + "-" + (high + 9)), f.serve());
        assertTrue(port >= high && port <= high + 9);
    }

    @Test
    public void alternateEndpointIsTriedWhenThePrimaryFails() throws Exception
    {
        f = new OrbFixture("127.0.0.2:0");
        String ior = f.serve();
        ORB client = f.orb();
        VxSSIOPProfile served = (VxSSIOPProfile)new ParsedIOR((org.jacorb.orb.ORB)client, ior).getEffectiveProfile();
        PBXIOPAddress primary = served.getAddress();
        VxSSIOPProfile profile = new VxSSIOPProfile(new PBXIOPAddress("127.0.0.3", primary.getPort(), primary.getServiceid()), served.get_object_key());
        for (org.omg.IOP.TaggedComponent c : served.getComponents().asArray())
            profile.addComponent(c.tag, c.component_data);
        org.omg.IOP.IOR moved = new org.omg.IOP.IOR("IDL:Test/Who:1.0", new TaggedProfile[] { profile.asTaggedProfile() });
        String movedIor = client.object_to_string(((org.jacorb.orb.ORB)client)._getObject(moved));
        // Succeeds only by falling back to the alternate address that was copied with the
        // components.
        assertTrue(call(client, movedIor, "peer", "").contains(user + "@"));

        f.exchange.close();
        try
        {
            // A new ORB holds no open connection from the earlier call. With the exchange closed,
            // every endpoint fails and the selector runs out, giving TRANSIENT.
            call(f.orb(), movedIor, "peer", "");
            fail();
        }
        catch (org.omg.CORBA.TRANSIENT expected)
        {
        }
    }

    @Test
    public void serverReconnectsAfterExchangeLoss() throws Exception
    {
        f = new OrbFixture();
        String ior = f.serve("vxssiop.server.supported_options", "7");
        ORB client = f.orb();
        call(client, ior, "peer", "");
        f.exchange.close();
        // A new exchange starts on the same port. The server ORB has to re-register by itself, so
        // calls are retried every 200 ms for up to 15 seconds.
        f.exchange = new PBXExchange(f.port);
        long deadline = System.currentTimeMillis() + 15000;
        while (true)
        {
            try
            {
                assertTrue(call(client, ior, "peer", "").contains(user + "@"));
                // Insecure calls must also work again after the reconnect, not only secure ones.
                assertEquals("NoContext", call(f.orb("vxssiop.support_vxss", "off"), ior, "peer", ""));
                break;
            }
            catch (org.omg.CORBA.SystemException e)
            {
                if (System.currentTimeMillis() > deadline)
                    throw e;
                Thread.sleep(200);
            }
        }
    }

    static String sessionId(ClientVxSSIOPConnection conn, String host, int port) throws Exception
    {
        Method m = ClientVxSSIOPConnection.class.getDeclaredMethod("create_session_id", String.class, VxSSIOPAddress.class);
        m.setAccessible(true);
        // Reaches the private create_session_id by reflection, passing null as its first argument.
        return (String)m.invoke(conn, null, new VxSSIOPAddress(host, port, "svc", null));
    }

    @Test
    public void sessionIdFollowsTheConfiguredFormat() throws Exception
    {
        f = new OrbFixture();
        ORB orb = f.orb("vxssiop.session_id_port_only", "on");
        ClientVxSSIOPConnection conn = (ClientVxSSIOPConnection)factories(orb).create_connection(null);
        // With session_id_port_only on, the id is just host:port, without the "svc" service id.
        assertEquals("127.0.0.1:1556", sessionId(conn, "127.0.0.1", 1556));
    }

    /**
     * Sets up VxSSIOPCurrent and the server interceptor from outside the plug-in. The reference
     * registered in pre_init is what post_init resolves, so the order of the two steps matters.
     */
    public static class CallerInitializer extends LocalObject implements ORBInitializer
    {
        public void pre_init(ORBInitInfo info)
        {
            try
            {
                info.register_initial_reference("VxSSIOPCurrent", new VxSSIOPCurrentImpl());
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        }

        public void post_init(ORBInitInfo info)
        {
            try
            {
                info.add_server_request_interceptor(new VxSSIOPInterceptor(CurrentHelper.narrow(info.resolve_initial_references("VxSSIOPCurrent"))));
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        }
    }

    @Test
    public void callersInterceptorAndLocalTiesWork() throws Exception
    {
        f = new OrbFixture();
        // A null value removes the plug-in's initializer key, leaving CallerInitializer to set up
        // the server side.
        String ior = f.serve("org.omg.PortableInterceptor.ORBInitializerClass.vxssiop", null,
                             "org.omg.PortableInterceptor.ORBInitializerClass.caller", CallerInitializer.class.getName());
        assertTrue(call(f.orb(), ior, "peer", "").contains(user + "@"));

        CurrentLocalTie current = new CurrentLocalTie(new VxSSIOPCurrentImpl());
        // A Current that has not seen any request has no context.
        assertTrue(current.no_context());
        IdentityPolicyValue value = new IdentityPolicyValue("", (short)0, "dom", "unixpwd", "carol", "", VxSSSecService_t.from_int(1));
        IdentityPolicyLocalTie policy = new IdentityPolicyLocalTie(new IdentityPolicyImpl(value, new VxSS_Info()));
        assertEquals(1329809673, policy.policy_type());
        // The policy tie passes its type and value straight through from IdentityPolicyImpl.
        assertEquals("carol", policy.value().user_name);
    }
}
