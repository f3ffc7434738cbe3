package com.valberio.pbxiop2;

import org.jacorb.config.ConfigurationException;
import org.jacorb.orb.etf.ProtocolAddressBase;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.ETF.Connection;
import org.omg.ETF.Listener;
import org.omg.ETF.Profile;
import org.omg.IOP.TaggedComponentSeqHolder;
import org.omg.IOP.TaggedProfileHolder;

/**
 * Base factory of the PBXIOP transport: its profile tag and pbxiop corbaloc addresses.
 * Connections, listeners and profiles come from the subclass VxSSIOPFactories.
 */
public class PBXIOPFactories extends org.jacorb.orb.etf.FactoriesBase
{
    public int profile_tag()
    {
        return 1329809665;
    }

    /**
     * Decodes a "pbxiop:" address; any other protocol gives null, so that JacORB asks its other
     * factories.
     */
    public Profile decode_corbaloc(String corbaloc)
    {
        String protocol = corbaloc.substring(0, corbaloc.indexOf(':')).toLowerCase();
        if (!protocol.equals("pbxiop"))
        {
            return null;
        }
        PBXIOPProfile profile = new PBXIOPProfile(corbaloc);
        try
        {
            profile.configure(configuration);
        }
        catch (ConfigurationException e)
        {
            throw new INTERNAL("ConfigurationException: " + e);
        }
        return profile;
    }

    public Profile demarshal_profile(TaggedProfileHolder taggedProfile,
                                     TaggedComponentSeqHolder components)
    {
        throw new NO_IMPLEMENT();
    }

    protected Connection create_connection_internal()
    {
        throw new NO_IMPLEMENT();
    }

    protected Listener create_listener_internal()
    {
        throw new NO_IMPLEMENT();
    }

    protected ProtocolAddressBase create_address_internal()
    {
        throw new NO_IMPLEMENT();
    }
}
