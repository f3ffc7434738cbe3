/*
 * Client request interceptor that adds the current thread's originator credential to each outgoing
 * request and poll as a service context with the OriginatorCredential id. The credential comes
 * from VxSSIOPCurrentImpl, which falls back to the thread's peer credential. It is wrapped in an
 * Any and encoded with the codec given to the constructor.
 */
package com.valberio.vxssiop2;

import org.omg.CORBA.Any;

public class VxSSIOPClientInterceptor
	extends org.omg.CORBA.LocalObject
	implements org.omg.PortableInterceptor.ClientRequestInterceptor
{
	private String name = "VxSSIOPClientInterceptor";
	private VxSSIOPCurrentImpl current = null;
	private org.omg.IOP.Codec codec = null;
	private org.jacorb.orb.ORB orb = null;

	public VxSSIOPClientInterceptor(org.omg.VxSSIOP.Current myCurrent, org.jacorb.orb.ORB myOrb, org.omg.IOP.Codec iop_codec)
	{
		// The Current passed in must be a VxSSIOPCurrentImpl, or this cast fails.
		current = (VxSSIOPCurrentImpl)myCurrent;
		orb = myOrb;
		codec = iop_codec;
	}

	public String name()
	{
		return name;
	}

	public void destroy()
	{
	}

	/**
	 * When the thread has neither credential, or encoding fails, the exception is caught and the
	 * request goes out without this context. Passing false to add_request_service_context makes it
	 * raise BAD_INV_ORDER if a context with this id is already present.
	 */
	private void insert_orig_credential(org.omg.PortableInterceptor.ClientRequestInfo ri)
	{
		try
		{
			byte[] orig_credential = current.get_originator_credential();
			Any any = orb.create_any();
			org.omg.VxSSIOP.Credential_tHelper.insert(any, orig_credential);
			org.omg.IOP.ServiceContext sc;
			sc = new org.omg.IOP.ServiceContext(org.omg.VxSSIOP.OriginatorCredential.value, codec.encode(any));
			ri.add_request_service_context(sc, false);
		}
		catch (org.omg.IOP.CodecPackage.InvalidTypeForEncoding e)
		{
		}
		catch (org.omg.VxSSIOP.CurrentPackage.NoContext e)
		{
		}
	}

	public void send_request(org.omg.PortableInterceptor.ClientRequestInfo ri)
		throws org.omg.PortableInterceptor.ForwardRequest
	{
		insert_orig_credential(ri);
	}

	public void send_poll(org.omg.PortableInterceptor.ClientRequestInfo ri)
	{
		insert_orig_credential(ri);
	}

	public void receive_reply(org.omg.PortableInterceptor.ClientRequestInfo ri)
	{
	}

	public void receive_exception(org.omg.PortableInterceptor.ClientRequestInfo ri)
		throws org.omg.PortableInterceptor.ForwardRequest
	{
	}

	public void receive_other(org.omg.PortableInterceptor.ClientRequestInfo ri)
		throws org.omg.PortableInterceptor.ForwardRequest
	{
	}
}
