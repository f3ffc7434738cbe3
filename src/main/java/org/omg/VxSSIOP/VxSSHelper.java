/*
 * Marshals the VxSS struct as two unsigned shorts followed by a string, in the order
 * target_supports, target_requires, serviceID. type lazily builds a struct TypeCode listing the
 * same members. insert and extract route an Any through write and read. The TypeCode, read and
 * write must keep one field order, or a peer misreads the stream.
 */
package org.omg.VxSSIOP;

public abstract class VxSSHelper
{
  public VxSSHelper()
  {
  }
  /**
   * Volatile so the double-checked initialisation in type publishes a fully built TypeCode.
   */
  private static volatile org.omg.CORBA.TypeCode _type;
  public static org.omg.CORBA.TypeCode type()
  {
    if (_type == null) {
      synchronized (VxSSHelper.class) {
        if (_type == null) {
          // Both option members are aliases named AssociationOptions that share the Security
          // helper's ID. A string TypeCode with bound 0 is unbounded.
          _type = org.omg.CORBA.ORB.init().create_struct_tc(VxSSHelper.id(), "VxSS", new org.omg.CORBA.StructMember[] {
            new org.omg.CORBA.StructMember(
            "target_supports",
            org.omg.CORBA.ORB.init().create_alias_tc(org.omg.Security.AssociationOptionsHelper.id(), "AssociationOptions", org.omg.CORBA.ORB.init().get_primitive_tc(org.omg.CORBA.TCKind.from_int(4))),
            null),
            new org.omg.CORBA.StructMember(
            "target_requires",
            org.omg.CORBA.ORB.init().create_alias_tc(org.omg.Security.AssociationOptionsHelper.id(), "AssociationOptions", org.omg.CORBA.ORB.init().get_primitive_tc(org.omg.CORBA.TCKind.from_int(4))),
            null),
            new org.omg.CORBA.StructMember(
            "serviceID",
            org.omg.CORBA.ORB.init().create_string_tc(0),
            null)
          });
        }
      }
    }
    return _type;
  }

  public static void insert(org.omg.CORBA.Any any, VxSS s)
  {
    // The Any is tagged with the VxSS TypeCode before its contents are written.
    any.type(type());
    write(any.create_output_stream(), s);
  }

  public static VxSS extract(org.omg.CORBA.Any any)
  {
    org.omg.CORBA.portable.InputStream in = any.create_input_stream();
    try
    {
      return read(in);
    }
    finally
    {
      try {
        // An IOException from close is rethrown unchecked and replaces any exception read threw.
        in.close();
      } catch (java.io.IOException ex) {
        throw new RuntimeException("Unexpected exception " + ex.toString());
      }
    }
  }

  public static String id()
  {
    return "IDL:org.omg/VxSSIOP/VxSS:1.0";
  }

  public static VxSS read(org.omg.CORBA.portable.InputStream istream)
  {
    // Fields are filled in the same order write emits them.
    VxSS value = new VxSS ();
    value.target_supports = istream.read_ushort ();
    value.target_requires = istream.read_ushort ();
    value.serviceID = istream.read_string ();
    return value;
  }

  public static void write(org.omg.CORBA.portable.OutputStream ostream, VxSS value)
  {
    ostream.write_ushort (value.target_supports);
    ostream.write_ushort (value.target_requires);
    ostream.write_string (value.serviceID);
  }

}
