package com.valberio.pbxiop2;

import java.util.List;

import org.jacorb.config.Configuration;
import org.jacorb.config.ConfigurationException;
import org.jacorb.orb.CDRInputStream;
import org.jacorb.orb.CDROutputStream;
import org.jacorb.orb.TaggedComponentList;
import org.jacorb.orb.etf.ProfileBase;
import org.omg.ETF.Profile;
import org.omg.GIOP.Version;
import org.omg.GIOP.VersionHelper;

/**
 * Profile of an object reached through a PBX exchange. The profile body holds the GIOP version
 * and the address (host, port, service id), followed by the object key and the components.
 */
public class PBXIOPProfile extends ProfileBase
{
    private PBXIOPAddress primaryAddress = null;

    /**
     * A profile from a corbaloc address such as "pbxiop:1.2@host:1556:svc"; it is decoded in
     * configure.
     */
    public PBXIOPProfile(String corbaloc)
    {
        corbalocStr = corbaloc;
    }

    public PBXIOPProfile(byte[] data)
    {
        initFromProfileData(data);
    }

    public PBXIOPProfile(PBXIOPAddress address, byte[] objectKey)
    {
        version = new Version((byte)1, (byte)2);
        primaryAddress = address;
        this.objectKey = objectKey;
        components = new TaggedComponentList();
    }

    public void configure(Configuration config) throws ConfigurationException
    {
        super.configure(config);
        if (primaryAddress != null)
            primaryAddress.configure(configuration);
        if (corbalocStr != null)
            decode_corbaloc(corbalocStr);
    }

    /**
     * Decodes "protocol:[major.minor@]host:port:serviceid"; the GIOP version defaults to 1.2 so
     * that the components go with the profile when it is marshalled.
     */
    private void decode_corbaloc(String address) throws ConfigurationException
    {
        String errorstr = "Illegal PBXIOP protocol format in object address format: " + address;
        int sep = address.indexOf(':');
        String protocol = address.substring(0, sep).toLowerCase();
        String addr = address.substring(sep + 1);
        int major = 1;
        int minor = 2;
        sep = addr.indexOf('@');
        if (sep >= 0)
        {
            String ver = addr.substring(0, sep);
            addr = addr.substring(sep + 1);
            int dot = ver.indexOf('.');
            try
            {
                major = Integer.parseInt(ver.substring(0, dot));
                minor = Integer.parseInt(ver.substring(dot + 1));
            }
            catch (RuntimeException e)
            {
                throw new IllegalArgumentException(errorstr);
            }
        }
        PBXIOPAddress pbxAddress = new PBXIOPAddress();
        if (!pbxAddress.fromString(addr))
            throw new IllegalArgumentException(errorstr);
        version = new Version((byte)major, (byte)minor);
        primaryAddress = pbxAddress;
        primaryAddress.configure(configuration);
        components = decode_extensions(protocol);
    }

    /**
     * The components a corbaloc profile of this protocol gets; none for pbxiop.
     */
    protected TaggedComponentList decode_extensions(String protocol)
    {
        return new TaggedComponentList();
    }

    public void writeAddressProfile(CDROutputStream stream)
    {
        VersionHelper.write(stream, version);
        primaryAddress.write(stream);
    }

    public void readAddressProfile(CDRInputStream stream)
    {
        version = VersionHelper.read(stream);
        primaryAddress = PBXIOPAddress.read(stream);
    }

    public int tag()
    {
        return 1329809665;
    }

    public PBXIOPAddress getAddress()
    {
        return primaryAddress;
    }

    public List getAlternateAddresses()
    {
        return components.getComponents(configuration,
                                        org.omg.IOP.TAG_ALTERNATE_IIOP_ADDRESS.value,
                                        PBXIOPAddress.class);
    }

    /**
     * Profiles match when their primary and alternate addresses do; JacORB keeps one client
     * connection per matching profile.
     */
    public boolean is_match(Profile prof)
    {
        if (!(prof instanceof PBXIOPProfile))
            return false;
        PBXIOPProfile other = (PBXIOPProfile)prof;
        return primaryAddress.equals(other.primaryAddress)
            && getAlternateAddresses().equals(other.getAlternateAddresses());
    }

    public int hash()
    {
        return hashCode();
    }

    public boolean equals(Object other)
    {
        return other instanceof Profile && is_match((Profile)other);
    }

    public int hashCode()
    {
        return primaryAddress.hashCode();
    }

    public Object clone() throws CloneNotSupportedException
    {
        PBXIOPProfile result = (PBXIOPProfile)super.clone();
        if (components != null)
            result.components = (TaggedComponentList)components.clone();
        return result;
    }

    public String toString()
    {
        return String.valueOf(primaryAddress);
    }
}
