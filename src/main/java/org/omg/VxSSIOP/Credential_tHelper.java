/*
 * Marshals Credential_t, an IDL alias for an unbounded sequence held as byte[]. write puts the
 * array length as a 32-bit long and then the bytes, and read takes them back in the same order.
 * insert and extract wrap this same format in an Any, and type builds the alias TypeCode once, on
 * first use.
 */
package org.omg.VxSSIOP;

abstract public class Credential_tHelper
{
  private static volatile org.omg.CORBA.TypeCode _type;

  public static void insert (org.omg.CORBA.Any any, byte[] that)
  {
    any.type (type ());
    write (any.create_output_stream (), that);
  }

  public static byte[] extract (org.omg.CORBA.Any any)
  {
    if(any.type().kind() == org.omg.CORBA.TCKind.tk_null)
      throw new org.omg.CORBA.BAD_OPERATION("Can't extract from Any with null type.");
    return read (any.create_input_stream ());
  }

  public static org.omg.CORBA.TypeCode type ()
  {
    // Double-checked locking on the volatile field builds the TypeCode only once across threads.
    if (_type == null) {
      synchronized (org.omg.VxSSIOP.Credential_tHelper.class) {
        if (_type == null) {
          _type = org.omg.CORBA.ORB.init().create_alias_tc(id(), "Credential_t", org.omg.CORBA.ORB.init().create_sequence_tc(0, org.omg.CORBA.ORB.init().get_primitive_tc(org.omg.CORBA.TCKind.from_int(10))));
        }
      }
    }
    return _type;
  }

  public static String id()
  {
    return "IDL:org.omg/VxSSIOP/Credential_t:1.0";
  }

  public static byte[] read (org.omg.CORBA.portable.InputStream istream)
  {
    byte[] value = null;
    int _len0 = istream.read_long();
    try {
        int available = istream.available();
        // Rejects a length larger than the byte count the stream reports. When the stream reports
        // 0 or cannot tell, the length is trusted; for example, length 10 with 4 bytes available
        // throws MARSHAL.
        if (available > 0 && _len0 > available) {
    	    throw new org.omg.CORBA.MARSHAL("Sequence length too large. Only " + available + " available and trying to assign " + _len0);
        }
    } catch (java.io.IOException e) {}
    // A negative length makes this allocation throw NegativeArraySizeException.
    value = new byte[_len0];
    istream.read_octet_array(value, 0, value.length);
    return value;
  }

  public static void write (org.omg.CORBA.portable.OutputStream ostream, byte[] value)
  {
    ostream.write_long((int) (value.length));
    ostream.write_octet_array(value, 0, value.length);
  }

}
