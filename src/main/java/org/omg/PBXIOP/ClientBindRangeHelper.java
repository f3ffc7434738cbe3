/*
 * Moves a ClientBindRange into and out of an Any or a CDR stream. insert sets the Any's type code
 * and then writes; extract reads the Any's stream with read. Both directions therefore depend on
 * read and write keeping one order: the length-prefixed address bytes, then min_port, then
 * max_port.
 */
package org.omg.PBXIOP;

/**
 * Marshals ClientBindRange field by field, in declaration order. A null if_addr goes on the wire
 * as an empty sequence and is read back as null.
 */
abstract public class ClientBindRangeHelper
{
  /**
   * volatile so that the double-checked lazy set-up in type publishes a fully built TypeCode to
   * other threads.
   */
  private static volatile org.omg.CORBA.TypeCode _type;

  public static void insert (org.omg.CORBA.Any any, org.omg.PBXIOP.ClientBindRange that)
  {
    any.type (type ());
    write (any.create_output_stream (), that);
  }

  public static org.omg.PBXIOP.ClientBindRange extract (org.omg.CORBA.Any any)
  {
    return read (any.create_input_stream ());
  }

  public static org.omg.CORBA.TypeCode type ()
  {
    if (_type == null) {
      synchronized (org.omg.PBXIOP.ClientBindRangeHelper.class) {
        if (_type == null) {
          // Built once, under the class lock. The member names and their order follow the fields
          // in the same order that read and write handle them.
          _type = org.omg.CORBA.ORB.init().create_struct_tc(id(), "ClientBindRange", new org.omg.CORBA.StructMember[] { new org.omg.CORBA.StructMember("if_addr", org.omg.CORBA.ORB.init().create_sequence_tc(0, org.omg.CORBA.ORB.init().get_primitive_tc(org.omg.CORBA.TCKind.from_int(10))), null), new org.omg.CORBA.StructMember("min_port", org.omg.CORBA.ORB.init().get_primitive_tc(org.omg.CORBA.TCKind.from_int(2)), null), new org.omg.CORBA.StructMember("max_port", org.omg.CORBA.ORB.init().get_primitive_tc(org.omg.CORBA.TCKind.from_int(2)), null)});
        }
      }
    }
    return _type;
  }

  public static String id()
  {
    return "IDL:org.omg/PBXIOP/ClientBindRange:1.0";
  }

  public static org.omg.PBXIOP.ClientBindRange read (org.omg.CORBA.portable.InputStream istream)
  {
    org.omg.PBXIOP.ClientBindRange value = new org.omg.PBXIOP.ClientBindRange();
    int _len0 = istream.read_long();
    // A zero or negative length leaves if_addr null, so an empty array that is written reads back
    // as null rather than as an empty array.
    if (_len0 > 0) {
      value.if_addr = new byte[_len0];
      istream.read_octet_array(value.if_addr, 0, _len0);
    }
    value.min_port = istream.read_short();
    value.max_port = istream.read_short();
    return value;
  }

  public static void write (org.omg.CORBA.portable.OutputStream ostream, org.omg.PBXIOP.ClientBindRange value)
  {
    byte[] _addr = (value.if_addr == null) ? new byte[0] : value.if_addr;
    ostream.write_long(_addr.length);
    ostream.write_octet_array(_addr, 0, _addr.length);
    // Ports travel as signed shorts. A port above 32767 is carried as a negative value, e.g. 40000
    // is written as -25536, and the reader must mask it back.
    ostream.write_short(value.min_port);
    ostream.write_short(value.max_port);
  }

}
