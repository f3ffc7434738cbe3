package com.valberio.vxssiop2;

import java.util.Hashtable;

/**
 * Credentials stored per thread, keyed by the Thread object. Hashtable synchronizes each single
 * call.
 */
public class VxSSIOPCurrentImpl
    extends org.omg.CORBA.LocalObject
    implements org.omg.VxSSIOP.Current
{
	/**
	 * Entries stay until removed or cleared. A finished thread that never removed its entry stays
	 * as a key.
	 */
	private Hashtable ts_peer_credentials = null;
	private Hashtable ts_orig_credentials = null;

	public VxSSIOPCurrentImpl()
	{
		super();
		ts_peer_credentials = new Hashtable();
		ts_orig_credentials = new Hashtable();
	}

	//////////////////////////////////////////////////////
	//
	// methods required by org.omg.VxSSIOP.Current
	//
	//////////////////////////////////////////////////////

	public byte[] get_peer_credential()
		throws org.omg.VxSSIOP.CurrentPackage.NoContext
	{
		// Throws NoContext when this thread has no peer credential.
		byte [] v = (byte[])ts_peer_credentials.get(Thread.currentThread());
		if (v == null)
			throw new org.omg.VxSSIOP.CurrentPackage.NoContext();
		else
			return v;
	}

	/**
	 * Sets the peer credential for a particular thread (implicitly,
	 * the current thread!  Otherwise, how would you get the peer
	 * credential from this class?)
	 * <p>
	 * This method is not defined on org.omg.VxSSIOP.Current because
	 * it's not a standards defined method.
	 *
	 * @param b      The peer credential to associate with the current thread
	 */
	public void set_peer_credential(byte[] b)
	{
		// Null removes the entry, since Hashtable cannot hold null values.
		if (b == null)
			remove_peer_credential();
		else
			ts_peer_credentials.put(Thread.currentThread(), b);
	}

	/**
	 * Removes the peer credential associated with a particular thread.
	 * <p>
	 * This method is not defined on org.omg.VxSSIOP.Current because
	 * it's not a standards defined method.
	 */
	public void remove_peer_credential()
	{
		ts_peer_credentials.remove(Thread.currentThread());
	}

	public byte[] get_originator_credential()
		throws org.omg.VxSSIOP.CurrentPackage.NoContext
	{
		// Falls back to the peer credential, so NoContext is thrown only when neither is set.
		byte[] v = (byte[])ts_orig_credentials.get(Thread.currentThread());
		if (v == null)
		{
			v = get_peer_credential();
		}
		return v;
	}

	/**
	 * Sets the originator credential for a particular thread (implicitly,
	 * the current thread!  Otherwise, how would you get the originator
	 * credential from this class?)
	 * <p>
	 * This method is not defined on org.omg.VxSSIOP.Current because
	 * it's not a standards defined method.
	 * 
	 * @param b		The originator credential to associate with the current thread
	 */
	public void set_originator_credential(byte[] b)
	{
		if (b == null)
			remove_originator_credential();
		else
			ts_orig_credentials.put(Thread.currentThread(),b);
	}

	/**
	 * Removes the originator credential associated with a particular thread.
	 * <p>
	 * This method is not defined on org.omg.VxSSIOP.Current because
	 * it's not a standards defined method.
	 */
	public void remove_originator_credential()
	{
		ts_orig_credentials.remove(Thread.currentThread());
	}

	/**
	 * This method takes no arguments.
	 * @return <code>true</code> if there is currently no context
	 * (meaning that no peer credential is available for the current
	 * thread), and <code>false</code> otherwise.
	 */
	public boolean no_context()
	{
		// Checks only the peer credential. A thread with only an originator credential still
		// reports no context.
		return (ts_peer_credentials.get(Thread.currentThread())==null);
	}

	/** cleans up */
	public void close() 
    {
		// Clears the entries of every thread, not just the caller's.
		ts_peer_credentials.clear();
		ts_orig_credentials.clear();
	}

    /**
     * Runs only if the object is garbage collected.
     */
    protected void finalize() 
    {
        close();
    }  
}
