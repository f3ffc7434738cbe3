package org.omg.PBXIOP;

/**
 * Helper for the local interface ClientAddressPolicy; only narrowing is offered.
 */
abstract public class ClientAddressPolicyHelper
{
  public static org.omg.PBXIOP.ClientAddressPolicy narrow(org.omg.CORBA.Object obj)
  {
    if (obj == null)
      return null;
    if (obj instanceof org.omg.PBXIOP.ClientAddressPolicy)
      return (org.omg.PBXIOP.ClientAddressPolicy)obj;

    throw new org.omg.CORBA.BAD_PARAM("Narrow failed");
  }

}
