/*
 * Supports the local Current interface in Any values and in narrowing. type builds its
 * local-interface TypeCode once, insert and extract store it as an object reference, and narrow
 * checks its Java type.
 */
package org.omg.VxSSIOP;

abstract public class CurrentHelper
{
  private static volatile org.omg.CORBA.TypeCode _type;

  public static org.omg.CORBA.TypeCode type ()
  {
    if (_type == null) {
      synchronized (org.omg.VxSSIOP.CurrentHelper.class) {
        if (_type == null) {
          _type = org.omg.CORBA.ORB.init().create_local_interface_tc("IDL:org.omg/VxSSIOP/Current:1.0", "Current");
        }
      }
    }
    return _type;
  }

  public static void insert (org.omg.CORBA.Any any, org.omg.VxSSIOP.Current that)
  {
    any.insert_Object (that);
  }

  public static org.omg.VxSSIOP.Current extract (org.omg.CORBA.Any any)
  {
    return narrow (any.extract_Object ());
  }

  public static String id()
  {
    return "IDL:org.omg/VxSSIOP/Current:1.0";
  }

  /**
   * A local interface cannot be sent over the wire, so read and write always throw MARSHAL.
   */
  public static org.omg.VxSSIOP.Current read (org.omg.CORBA.portable.InputStream istream)
  {
    throw new org.omg.CORBA.MARSHAL();
  }

  public static void write (org.omg.CORBA.portable.OutputStream ostream, org.omg.VxSSIOP.Current value)
  {
    throw new org.omg.CORBA.MARSHAL();
  }

  /**
   * Returns null for null, casts an object that is a Current, and throws BAD_PARAM for any other
   * object; unchecked_narrow applies the same checks.
   */
  public static org.omg.VxSSIOP.Current narrow(org.omg.CORBA.Object obj)
  {
    if (obj == null)
      return null;
    if (obj instanceof org.omg.VxSSIOP.Current)
      return (org.omg.VxSSIOP.Current)obj;

    throw new org.omg.CORBA.BAD_PARAM("Narrow failed");
  }

  public static org.omg.VxSSIOP.Current unchecked_narrow(org.omg.CORBA.Object obj)
  {
    if (obj == null)
      return null;
    if (obj instanceof org.omg.VxSSIOP.Current)
      return (org.omg.VxSSIOP.Current)obj;

    throw new org.omg.CORBA.BAD_PARAM("Narrow failed");
  }

}
