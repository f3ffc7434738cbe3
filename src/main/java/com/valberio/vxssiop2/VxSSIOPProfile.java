/*
 * Extends the PBX profile with VxSS security data. Addresses read back from the profile carry the
 * VxSS component stored at tag 1329809664, alternate addresses decode as VxSSIOPAddress, and a
 * vxssiop corbaloc string gets a VxSS component built from the configuration. configure must run
 * first, because the option lookups depend on the support flag it sets and on the inherited
 * configuration.
 */
package com.valberio.vxssiop2;

import com.valberio.pbxiop2.PBXIOPAddress;
import com.valberio.pbxiop2.PBXIOPProfile;

import java.util.List;

import org.jacorb.config.Configurable;
import org.jacorb.config.Configuration;
import org.jacorb.config.ConfigurationException;
import org.jacorb.orb.CDROutputStream;
import org.jacorb.orb.TaggedComponentList;
import org.omg.IOP.TaggedComponent;
import org.omg.VxSSIOP.VxSS;
import org.omg.VxSSIOP.VxSSHelper;
import org.slf4j.Logger;

public class VxSSIOPProfile extends PBXIOPProfile
   implements Configurable
{
   private Logger logger = null;
   private boolean vxssSupported = false;

   public VxSSIOPProfile(String str)
   {
      super(str);
   }

   public VxSSIOPProfile(byte[] data)
   {
      super(data);
   }

   public VxSSIOPProfile(PBXIOPAddress address, byte[] objectId)
   {
      super(address, objectId);
   }

   public void configure(Configuration configuration)
   throws ConfigurationException
   {
      // Only the exact value on enables VxSS; when it is off, securityConfig returns 0 for every
      // option.
      vxssSupported =
         configuration.getAttribute("vxssiop.support_vxss",
                                    "off").equals("on");
      super.configure(configuration);
   }

   private int securityConfig(String name, int def)
   {
      if(!vxssSupported)
         return 0;

      int val;
      try
      {
         // Options are hexadecimal, so 1a yields 26; a missing or non-hex value falls back to def.
         val = Integer.parseInt(configuration.getAttribute(name), 16);
      }
      catch (ConfigurationException e)
      {
         val = def;
      }
      catch (NumberFormatException e)
      {
         val = def;
      }
      return val;
   }

   public List getAlternateAddresses()
   {
      return getComponents().getComponents(configuration,
                                           org.omg.IOP.TAG_ALTERNATE_IIOP_ADDRESS.value,
                                           VxSSIOPAddress.class);
   }

   public PBXIOPAddress getAddress()
   {
      VxSS vxss = (VxSS)getComponent(1329809664,
                                     VxSSHelper.class);
      // The base address is wrapped together with the VxSS component stored at tag 1329809664.
      return new VxSSIOPAddress(super.getAddress(), vxss);
   }

   protected TaggedComponentList decode_extensions(String protocol)
   {
      TaggedComponentList extensions = new TaggedComponentList();

      // Only the vxssiop scheme gets a component; any other protocol yields an empty list.
      if (protocol.equals("vxssiop"))
      {
         VxSS vxss = new VxSS();
         vxss.serviceID = super.getAddress().getServiceid();
         // Both options default to 6 when unset or malformed, and both are 0 when VxSS is off.
         vxss.target_supports = (short)securityConfig("vxssiop.corbaloc.supported_options",
                                                      6);
         vxss.target_requires = (short)securityConfig("vxssiop.corbaloc.required_options",
                                                      6);

         CDROutputStream out = new CDROutputStream();
         // The component data is written as a CDR encapsulation, the form that tagged component
         // contents take.
         out.beginEncapsulatedArray();
         VxSSHelper.write(out, vxss);
         extensions.addComponent(new TaggedComponent(1329809664, out.getBufferCopy()));

      }
      return extensions;
   }
}
