/*
 * Wraps a native object by its address and forwards two settings to ddkernelJNI: a boolean and a
 * count passed as an SWIGTYPE_p_OdUInt32 handle. Lifetime is managed through ownership, delete and
 * finalize.
 */
package com.pelvaria.swig;

public class CFxPreferencesMatrixToolbar {
  protected boolean swigCMemOwn;
  private long swigCPtr;

  protected CFxPreferencesMatrixToolbar(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(CFxPreferencesMatrixToolbar obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        ddkernelJNI.delete_CFxPreferencesMatrixToolbar(swigCPtr);
      }
      // Zeroing the address even when the object was not owned marks the wrapper as released, so
      // later delete calls do nothing.
      swigCPtr = 0;
    }
  }

  public boolean GetExtendedView() {
    return ddkernelJNI.CFxPreferencesMatrixToolbar_GetExtendedView(swigCPtr, this);
  }

  public void SetExtendedView(boolean value) {
    ddkernelJNI.CFxPreferencesMatrixToolbar_SetExtendedView(swigCPtr, this, value);
  }

  public SWIGTYPE_p_OdUInt32 GetPreferredColumnCount() {
    // Builds a new handle on every call, with its ownership flag set to true, around the value the
    // native getter returns.
    return new SWIGTYPE_p_OdUInt32(ddkernelJNI.CFxPreferencesMatrixToolbar_GetPreferredColumnCount(swigCPtr, this), true);
  }

  public void SetPreferredColumnCount(SWIGTYPE_p_OdUInt32 value) {
    ddkernelJNI.CFxPreferencesMatrixToolbar_SetPreferredColumnCount(swigCPtr, this, SWIGTYPE_p_OdUInt32.getCPtr(value));
  }

}
