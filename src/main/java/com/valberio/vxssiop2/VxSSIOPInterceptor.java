/*
 * Server-side interceptor that copies the peer credential of an SSL VxSSIOP connection into the
 * shared current when a request's service contexts arrive. It clears the credential when the
 * request ends by a reply, an exception or another outcome. The current must be a
 * VxSSIOPCurrentImpl, the request info must be a ServerRequestInfoImpl, and the transport must be
 * a VxSSIOPConnection, or the casts fail with ClassCastException.
 */
package com.valberio.vxssiop2;

import org.jacorb.orb.giop.GIOPConnection;
import org.jacorb.orb.portableInterceptor.ServerRequestInfoImpl;
import org.omg.CORBA.LocalObject;
import org.omg.PortableInterceptor.ForwardRequest;
import org.omg.PortableInterceptor.ServerRequestInfo;
import org.omg.PortableInterceptor.ServerRequestInterceptor;
import org.omg.VxSSIOP.Current;

public class VxSSIOPInterceptor extends LocalObject
        implements ServerRequestInterceptor
{
    public static final String DEFAULT_NAME = "VxSSIOPInterceptor";
    private String name = null;

    private VxSSIOPCurrentImpl current = null;

    public VxSSIOPInterceptor(Current current)
    {
        this(current,DEFAULT_NAME);
    }
    public VxSSIOPInterceptor(Current current, String name)
    {
        // A current of any other implementation fails here with ClassCastException.
        this.current = (VxSSIOPCurrentImpl) current;
        this.name    = name;
    }

    public String name()
    {
        return name;
    }

    public void destroy()
    {
    }

    private void set_credential(ServerRequestInfo si)
    {
        // Requests with no GIOP connection leave the current unchanged.
        GIOPConnection conn = ((ServerRequestInfoImpl)si).getConnection();
        if( conn == null )
        {
            return;
        }
        // Retrieve VxSSIOP connection
        VxSSIOPConnection vxss_conn = (VxSSIOPConnection) conn.getTransport();
        // Is SSL active
        if (!vxss_conn.isSSL())
            return;

        // Only SSL connections supply a credential. On plain connections the current keeps
        // whatever value it already held.
        current.set_peer_credential ( vxss_conn.peer_credential() );
    }

    public void receive_request (ServerRequestInfo si)
        throws ForwardRequest
    {}

    public void receive_request_service_contexts (
        ServerRequestInfo si)
        throws ForwardRequest
    {
        // The credential is set at this interception point, which precedes receive_request, so it
        // is present before the request is dispatched.
        set_credential (si);
    }

    public void send_reply (ServerRequestInfo si)
    {
        // The credential is cleared on each completion path so that it does not stay in the
        // current after the request finishes.
        current.remove_peer_credential();
    }

    public void send_exception (
        ServerRequestInfo si)
        throws ForwardRequest
    {
        current.remove_peer_credential();
    }

    public void send_other (ServerRequestInfo si)
        throws ForwardRequest
    {
        current.remove_peer_credential();
    }
}
