package org.omg.PBXIOP;

/**
 * Local-only CORBA policy that carries a ClientBindRange. It cannot be marshalled.
 */
public interface ClientAddressPolicy
    extends org.omg.PBXIOP.ClientAddressPolicyOperations
  , org.omg.CORBA.Policy
  , org.omg.CORBA.LocalInterface
  , org.omg.CORBA.portable.IDLEntity
{
} // interface ClientAddressPolicy
