/*
 * Turns an Any holding a ClientBindRange into a local policy object. The range is extracted once,
 * when the policy is created. After that, the policy only hands back that same object, and its
 * copies share it.
 */
package com.valberio.pbxiop2;

import org.omg.CORBA.Any;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.Policy;
import org.omg.CORBA.PolicyError;
import org.omg.PBXIOP.ClientAddressPolicy;
import org.omg.PBXIOP.ClientBindRange;
import org.omg.PBXIOP.ClientBindRangeHelper;
import org.omg.PortableInterceptor.PolicyFactory;

/**
 * Policy factory creating client address policies (type 1329809675) from a ClientBindRange.
 */
public class PBXIOPPolicyFactory extends LocalObject
                                 implements PolicyFactory
{
    /**
     * @exception PolicyError if the policy type is not supported
     */
    public Policy create_policy(int type, Any val)
        throws PolicyError
    {
        // Any other type is refused before val is read, so a wrong or empty Any is never touched
        // in that case.
        if (type != 1329809675)
        {
            throw new PolicyError();
        }
        // extract reads the struct back through ClientBindRangeHelper.read, so an empty if_addr
        // sequence arrives here as a null field.
        return new ClientAddressPolicyImpl(ClientBindRangeHelper.extract(val));
    }

    private static class ClientAddressPolicyImpl extends LocalObject
                                                 implements ClientAddressPolicy
    {
        private final ClientBindRange value;

        ClientAddressPolicyImpl(ClientBindRange value)
        {
            this.value = value;
        }

        public ClientBindRange value()
        {
            return value;
        }

        public int policy_type()
        {
            return 1329809675;
        }

        public Policy copy()
        {
            // The copy holds the same ClientBindRange reference, so a change to its fields shows
            // through both policies.
            return new ClientAddressPolicyImpl(value);
        }

        /**
         * There is nothing to release; value() still answers after destroy.
         */
        public void destroy()
        {
        }
    }
}
