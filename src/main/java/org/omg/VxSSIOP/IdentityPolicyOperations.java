/*
 * Adds an accessor for the identity settings to CORBA's policy operations.
 */
package org.omg.VxSSIOP;

public interface IdentityPolicyOperations
    extends org.omg.CORBA.PolicyOperations
{

  public IdentityPolicyValue value();
} // interface IdentityPolicyOperations
