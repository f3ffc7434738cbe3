package org.omg.VxSSIOP;

/**
 * The VxSS tagged component: the security options a target supports and requires, and the
 * exchange service id of its secure endpoint.
 */
final public class VxSS
    implements org.omg.CORBA.portable.IDLEntity
{
  private static final long serialVersionUID = 1L;

  public short target_supports;

  public short target_requires;

  public String serviceID = "";

  public VxSS()
  {
  } // ctor

  public VxSS(short _target_supports, short _target_requires, String _serviceID)
  {
    target_supports = _target_supports;
    target_requires = _target_requires;
    serviceID = _serviceID;
  } // ctor

} // class VxSS
