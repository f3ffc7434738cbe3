/*
 * Implements IdentityPolicy by forwarding the value accessor and every Policy operation to a
 * replaceable IdentityPolicyOperations delegate. Results come straight from the delegate, and any
 * call made with a null delegate throws NullPointerException.
 */
package org.omg.VxSSIOP;

public class IdentityPolicyLocalTie extends org.omg.VxSSIOP._IdentityPolicyLocalBase
{
  private static final long serialVersionUID = 1L;
  private IdentityPolicyOperations _delegate;

  public IdentityPolicyLocalTie(IdentityPolicyOperations delegate) {
    _delegate = delegate;
  }

  public IdentityPolicyOperations _delegate() {
    return _delegate;
  }

  public void _delegate(IdentityPolicyOperations delegate) {
    _delegate = delegate;
  }

  public org.omg.VxSSIOP.IdentityPolicyValue value() {
    return _delegate.value();
  }

  public int policy_type() {
    return _delegate.policy_type();
  }

  public org.omg.CORBA.Policy copy() {
    return _delegate.copy();
  }

  public void destroy() {
    _delegate.destroy();
  }

} // class IdentityPolicyLocalTie
