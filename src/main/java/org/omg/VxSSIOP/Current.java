/*
 * Local CORBA Current interface that joins the credential operations with CORBA's Current and
 * local-object markers.
 */
package org.omg.VxSSIOP;

public interface Current
    extends org.omg.VxSSIOP.CurrentOperations
  , org.omg.CORBA.Current
  , org.omg.CORBA.LocalInterface
  , org.omg.CORBA.portable.IDLEntity
{
} // interface Current
