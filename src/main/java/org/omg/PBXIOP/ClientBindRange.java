package org.omg.PBXIOP;

/**
 * Local interface and port range that outbound sockets bind to. if_addr holds the raw address
 * of the interface, or null for any interface.
 */
final public class ClientBindRange
    implements org.omg.CORBA.portable.IDLEntity
{
  private static final long serialVersionUID = 1L;

  public byte[] if_addr;

  public short min_port;

  public short max_port;

  public ClientBindRange()
  {
  } // ctor

  public ClientBindRange(byte[] _if_addr, short _min_port, short _max_port)
  {
    if_addr = _if_addr;
    min_port = _min_port;
    max_port = _max_port;
  } // ctor

} // class ClientBindRange
