/*
 * Holder for VxSSSecService_t in out and inout parameters, forwarding marshalling and the TypeCode
 * to VxSSSecService_tHelper.
 */
package org.omg.VxSSIOP;

public final class VxSSSecService_tHolder implements org.omg.CORBA.portable.Streamable
{
  /**
   * Null by default; the helper's write calls value() on it, so assign one of the four constants
   * before writing.
   */
  public VxSSSecService_t value = null;

  public VxSSSecService_tHolder()
  {
  }

  public VxSSSecService_tHolder(VxSSSecService_t initialValue)
  {
    value = initialValue;
  }

  public void _read(org.omg.CORBA.portable.InputStream i)
  {
    value = VxSSSecService_tHelper.read(i);
  }

  public void _write(org.omg.CORBA.portable.OutputStream o)
  {
    VxSSSecService_tHelper.write(o,value);
  }

  public org.omg.CORBA.TypeCode _type()
  {
    return VxSSSecService_tHelper.type();
  }

}
