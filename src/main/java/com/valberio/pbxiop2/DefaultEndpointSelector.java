/*
 * Builds an ordered list of endpoints from a profile and hands them out one at a time. initialize
 * must be called before selectEndpoint, and each call to initialize starts the sequence again from
 * the primary address.
 */
package com.valberio.pbxiop2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Offers the profile's primary address, then each alternate address, then null.
 */
public class DefaultEndpointSelector implements EndpointSelector
{
    private Iterator endpoints = null;

    public void initialize(PBXIOPProfile profile)
    {
        List list = new ArrayList();
        list.add(profile.getAddress());
        list.addAll(profile.getAlternateAddresses());
        endpoints = list.iterator();
    }

    public PBXIOPAddress selectEndpoint()
    {
        // Before initialize has run, endpoints is still null and this line throws
        // NullPointerException.
        return endpoints.hasNext() ? (PBXIOPAddress)endpoints.next() : null;
    }
}
