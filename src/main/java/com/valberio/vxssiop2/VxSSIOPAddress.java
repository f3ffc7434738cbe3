/*
 * Extends a PBXIOP address with an optional VxSS component that carries a service id and target
 * supports and requires values. read decodes host, unsigned port, service id and component from a
 * stream. toCDR encodes the same four fields in the same order inside a CDR encapsulation, so the
 * two must change together. equals, hashCode and toString add the component to what the parent
 * class gives, and the logger is set only by configure.
 */
package com.valberio.vxssiop2;

import com.valberio.pbxiop2.PBXIOPAddress;

import org.jacorb.config.Configurable;
import org.jacorb.config.Configuration;
import org.jacorb.config.ConfigurationException;
import org.jacorb.orb.CDROutputStream;
import org.omg.CORBA.portable.InputStream;
import org.omg.VxSSIOP.VxSS;
import org.omg.VxSSIOP.VxSSHelper;
import org.slf4j.Logger;

public class VxSSIOPAddress 
    extends PBXIOPAddress 
    implements Configurable 
{
    private VxSS         vxss_component = null;
    private Configuration configuration;
    private Logger        logger;

    public VxSSIOPAddress(String host, int port, String serviceid, VxSS vxss_comp)
    {
        super(host,port,serviceid);

        vxss_component = vxss_comp;
    }

    /**
     * Copies an existing PBXIOP address, taking its IP when one is set and its hostname otherwise,
     * and attaches the given component.
     */
    public VxSSIOPAddress(PBXIOPAddress wrapper_addr, VxSS vxss_comp) {

        super((wrapper_addr.getIPIfSet() != null ? wrapper_addr.getIP() :
               wrapper_addr.getHostname()), wrapper_addr.getPort(),
               wrapper_addr.getServiceid());

        vxss_component = vxss_comp;

    }

    public void configure(Configuration config) throws ConfigurationException {
                                                                                         
        super.configure(config);
        this.configuration = config;
                                                                                         
        logger = configuration.getLogger("org.jacorb.vxssiop.address");
    }


    public static PBXIOPAddress read(InputStream in) {
                                                                                
        // reader must confirm following is actually a PBX address
        // or there could be trouble!
                                                                                
        String host = in.read_string();
        // read_ushort yields a Java short, so ports above 32767 come back negative. Masking with
        // 0xFFFF restores the unsigned value; for example, -1 becomes 65535.
        int port = in.read_ushort() & 0xFFFF;
        String serviceid  = in.read_string();
                                                                                
        VxSS v = VxSSHelper.read(in);
                                                                               
            return new VxSSIOPAddress(host,port,serviceid,v);
    }

    public VxSS getVxSSComponent()
    {
        return vxss_component;
    }

    /**
     * Two addresses are equal when the parent finds them equal and their components match on
     * serviceID, target_supports and target_requires. An object of another class, including a
     * plain PBXIOPAddress, is never equal.
     */
    public boolean equals(Object o)
    {
        if (o instanceof VxSSIOPAddress)
        {
            if (super.equals(o))
            {
                VxSSIOPAddress addr = (VxSSIOPAddress)o;
                VxSS vxssA = addr.getVxSSComponent();
                // Without a component, an address equals only another one without.
                if (vxss_component == null || vxssA == null)
                    return vxss_component == vxssA;
                return vxss_component.serviceID.equals(vxssA.serviceID)
                    && vxss_component.target_supports == vxssA.target_supports
                    && vxss_component.target_requires == vxssA.target_requires;
            }
            return false;
        }
        return false;
    }

    public int hashCode()
    {
        // A null component adds 0, so an address without one hashes like its parent.
        return super.hashCode() + (vxss_component == null ? 0 : vxss_component.hashCode());
    }

    public String toString()
    {
        if (vxss_component == null)
        {
            return super.toString();
        }
        // The IP is used if one is set. An IP containing a colon is taken as IPv6 and bracketed,
        // so "::1" on port 2000 with service id "svc" gives "[::1]:2000:svc".
        String ip = super.getIPIfSet();
        if (ip != null)
        {
            if (ip.indexOf(':') != -1)
                return "[" + ip + "]:" + super.getPort() + ":" + vxss_component.serviceID;
            else
                return ip + ":" + super.getPort() + ":" + vxss_component.serviceID;
        }
        else
            return super.getHostname() + ":" + super.getPort() + ":" + vxss_component.serviceID;
    }
    
    //--------------------------------------------------------------------------
    // Return a CDR encoded byte array (contains a CDR encapsulation)
    //--------------------------------------------------------------------------
    public byte[] toCDR()
    {
        CDROutputStream cdr_out = new CDROutputStream();
                                                                                
        cdr_out.beginEncapsulatedArray();
        cdr_out.write_string(getRawIPorHost(false));
        // The cast keeps the low 16 bits, so port 65535 is written as short -1, and read turns it
        // back into 65535.
        cdr_out.write_ushort((short)getPort());
        cdr_out.write_string(getServiceid());
        VxSSHelper.write(cdr_out, vxss_component);
        return cdr_out.getBufferCopy();
    }

}
