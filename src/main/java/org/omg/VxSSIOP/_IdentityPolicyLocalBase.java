package org.omg.VxSSIOP;

/**
 * Abstract local base for IdentityPolicy implementations such as IdentityPolicyLocalTie.
 */
public abstract class _IdentityPolicyLocalBase
    extends org.omg.CORBA.LocalObject
    implements IdentityPolicy
{
  private static final long serialVersionUID = 1L;
  private String[] _type_ids = {"IDL:org.omg/VxSSIOP/IdentityPolicy:1.0", "IDL:omg.org/CORBA/Policy:1.0"};

  public String[] _ids()
  {
    return (String[])_type_ids.clone();
  }
} // class _IdentityPolicyLocalBase
