/*
 * Holds only an OdInt32 address; the constructor ignores its boolean argument and getCPtr returns
 * 0 for null.
 */
package com.pelvaria.swig;

public class SWIGTYPE_p_OdInt32 {
  private long swigCPtr;

  protected SWIGTYPE_p_OdInt32(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p_OdInt32() {
    swigCPtr = 0;
  }

  protected static long getCPtr(SWIGTYPE_p_OdInt32 obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
