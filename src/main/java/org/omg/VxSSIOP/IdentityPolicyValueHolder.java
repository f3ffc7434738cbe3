/*
 * Holds an IdentityPolicyValue for out and inout parameters. _read replaces value with a newly
 * read struct and _write sends the current one, both in IdentityPolicyValueHelper's field order.
 */
package org.omg.VxSSIOP;

public final class IdentityPolicyValueHolder
    implements org.omg.CORBA.portable.Streamable
{

  public org.omg.VxSSIOP.IdentityPolicyValue value;

  public IdentityPolicyValueHolder()
  {
  }

  public IdentityPolicyValueHolder(org.omg.VxSSIOP.IdentityPolicyValue initial)
  {
    value = initial;
  }

  public org.omg.CORBA.TypeCode _type()
  {
    return IdentityPolicyValueHelper.type();
  }

  public void _read(org.omg.CORBA.portable.InputStream in)
  {
    value = IdentityPolicyValueHelper.read(in);
  }

  public void _write(org.omg.CORBA.portable.OutputStream out)
  {
    IdentityPolicyValueHelper.write(out, value);
  }
}
