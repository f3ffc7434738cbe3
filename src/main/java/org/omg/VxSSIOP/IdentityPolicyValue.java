/*
 * Plain struct of broker address, domain, user credentials and security service type carried by an
 * identity policy, and marshalled by IdentityPolicyValueHelper.
 */
package org.omg.VxSSIOP;

final public class IdentityPolicyValue
    implements org.omg.CORBA.portable.IDLEntity
{
  private static final long serialVersionUID = 1L;

  public String broker_host = "";

  /**
   * Sent on the wire as an unsigned short, so Java shows any port above 32767 as negative; for
   * example, 40000 appears as -25536.
   */
  public short broker_port;

  public String domain_name = "";

  public String domain_type = "";

  public String user_name = "";

  public String user_passwd = "";

  public org.omg.VxSSIOP.VxSSSecService_t service_type;

  public IdentityPolicyValue()
  {
  } // ctor

  public IdentityPolicyValue(String _broker_host, short _broker_port, String _domain_name, String _domain_type, String _user_name, String _user_passwd, org.omg.VxSSIOP.VxSSSecService_t _service_type)
  {
    broker_host = _broker_host;
    broker_port = _broker_port;
    domain_name = _domain_name;
    domain_type = _domain_type;
    user_name = _user_name;
    user_passwd = _user_passwd;
    service_type = _service_type;
  } // ctor

} // class IdentityPolicyValue
