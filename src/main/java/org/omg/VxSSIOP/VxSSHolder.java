/*
 * Streamable carrier for a VxSS in out and inout parameters; each method forwards to VxSSHelper.
 */
package org.omg.VxSSIOP;

public final class VxSSHolder implements org.omg.CORBA.portable.Streamable
{
  /**
   * Null until assigned or read; _write reads its fields, so it must be set first.
   */
  public VxSS value = null;

  public VxSSHolder()
  {
  }

  public VxSSHolder(VxSS initialValue)
  {
    value = initialValue;
  }

  public void _read(org.omg.CORBA.portable.InputStream i)
  {
    value = VxSSHelper.read(i);
  }

  public void _write(org.omg.CORBA.portable.OutputStream o)
  {
    VxSSHelper.write(o,value);
  }

  public org.omg.CORBA.TypeCode _type()
  {
    return VxSSHelper.type();
  }

}
