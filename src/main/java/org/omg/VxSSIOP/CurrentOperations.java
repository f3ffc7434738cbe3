/*
 * Declares the Current operations: two credential getters that may throw NoContext, and
 * no_context, which returns a boolean.
 */
package org.omg.VxSSIOP;

public interface CurrentOperations
    extends org.omg.CORBA.CurrentOperations
{

  public byte[] get_peer_credential() throws org.omg.VxSSIOP.CurrentPackage.NoContext;

  public byte[] get_originator_credential() throws org.omg.VxSSIOP.CurrentPackage.NoContext;

  public boolean no_context();
} // interface CurrentOperations
