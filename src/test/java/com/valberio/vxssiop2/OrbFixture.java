package com.valberio.vxssiop2;

import com.valberio.PBXExchange;

import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.omg.CORBA.ARG_IN;
import org.omg.CORBA.Any;
import org.omg.CORBA.NVList;
import org.omg.CORBA.ORB;
import org.omg.CORBA.Request;
import org.omg.CORBA.ServerRequest;
import org.omg.CORBA.TCKind;
import org.omg.PortableServer.DynamicImplementation;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;
import org.omg.VxSSIOP.Current;
import org.omg.VxSSIOP.CurrentHelper;
import org.omg.VxSSIOP.CurrentPackage.NoContext;

/**
 * An exchange on a free loopback port, ORBs started with the settings file, a servant that
 * answers with what VxSSIOPCurrent holds, and DII calls to it.
 */
public class OrbFixture
{
    private static final AtomicInteger ids = new AtomicInteger();
    private final List<ORB> orbs = new ArrayList<ORB>();
    PBXExchange exchange;
    int port;
    /** the number in the service ids (pbxN, vxssN) of the last ORB, and of the last server */
    int id;
    int served;

    OrbFixture(String... alternates) throws IOException
    {
        exchange = new PBXExchange(0, alternates);
        port = exchange.getPort();
    }

    /** The settings file with this exchange, new service ids and the given key/value pairs; a null value removes the key. */
    Properties props(String... kv) throws IOException
    {
        Properties p = new Properties();
        try (FileReader r = new FileReader("vxssiop.properties"))
        {
            p.load(r);
        }
        id = ids.incrementAndGet();
        p.setProperty("pbxiop.exchange.port", "" + port);
        p.setProperty("pbxiop.serviceID", "pbx" + id);
        p.setProperty("vxssiop.serviceID", "vxss" + id);
        p.setProperty("jacorb.retries", "0");
        p.setProperty("jacorb.retry_interval", "10");
        p.setProperty("jacorb.log.default.verbosity", "0");
        for (int i = 0; i < kv.length; i += 2)
        {
            if (kv[i + 1] == null)
                p.remove(kv[i]);
            else
                p.setProperty(kv[i], kv[i + 1]);
        }
        return p;
    }

    ORB orb(String... kv) throws IOException
    {
        ORB orb = ORB.init(new String[0], props(kv));
        orbs.add(orb);
        return orb;
    }

    static VxSSIOPFactories factories(ORB orb)
    {
        return (VxSSIOPFactories)((org.jacorb.orb.ORB)orb).getTransportManager().getFactories(1329809665);
    }

    /** Starts a server ORB with the servant, also reachable under the object key "Who"; returns its IOR. */
    String serve(String... kv) throws Exception
    {
        ORB orb = orb(kv);
        served = id;
        POA poa = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
        poa.the_POAManager().activate();
        org.omg.CORBA.Object obj = poa.servant_to_reference(new Who(orb));
        ((org.jacorb.orb.ORB)orb).addObjectKey("Who", obj);
        return orb.object_to_string(obj);
    }

    /** Calls op("arg") on the object; "peer" and "orig" give the servant's credentials, "call" calls "orig" on the IOR arg. */
    static String call(ORB orb, String ior, String op, String arg)
    {
        Request r = orb.string_to_object(ior)._request(op);
        r.add_in_arg().insert_string(arg);
        r.set_return_type(orb.get_primitive_tc(TCKind.tk_string));
        r.invoke();
        if (r.env().exception() != null)
            throw (RuntimeException)r.env().exception();
        return r.return_value().extract_string();
    }

    void close()
    {
        for (ORB orb : orbs)
            orb.shutdown(false);
        exchange.close();
    }

    static class Who extends DynamicImplementation
    {
        private final ORB orb;

        Who(ORB orb)
        {
            this.orb = orb;
        }

        public void invoke(ServerRequest request)
        {
            NVList args = orb.create_list(1);
            Any arg = orb.create_any();
            arg.type(orb.get_primitive_tc(TCKind.tk_string));
            args.add_value("arg", arg, ARG_IN.value);
            request.arguments(args);
            String result;
            try
            {
                Current current = CurrentHelper.narrow(orb.resolve_initial_references("VxSSIOPCurrent"));
                if (request.operation().equals("call"))
                    result = call(orb, arg.extract_string(), "orig", "");
                else if (request.operation().equals("orig"))
                    result = new String(current.get_originator_credential());
                else
                    result = new String(current.get_peer_credential());
            }
            catch (NoContext e)
            {
                result = "NoContext";
            }
            catch (org.omg.CORBA.UserException e)
            {
                throw new org.omg.CORBA.INTERNAL(e.toString());
            }
            Any any = orb.create_any();
            any.insert_string(result);
            request.set_result(any);
        }

        public String[] _all_interfaces(POA poa, byte[] oid)
        {
            return new String[] { "IDL:Test/Who:1.0" };
        }
    }
}
