/*
 * Implements Current by forwarding each operation to a CurrentOperations delegate, so the
 * behaviour can come from an object that does not extend the local base class. The delegate can be
 * swapped at any time, and any call made while it is null throws NullPointerException.
 */
package org.omg.VxSSIOP;

public class CurrentLocalTie extends org.omg.VxSSIOP._CurrentLocalBase
{
  private static final long serialVersionUID = 1L;
  private CurrentOperations _delegate;

  public CurrentLocalTie(CurrentOperations delegate) {
    _delegate = delegate;
  }

  public CurrentOperations _delegate() {
    return _delegate;
  }

  public void _delegate(CurrentOperations delegate) {
    _delegate = delegate;
  }

  public byte[] get_peer_credential() throws org.omg.VxSSIOP.CurrentPackage.NoContext {
    return _delegate.get_peer_credential();
  }

  public boolean no_context() {
    return _delegate.no_context();
  }

  public byte[] get_originator_credential() throws org.omg.VxSSIOP.CurrentPackage.NoContext {
    return _delegate.get_originator_credential();
  }

} // class CurrentLocalTie
