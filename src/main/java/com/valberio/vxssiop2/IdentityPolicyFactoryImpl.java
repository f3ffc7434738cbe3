package com.valberio.vxssiop2;

import org.jacorb.orb.ORB;
import org.omg.CORBA.Any;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.Policy;
import org.omg.CORBA.PolicyError;
import org.omg.PortableInterceptor.PolicyFactory;
import org.omg.VxSSIOP.IdentityPolicyValueHelper;

/**
 * Policy factory creating identity policies backed by the VxSS information
 */
public class IdentityPolicyFactoryImpl extends LocalObject
                                       implements PolicyFactory
{
    /**
     * Stays null when the VxSSIOP factories cannot be found, and is then passed as null to every
     * policy.
     */
    VxSS_Info vxss_info = null;

    /**
     * Looks up the VxSS information from the ORB's VxSSIOP factories, if present
     *
     * @param the_orb the ORB
     */
    public IdentityPolicyFactoryImpl(ORB the_orb)
    {
        // Any lookup failure is ignored so creating the factory never fails; factory id 1329809665
        // is queried.
        try
        {
            VxSSIOPFactories vxssf =
                (VxSSIOPFactories)the_orb.
                    getTransportManager().
                    getFactories(1329809665 );
            if( vxssf != null )
            {
                vxss_info = vxssf.get_vxss_info();
            }
        }
        catch(Exception ignore){}
    }

    /**
     * Creates an identity policy from the given value
     *
     * @exception PolicyError if the policy type is not supported
     */
    public Policy create_policy(int type, Any val)
        throws PolicyError
    {
        // Only policy type 1329809673 is handled; any other type raises PolicyError.
        if(type != 1329809673)
        {
            throw new PolicyError();
        }

        return new IdentityPolicyImpl(
                IdentityPolicyValueHelper.extract(val), vxss_info);
    }

}
