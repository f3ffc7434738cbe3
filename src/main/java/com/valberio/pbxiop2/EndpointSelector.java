package com.valberio.pbxiop2;

/**
 * Chooses the endpoints a client connection tries, in turn, for one profile. The class named by
 * vxssiop.client.endpointselector replaces the default.
 */
public interface EndpointSelector
{
    /**
     * Starts a new selection over the endpoints of the profile.
     */
    void initialize(PBXIOPProfile profile);

    /**
     * The next endpoint to try, or null when there are no more.
     */
    PBXIOPAddress selectEndpoint();
}
