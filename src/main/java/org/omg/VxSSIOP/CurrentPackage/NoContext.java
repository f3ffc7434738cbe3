/*
 * CORBA user exception with no data members; the no-argument form takes its message from the
 * helper's repository ID.
 */
package org.omg.VxSSIOP.CurrentPackage;

public final class NoContext extends org.omg.CORBA.UserException
{

  public NoContext ()
  {
    super(NoContextHelper.id());
  } // ctor


  public NoContext (String $reason)
  {
    super($reason);
  } // ctor

  private static final long serialVersionUID = 1;
} // class NoContext
