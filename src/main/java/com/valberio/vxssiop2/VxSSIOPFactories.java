/*
 * Builds the VxSSIOP transport objects for the ORB. configure reads the vxssiop.* attributes,
 * forces the two flag strings to 0 or 1, logs the values, and wraps one AtProfile in a VxSS_Info
 * that each listener and client connection made later receives. configure must therefore run
 * before create_listener or create_connection, which pass vxss_info (null until then) and reuse
 * the inherited configuration. demarshal_profile and decode_corbaloc build VxSSIOPProfile objects
 * from IOR octets or corbaloc strings and configure them, and corbaloc strings for other protocols
 * go to the parent. Configuration or availability failures while creating objects surface as the
 * unchecked CORBA INTERNAL exception.
 */
package com.valberio.vxssiop2;

import com.valberio.PBXUnavailableException;
import com.valberio.pbxiop2.PBXIOPFactories;

import org.jacorb.config.Configuration;
import org.jacorb.config.ConfigurationException;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.INTERNAL;
import org.omg.ETF.Connection;
import org.omg.ETF.Listener;
import org.omg.ETF.Profile;
import org.omg.IOP.TaggedComponentSeqHolder;
import org.omg.IOP.TaggedProfileHolder;
import org.omg.RTCORBA.ProtocolProperties;
import org.slf4j.Logger;

import vrts.vss.sdk.at.comm.struct.AtProfile;

/**
 * This class serves as a factory for generating VxSSIOP connection and 
 * listeners.
 *
 */
