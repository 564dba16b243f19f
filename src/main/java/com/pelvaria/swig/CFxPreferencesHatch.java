/*
 * Wraps a native object by its address and exposes a single setting held as an SWIGTYPE_p_OdUInt16
 * handle. Ownership, finalize and delete follow the same rules as the other preference wrappers
 * here.
 */
package com.pelvaria.swig;

public class CFxPreferencesHatch {
  protected boolean swigCMemOwn;
  private long swigCPtr;

  protected CFxPreferencesHatch(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(CFxPreferencesHatch obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        ddkernelJNI.delete_CFxPreferencesHatch(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public SWIGTYPE_p_OdUInt16 GetDefaultGradientColor() {
    // The native result is wrapped in a new handle built with its ownership flag set to true, so
    // each call returns a distinct Java object.
    return new SWIGTYPE_p_OdUInt16(ddkernelJNI.CFxPreferencesHatch_GetDefaultGradientColor(swigCPtr, this), true);
  }

  public void SetDefaultGradientColor(SWIGTYPE_p_OdUInt16 defaultColor) {
    ddkernelJNI.CFxPreferencesHatch_SetDefaultGradientColor(swigCPtr, this, SWIGTYPE_p_OdUInt16.getCPtr(defaultColor));
  }

}
