/*
 * Local CORBA policy interface that carries an IdentityPolicyValue and joins its operations with
 * CORBA Policy.
 */
package org.omg.VxSSIOP;

public interface IdentityPolicy
    extends org.omg.VxSSIOP.IdentityPolicyOperations
  , org.omg.CORBA.Policy
  , org.omg.CORBA.LocalInterface
  , org.omg.CORBA.portable.IDLEntity
{
} // interface IdentityPolicy
