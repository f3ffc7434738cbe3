/*
 * Wraps a byte[] credential so it can be passed as a CORBA out or inout value; _read and _write
 * delegate to Credential_tHelper's length-prefixed format.
 */
package org.omg.VxSSIOP;

public final class Credential_tHolder
    implements org.omg.CORBA.portable.Streamable
{

  public byte[] value;

  public Credential_tHolder()
  {
  }

  public Credential_tHolder(byte[] initial)
  {
    value = initial;
  }

  public org.omg.CORBA.TypeCode _type()
  {
    return Credential_tHelper.type();
  }

  public void _read(org.omg.CORBA.portable.InputStream in)
  {
    value = Credential_tHelper.read(in);
  }

  public void _write(org.omg.CORBA.portable.OutputStream out)
  {
    Credential_tHelper.write(out, value);
  }
}
