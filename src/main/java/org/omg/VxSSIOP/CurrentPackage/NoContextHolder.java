/*
 * Carrier for a NoContext in out and inout parameters, forwarding stream I/O and its TypeCode to
 * NoContextHelper.
 */
package org.omg.VxSSIOP.CurrentPackage;

public final class NoContextHolder implements org.omg.CORBA.portable.Streamable
{
  /**
   * The helper's write ignores this value and emits only the ID, so even a null holder marshals.
   */
  public NoContext value = null;

  public NoContextHolder ()
  {
  }

  public NoContextHolder (NoContext initialValue)
  {
    value = initialValue;
  }

  public void _read (org.omg.CORBA.portable.InputStream i)
  {
    value = NoContextHelper.read (i);
  }

  public void _write (org.omg.CORBA.portable.OutputStream o)
  {
    NoContextHelper.write (o, value);
  }

  public org.omg.CORBA.TypeCode _type ()
  {
    return NoContextHelper.type ();
  }

}
