/*
 * Marshals the fieldless NoContext exception, whose on-wire form is only its repository ID string.
 * type builds the exception TypeCode once, insert and extract move a value through an Any, and
 * both paths use read and write.
 */
package org.omg.VxSSIOP.CurrentPackage;

abstract public class NoContextHelper
{
  /**
   * Cached TypeCode; volatile so the double-checked lazy build in type publishes a fully built
   * object to other threads.
   */
  private static volatile org.omg.CORBA.TypeCode _type;
  public static org.omg.CORBA.TypeCode type ()
  {
    if (_type == null)
    {
      synchronized (NoContextHelper.class)
      {
        if (_type == null)
        {
          _type = org.omg.CORBA.ORB.init ().create_exception_tc (NoContextHelper.id (), "NoContext", new org.omg.CORBA.StructMember [0]);
        }
      }
    }
    return _type;
  }

  public static void insert (org.omg.CORBA.Any a, NoContext that)
  {
    a.type (type ());
    write (a.create_output_stream (), that);
  }

  public static NoContext extract (org.omg.CORBA.Any a)
  {
    org.omg.CORBA.portable.InputStream in = a.create_input_stream ();
    try
    {
      return read (in);
    }
    finally
    {
      // An IOException from close is rethrown unchecked, and that replaces any exception read
      // threw.
      try {
        in.close ();
      } catch (java.io.IOException ex) {
        throw new RuntimeException ("Unexpected exception " + ex.toString ());
      }
    }
  }

  public static String id ()
  {
    return "IDL:org.omg/VxSSIOP/Current/NoContext:1.0";
  }

  public static NoContext read (org.omg.CORBA.portable.InputStream istream)
  {
    // read and check the repository ID
    String repositoryId = istream.read_string ();
    // Any other ID means the stream carries a different exception, so unmarshalling fails with
    // MARSHAL.
    if (!repositoryId.equals (id ()))
    {
      throw new org.omg.CORBA.MARSHAL ("wrong id: " + repositoryId);
    }
    // The ID just read becomes the exception's message.
    return new NoContext (repositoryId);
  }

  public static void write (org.omg.CORBA.portable.OutputStream ostream, NoContext value)
  {
    // write the repository ID
    ostream.write_string (id ());
  }

}
