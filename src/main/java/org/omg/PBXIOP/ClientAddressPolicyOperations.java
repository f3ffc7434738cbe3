package org.omg.PBXIOP;

/**
 * Adds the value attribute, the bind range, to the standard CORBA policy operations.
 */
public interface ClientAddressPolicyOperations
    extends org.omg.CORBA.PolicyOperations
{

  public org.omg.PBXIOP.ClientBindRange value();
} // interface ClientAddressPolicyOperations