public class
VxSSIOPFactories
    extends
        PBXIOPFactories
{
    private VxSS_Info vxss_info;
    private AtProfile atProfile = null;
    protected Logger logger  = null;

    public void configure(Configuration configuration) throws ConfigurationException
    {
        // The parent's setup runs first, before anything here reads the inherited configuration
        // field, as the logger lookup below does.
        super.configure( configuration );

        logger  = this.configuration.getLogger ("org.jacorb.vxssiop.connection");
        String vrtsat_home    = configuration.getAttribute ("vxssiop.vrtsat_home", null); 
        String vrtsat_datadir = configuration.getAttribute ("vxssiop.vrtsat_datadir", null); 
        String vrtsat_catalog = configuration.getAttribute ("vxssiop.vrtsat_catalog", null); 
        String vrtsat_libpath = configuration.getAttribute ("vxssiop.vrtsat_libpath", null); 
        String vrtsat_donot_ignore_data_dir_str = 
            configuration.getAttribute ("vxssiop.vrtsat_donot_ignore_data_dir", null); 
        String vrtsat_donot_suffix_username_str = 
            configuration.getAttribute ("vxssiop.vrtsat_donot_suffix_username", null); 
        // These integer attributes default to 0 when absent and are passed on without any range
        // check, unlike the two string flags below.
        int    vrtsat_use_root_data_dir =
            configuration.getAttributeAsInteger ("vxssiop.vrtsat_use_root_data_dir", 0);
        int    vrtsat_set_handle_read_only =
            configuration.getAttributeAsInteger ("vxssiop.vrtsat_set_handle_read_only", 0);
        String vrtsat_vxsslcmd = configuration.getAttribute ("vxssiop.vrtsat_vxsslcmd", null); 

        // A null or empty string gives 0, and a parsed value other than 0 or 1 also gives 0. For
        // example "1" gives 1, "2" gives 0, and "yes" fails to parse and gives 0.
        int vrtsat_donot_ignore_data_dir = 0;
        if ( null == vrtsat_donot_ignore_data_dir_str  ||
             0   == vrtsat_donot_ignore_data_dir_str.length() )
            vrtsat_donot_ignore_data_dir = 0;
        else
            try
            {
                vrtsat_donot_ignore_data_dir = Integer.parseInt (vrtsat_donot_ignore_data_dir_str);
                if ( vrtsat_donot_ignore_data_dir != 0  &&  vrtsat_donot_ignore_data_dir != 1 )
                    vrtsat_donot_ignore_data_dir = 0;
            }
            catch (NumberFormatException exc)
            {
                vrtsat_donot_ignore_data_dir = 0;
            }

        // The same rule applies as for the flag above: only the exact values 0 and 1 survive, and
        // anything else becomes 0.
        int vrtsat_donot_suffix_username = 0;
        if ( null == vrtsat_donot_suffix_username_str ||
             0   == vrtsat_donot_suffix_username_str.length() )
            vrtsat_donot_suffix_username = 0;
        else
            try
            {
                vrtsat_donot_suffix_username = Integer.parseInt (vrtsat_donot_suffix_username_str);
                if ( vrtsat_donot_suffix_username != 0  &&  vrtsat_donot_suffix_username != 1 )
                    vrtsat_donot_suffix_username = 0;
            }
            catch (NumberFormatException exc)
            {
                vrtsat_donot_suffix_username = 0;
            }

        // Path attributes are logged only when set, while the four integer settings are always
        // logged with their final values.
        if ( logger.isInfoEnabled() )
        {
            if (null != vrtsat_home)
                logger.info (" Using vxssiop.vrtsat_home = " + vrtsat_home); 
            if (null != vrtsat_datadir)
                logger.info (" Using vxssiop.vrtsat_datadir = " + vrtsat_datadir); 
            if (null != vrtsat_catalog)
                logger.info (" Using vxssiop.vrtsat_catalog = " + vrtsat_catalog); 
            if (null != vrtsat_libpath)
                logger.info (" Using vxssiop.vrtsat_libpath = " + vrtsat_libpath); 
            logger.info (" Using vxssiop.vrtsat_donot_ignore_data_dir = " + 
                          vrtsat_donot_ignore_data_dir);
            logger.info (" Using vxssiop.vrtsat_donot_suffix_username = " + 
                          vrtsat_donot_suffix_username);
            logger.info (" Using vxssiop.vrtsat_use_root_data_dir = " + 
                          vrtsat_use_root_data_dir);
            logger.info (" Using vxssiop.vrtsat_set_handle_read_only = " + 
                          vrtsat_set_handle_read_only);
            if ( null != vrtsat_vxsslcmd)
                logger.info (" Using vxssiop.vrtsat_vxsslcmd = " + vrtsat_vxsslcmd);
        }

        // Unset string attributes reach the AtProfile constructor as null. The arguments are
        // positional, so their order must match that constructor.
        atProfile = new AtProfile (vrtsat_home,
                                   vrtsat_datadir,
                                   vrtsat_catalog,
                                   vrtsat_libpath,
                                   vrtsat_donot_ignore_data_dir,
                                   vrtsat_donot_suffix_username,
                                   vrtsat_use_root_data_dir,
                                   vrtsat_set_handle_read_only,
                                   vrtsat_vxsslcmd);

        // A single VxSS_Info is shared by every listener and connection created afterwards.
        // Calling configure again replaces it only for objects created later.
        vxss_info = new VxSS_Info( atProfile );
    }

    /**
     * Listener creation
     *
     * @return listener
     */
    public Listener create_listener(ProtocolProperties protocolProperties, 
                                    int correlationShift, 
                                    short policyOverrides)
    {
        // Initialize the listener
        VxSSIOPListener vxssListener;

        try
        {
            // The constructor can throw PBXUnavailableException. create_listener declares no
            // checked exceptions, so it is rethrown as INTERNAL with the original message.
            vxssListener = new VxSSIOPListener( vxss_info );
            vxssListener.configure( configuration );
        }
        catch (PBXUnavailableException e)
        {
            // Throw an unchecked internal exception if a listener cannot be constructed
            throw new INTERNAL("PBXUnavailableException: " + e.getMessage());
        }

        return vxssListener;
    }

    /**
     * Returns the shared VxSS_Info, which is null until configure has run.
     */
    public VxSS_Info get_vxss_info()
    {
        return vxss_info;
    }

    /**
     * Connection creation
     *
     * @return connection
     */
    public Connection create_connection(ProtocolProperties protocolProperties)
    {
        // Instantiate the connection
        ClientVxSSIOPConnection connection =
            new ClientVxSSIOPConnection( vxss_info );
        // A ConfigurationException becomes INTERNAL, so no unconfigured connection is used.
        try
        {
            // A ConfigurationException here is rethrown as INTERNAL, so the caller never receives
            // a connection that failed configuration.
            connection.configure( configuration );
        }
        catch (ConfigurationException e)
        {
            throw new INTERNAL("ConfigurationException: " + e.getMessage());
        }
        return connection;
    }

    /**
     * Decode a profile from a GIOP profile
     */
    public Profile demarshal_profile(TaggedProfileHolder taggedProfile,
                                     TaggedComponentSeqHolder components)
    {
        // Verify correct tag
        if( taggedProfile.value.tag != 1329809665 )
        {
            // Any other profile tag is rejected before its octets are parsed, and the exception
            // message carries the received tag.
            throw new BAD_PARAM("wrong profile for PBXIOP transport, tag: " + taggedProfile.value.tag);
        }

        // Instantiate a VxSSIOPProfile using the TaggedProfile octets as constructor parameter
        VxSSIOPProfile profile = new VxSSIOPProfile(taggedProfile.value.profile_data);

        // A configuration error becomes INTERNAL. The caller's components holder is then
        // overwritten with the tagged components decoded from the profile data.
        try
        {
            profile.configure ( configuration );
        }
        catch ( ConfigurationException e )
        {
            throw new INTERNAL("ConfigurationException: " + e.getMessage());
        }

        // Extract components from the profile
        components.value = profile.getComponents().asArray();

        // The returned profile is configured, and its tagged components have already been copied
        // into the caller's holder.
        return profile;
    }

    /**
     * Decode a VxSSIOP profile from a corbaloc string with the vxssiop prefix
     */
    public Profile decode_corbaloc(String prefix)
    {
        // Get the prefix string
        String protocol = prefix.substring(0, prefix.indexOf(':')).toLowerCase();
        // The protocol is the text before the first ':', lowercased, so "VXSSIOP:..." also
        // matches. A string with no ':' makes indexOf return -1, and substring then throws
        // StringIndexOutOfBoundsException.
        if (protocol.equals("vxssiop"))
        {
            // Instantiate a VxSSIOPProfile using the corbaloc String as constructor parameter
            VxSSIOPProfile profile = new VxSSIOPProfile(prefix);

            try
            {
                // The corbaloc-built profile is configured the same way as a demarshalled one
                // before it is returned.
                profile.configure (configuration);
            }
            catch( ConfigurationException e )
            {
                throw new INTERNAL("ConfigurationException: " + e.getMessage());
            }

            return profile;
        }
        else
        {
            // Pass the corbaloc string up the inheritance chain
            return super.decode_corbaloc(prefix);
        }
    }

} // VxSSIOPFactories
