/*
 * Address-only handle for OdUInt64 with no release method; getCPtr turns null into 0.
 */
package com.pelvaria.swig;

public class SWIGTYPE_p_OdUInt64 {
  private long swigCPtr;

  protected SWIGTYPE_p_OdUInt64(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p_OdUInt64() {
    swigCPtr = 0;
  }

  protected static long getCPtr(SWIGTYPE_p_OdUInt64 obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
