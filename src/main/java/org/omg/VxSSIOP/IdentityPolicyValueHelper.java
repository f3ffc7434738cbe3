/*
 * Marshals IdentityPolicyValue as a CORBA struct. write sends the broker host, port, domain name,
 * domain type, user name, password and service type in that order, and read builds a new value in
 * the same order, which must also match the member list in type. insert and extract carry the same
 * encoding inside an Any, and the TypeCode is built once, on first use.
 */
package org.omg.VxSSIOP;

abstract public class IdentityPolicyValueHelper
{
  private static volatile org.omg.CORBA.TypeCode _type;

  public static void insert (org.omg.CORBA.Any any, org.omg.VxSSIOP.IdentityPolicyValue that)
  {
    any.type (type ());
    write (any.create_output_stream (), that);
  }

  public static org.omg.VxSSIOP.IdentityPolicyValue extract (org.omg.CORBA.Any any)
  {
    org.omg.CORBA.portable.InputStream in = any.create_input_stream ();
    // The stream is closed whether read succeeds or throws, and a failure to close is rethrown as
    // an unchecked exception.
    try {
      return read (in);
    } finally {
      try {
        in.close();
      } catch (java.io.IOException ex) {
        throw new RuntimeException("Unexpected exception " + ex.toString() );
      }
    }
  }

  public static org.omg.CORBA.TypeCode type ()
  {
    if (_type == null) {
      synchronized (org.omg.VxSSIOP.IdentityPolicyValueHelper.class) {
        if (_type == null) {
          // String bound 0 means unbounded. CORBA sends enums by position, so the enum labels must
          // stay in the same order as VxSSSecService_t's values.
          _type = org.omg.CORBA.ORB.init().create_struct_tc(id(), "IdentityPolicyValue", new org.omg.CORBA.StructMember[] { new org.omg.CORBA.StructMember("broker_host", org.omg.CORBA.ORB.init().create_string_tc(0), null), new org.omg.CORBA.StructMember("broker_port", org.omg.CORBA.ORB.init().get_primitive_tc(org.omg.CORBA.TCKind.from_int(4)), null), new org.omg.CORBA.StructMember("domain_name", org.omg.CORBA.ORB.init().create_string_tc(0), null), new org.omg.CORBA.StructMember("domain_type", org.omg.CORBA.ORB.init().create_string_tc(0), null), new org.omg.CORBA.StructMember("user_name", org.omg.CORBA.ORB.init().create_string_tc(0), null), new org.omg.CORBA.StructMember("user_passwd", org.omg.CORBA.ORB.init().create_string_tc(0), null), new org.omg.CORBA.StructMember("service_type", org.omg.CORBA.ORB.init().create_enum_tc(org.omg.VxSSIOP.VxSSSecService_tHelper.id(), "VxSSSecService_t", new String[] { "VERIFY_ENCRYPT", "VERIFY_NONE", "ENCRYPT_NONE", "DH"}), null)});
        }
      }
    }
    return _type;
  }

  public static String id()
  {
    return "IDL:org.omg/VxSSIOP/IdentityPolicyValue:1.0";
  }

  public static org.omg.VxSSIOP.IdentityPolicyValue read (org.omg.CORBA.portable.InputStream istream)
  {
    org.omg.VxSSIOP.IdentityPolicyValue value = new org.omg.VxSSIOP.IdentityPolicyValue();
    value.broker_host = istream.read_string();
    // read_ushort returns a Java short, so a port of 40000 arrives as -25536; the bits are kept,
    // and write sends the value back as 40000.
    value.broker_port = istream.read_ushort();
    value.domain_name = istream.read_string();
    value.domain_type = istream.read_string();
    value.user_name = istream.read_string();
    value.user_passwd = istream.read_string();
    value.service_type = org.omg.VxSSIOP.VxSSSecService_tHelper.read(istream);
    return value;
  }

  public static void write (org.omg.CORBA.portable.OutputStream ostream, org.omg.VxSSIOP.IdentityPolicyValue value)
  {
    ostream.write_string(value.broker_host);
    ostream.write_ushort(value.broker_port);
    ostream.write_string(value.domain_name);
    ostream.write_string(value.domain_type);
    ostream.write_string(value.user_name);
    ostream.write_string(value.user_passwd);
    org.omg.VxSSIOP.VxSSSecService_tHelper.write(ostream, value.service_type);
  }

}
