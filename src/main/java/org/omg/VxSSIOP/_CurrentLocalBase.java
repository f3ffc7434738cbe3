package org.omg.VxSSIOP;

/**
 * Abstract local base for Current implementations such as CurrentLocalTie.
 */
public abstract class _CurrentLocalBase
    extends org.omg.CORBA.LocalObject
    implements Current
{
  private static final long serialVersionUID = 1L;
  private String[] _type_ids = {"IDL:org.omg/VxSSIOP/Current:1.0", "IDL:omg.org/CORBA/Current:1.0"};

  public String[] _ids()
  {
    return (String[])_type_ids.clone();
  }
} // class _CurrentLocalBase
