/*
 * Exposes one int constant, read as OriginatorCredential.value.
 */
package org.omg.VxSSIOP;

public interface OriginatorCredential
{
  public final static int value = 1329809665;
}
