/*
 * Records the single value attribute together with its IdentityPolicyValue type.
 */
package org.omg.VxSSIOP;

import java.util.Hashtable;

public class IdentityPolicyIRHelper
{
  public static Hashtable irInfo;

  static {
    irInfo = new Hashtable();
    irInfo.put("value", "attribute;org.omg.VxSSIOP.IdentityPolicyValue");
  }

}
