/*
 * Maps each Current operation name to its signature text: both credential getters return
 * Credential_t, and no_context takes no arguments.
 */
package org.omg.VxSSIOP;

import java.util.Hashtable;

public class CurrentIRHelper
{
  public static Hashtable irInfo;

  static {
    irInfo = new Hashtable();
    irInfo.put("get_originator_credential", "org.omg.VxSSIOP.Credential_t()");
    irInfo.put("no_context", "()");
    irInfo.put("get_peer_credential", "org.omg.VxSSIOP.Credential_t()");
  }

}
