/*
 * Turns an IdentityPolicyValue into VxSS_Info settings when the policy is built: broker host and
 * port, domain and user, and service type. With no VxSS_Info given, a new one is made, and its
 * set_globals is called after those fields are filled. copy passes the same VxSS_Info on, so every
 * copy shares and rewrites it and does not call set_globals again.
 */
package com.valberio.vxssiop2;

import org.omg.VxSSIOP.IdentityPolicyValue;
import org.omg.VxSSIOP.VxSSSecService_t;

import vrts.vss.sdk.at.comm.struct.AtBrokerInfo;
import vrts.vss.sdk.at.comm.struct.AtDomainInfo;
import vrts.vss.sdk.at.comm.struct.AtUserInfo;

public class IdentityPolicyImpl
    extends org.omg.CORBA.LocalObject
	implements org.omg.VxSSIOP.IdentityPolicy
{
	org.omg.VxSSIOP.IdentityPolicyValue value;
	VxSS_Info vxss = null;
	boolean global_vxss = false;

	public IdentityPolicyImpl(IdentityPolicyValue v, VxSS_Info orig_vxss)
	{
		value = v;
	    // setup vxss_info

	    vxss = orig_vxss;
	    if (vxss == null) {
			vxss = new VxSS_Info();
			global_vxss = true;
	    }
	    // broker info
	    try {
		// A null or empty host, or port 0, clears broker_info. An exception thrown in this block
		// is caught and dropped, leaving broker_info as it was.
		if ((v.broker_host == null) || (v.broker_port == 0)) {
		    vxss.broker_info = null;
		} else {
		    if (v.broker_host.equalsIgnoreCase("")) {
			vxss.broker_info = null;
		    } else {
			vxss.broker_info = new AtBrokerInfo(v.broker_host, v.broker_port);
		    }
		}
	    } catch (Exception e) {
	    }
	    // user info
	    try {
		if (v.domain_name != null) {
		    if (v.domain_name.equalsIgnoreCase("")) {
			// Empty domain and user names are written back as null into the caller's
			// IdentityPolicyValue, so value() later returns them as null too.
			v.domain_name=null;
		    }
		}
		AtDomainInfo dinfo = new AtDomainInfo(v.domain_name,v.domain_type);
		if (v.user_name != null) {
		    if (v.user_name.equalsIgnoreCase("")) {
			v.user_name=null;
		    }
		}
		vxss.user_info = new AtUserInfo(dinfo, v.user_name, null);
	    } catch (Exception e) {
	    }
			
	    // service type
	    switch (v.service_type.value()) {
	    case VxSSSecService_t._VERIFY_ENCRYPT: vxss.service_type = VxSSSecService_t._VERIFY_ENCRYPT; break;
	    case VxSSSecService_t._VERIFY_NONE: vxss.service_type = VxSSSecService_t._VERIFY_NONE; break;
	    case VxSSSecService_t._ENCRYPT_NONE: vxss.service_type = VxSSSecService_t._ENCRYPT_NONE; break;
	    case VxSSSecService_t._DH: vxss.service_type = VxSSSecService_t._DH; break;
	    }
	        
	    if (global_vxss) vxss.set_globals();	
	}

	public org.omg.VxSSIOP.IdentityPolicyValue value()
	{
		return value;
	}

	public int policy_type()
	{
		return 1329809673;
	}

	public org.omg.CORBA.Policy copy()
	{
		return new IdentityPolicyImpl(value,vxss);
	}

	public void destroy()
	{

	}
}
