package org.omg.VxSSIOP;

public final class VxSSSecService_t implements org.omg.CORBA.portable.IDLEntity
{
  /**
   * -1 holds only until the constructor runs. Every shared constant gets a value from 0 to 3.
   */
  private int value = -1;
  public static final int _VERIFY_ENCRYPT = 0;
  public static final VxSSSecService_t VERIFY_ENCRYPT = new VxSSSecService_t(_VERIFY_ENCRYPT);
  public static final int _VERIFY_NONE = 1;
  public static final VxSSSecService_t VERIFY_NONE = new VxSSSecService_t(_VERIFY_NONE);
  public static final int _ENCRYPT_NONE = 2;
  public static final VxSSSecService_t ENCRYPT_NONE = new VxSSSecService_t(_ENCRYPT_NONE);
  public static final int _DH = 3;
  public static final VxSSSecService_t DH = new VxSSSecService_t(_DH);

  public int value ()
  {
    return value;
  }

  /**
   * Maps a wire integer back to the shared constant, so instances can be compared with ==. Any
   * value outside 0 to 3 throws BAD_PARAM.
   */
  public static VxSSSecService_t from_int (int value)
  {
    switch (value) {
      case _VERIFY_ENCRYPT:
        return VERIFY_ENCRYPT;
      case _VERIFY_NONE:
        return VERIFY_NONE;
      case _ENCRYPT_NONE:
        return ENCRYPT_NONE;
      case _DH:
        return DH;
      default:
        throw new org.omg.CORBA.BAD_PARAM ();
    }
  }

  public String toString ()
  {
    switch (value) {
      case _VERIFY_ENCRYPT:
        return "VERIFY_ENCRYPT";
      case _VERIFY_NONE:
        return "VERIFY_NONE";
      case _ENCRYPT_NONE:
        return "ENCRYPT_NONE";
      case _DH:
        return "DH";
      default:
        // Reached only by an instance built through the protected constructor with some other
        // value.
        throw new org.omg.CORBA.BAD_PARAM ();
    }
  }

  /**
   * Callers outside the package obtain instances only through the constants or from_int.
   */
  protected VxSSSecService_t (int i)
  {
    value = i;
  }

  private static final long serialVersionUID = 1;

  /**
* The following <code>readResolve</code> method
* ensures that the canonical set of VxSSSecService_t constants
* will be used after deserializing an instance of this type.
* @return object the resolved value instance.
* @exception  java.io.ObjectStreamException thrown
* when the object cannot be resolved.
*/
  Object readResolve()
    throws java.io.ObjectStreamException
  {
    return from_int (value ());
  }

} // class VxSSSecService_t
