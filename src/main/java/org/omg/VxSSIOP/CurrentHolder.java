/*
 * Holds a Current for out and inout parameters; because CurrentHelper cannot marshal local
 * objects, _read and _write always throw MARSHAL.
 */
package org.omg.VxSSIOP;

public final class CurrentHolder
    implements org.omg.CORBA.portable.Streamable
{

  public org.omg.VxSSIOP.Current value;

  public CurrentHolder()
  {
  }

  public CurrentHolder(org.omg.VxSSIOP.Current initial)
  {
    value = initial;
  }

  public org.omg.CORBA.TypeCode _type()
  {
    return CurrentHelper.type();
  }

  public void _read(org.omg.CORBA.portable.InputStream in)
  {
    value = CurrentHelper.read(in);
  }

  public void _write(org.omg.CORBA.portable.OutputStream out)
  {
    CurrentHelper.write(out, value);
  }
}
