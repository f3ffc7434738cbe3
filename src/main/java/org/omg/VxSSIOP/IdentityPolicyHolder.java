/*
 * Holds an IdentityPolicy for out and inout parameters. _type comes from IdentityPolicyHelper, and
 * _read and _write always throw MARSHAL because that helper cannot marshal local policies.
 */
package org.omg.VxSSIOP;

public final class IdentityPolicyHolder
    implements org.omg.CORBA.portable.Streamable
{

  public org.omg.VxSSIOP.IdentityPolicy value;

  public IdentityPolicyHolder()
  {
  }

  public IdentityPolicyHolder(org.omg.VxSSIOP.IdentityPolicy initial)
  {
    value = initial;
  }

  public org.omg.CORBA.TypeCode _type()
  {
    return IdentityPolicyHelper.type();
  }

  public void _read(org.omg.CORBA.portable.InputStream in)
  {
    value = IdentityPolicyHelper.read(in);
  }

  public void _write(org.omg.CORBA.portable.OutputStream out)
  {
    IdentityPolicyHelper.write(out, value);
  }
}
