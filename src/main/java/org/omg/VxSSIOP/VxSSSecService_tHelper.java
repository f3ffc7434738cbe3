/*
 * Marshals the VxSSSecService_t enum as its int value, which from_int maps back to one of four
 * constants. type builds the enum TypeCode once, with labels in the same order as those values.
 * insert and extract go through write and read.
 */
package org.omg.VxSSIOP;

public abstract class VxSSSecService_tHelper
{
  public VxSSSecService_tHelper()
  {
  }

  private static volatile org.omg.CORBA.TypeCode _type;
  public static org.omg.CORBA.TypeCode type() {
    if (_type == null) {
      synchronized (VxSSSecService_tHelper.class) {
        if (_type == null) {
          // A label's position in this array is its value on the wire, so it must match the
          // constants 0 to 3.
          _type = org.omg.CORBA.ORB.init().create_enum_tc(VxSSSecService_tHelper.id(), "VxSSSecService_t", new String[]{"VERIFY_ENCRYPT", "VERIFY_NONE", "ENCRYPT_NONE", "DH"});
        }
      }
    }
    return _type;
  }

  public static void insert(org.omg.CORBA.Any any, VxSSSecService_t s)
  {
    any.type(type());
    write(any.create_output_stream(), s);
  }

  public static VxSSSecService_t extract(org.omg.CORBA.Any any)
  {
    org.omg.CORBA.portable.InputStream in = any.create_input_stream();
    try
    {
      return read(in);
    }
    finally
    {
      try {
        in.close();
      } catch (java.io.IOException ex) {
        throw new RuntimeException("Unexpected exception " + ex.toString());
      }
    }
  }

  public static String id()
  {
    return "IDL:org.omg/VxSSIOP/VxSSSecService_t:1.0";
  }

  public static VxSSSecService_t read(org.omg.CORBA.portable.InputStream istream)
  {
    // A value outside 0 to 3, for example 7, makes from_int throw BAD_PARAM.
    return VxSSSecService_t.from_int(istream.read_long());
  }

  public static void write(org.omg.CORBA.portable.OutputStream ostream, VxSSSecService_t s)
  {
    // Sends the constant's int, for example 3 for DH.
    ostream.write_long(s.value());
  }

}
