/*
 * Wires VxSSIOP into ORB start-up. pre_init registers a VxSSIOPCurrentImpl under "VxSSIOPCurrent".
 * post_init resolves that object and hands it, with the ORB and a CDR encapsulation codec, to a
 * server and a client interceptor, then registers two policy factories. The ORB calls pre_init
 * before post_init, so the current exists when it is resolved.
 */
package com.valberio.vxssiop2;

import com.valberio.pbxiop2.PBXIOPPolicyFactory;

import org.jacorb.orb.ORB;
import org.jacorb.orb.portableInterceptor.ORBInitInfoImpl;
import org.omg.CORBA.LocalObject;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecFactoryPackage.UnknownEncoding;
import org.omg.IOP.Encoding;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName;
import org.omg.PortableInterceptor.ORBInitInfoPackage.InvalidName;
import org.omg.PortableInterceptor.ORBInitializer;
import org.omg.VxSSIOP.Current;
import org.omg.VxSSIOP.CurrentHelper;

public class VxSSIOPInitializer extends LocalObject implements
        ORBInitializer
{
    public VxSSIOPInitializer()
    {

    }

    public void post_init(ORBInitInfo info)
    {
        try {
            ORB orb = ((ORBInitInfoImpl)info).getORB();
        
            Current current = null;
        
            // If the name is not registered, InvalidName is ignored and both interceptors receive
            // a null current.
            try
            {
                current = CurrentHelper.narrow
                (info.resolve_initial_references ("VxSSIOPCurrent"));
            }
            catch (InvalidName iie)
            {
            }
            
            // Selects CDR encapsulation, version 1.0.
            Encoding enc = new Encoding(org.omg.IOP.ENCODING_CDR_ENCAPS.value,(byte)1,(byte)0);

            org.omg.IOP.CodecFactory codecFactory = info.codec_factory();

            // throws UnknownEncoding
            Codec codec =
                    codecFactory.create_codec(enc);

            info.add_server_request_interceptor(new VxSSIOPServerInterceptor(current,orb,codec));
            info.add_client_request_interceptor(new VxSSIOPClientInterceptor(current,orb,codec));
        
            info.register_policy_factory(1329809673,
                    new IdentityPolicyFactoryImpl(orb));
            
            info.register_policy_factory(1329809675, 
                                         new PBXIOPPolicyFactory());
            } catch (DuplicateName
                    dupName) {
                // Either caught exception ends post_init early. Every step after the throwing call
                // is skipped: for example, an UnknownEncoding means no interceptors or policy
                // factories are registered.
                dupName.printStackTrace();
            } catch (UnknownEncoding encErr) {
                encErr.printStackTrace();
            }
    
    }

    public void pre_init(ORBInitInfo info)
    {
        VxSSIOPCurrentImpl currentImpl = new VxSSIOPCurrentImpl();
        try
        {
            // Any exception from registration is ignored. post_init then resolves whatever object
            // is registered under this name, or gets InvalidName.
            info.register_initial_reference("VxSSIOPCurrent",currentImpl);
        }
        catch (Exception e)
        {

        }
    }
}
