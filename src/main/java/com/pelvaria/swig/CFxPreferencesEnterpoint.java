/*
 * Wraps a native object whose address is kept in swigCPtr, and exposes three boolean settings as
 * getter and setter pairs. Each pair forwards the address, together with this wrapper, to a
 * matching ddkernelJNI native method. The native object is released by delete, which runs on an
 * explicit call or from finalize, and only when this wrapper owns it.
 */
package com.pelvaria.swig;

public class CFxPreferencesEnterpoint {
  /**
   * True only while this wrapper is responsible for freeing the native object. delete clears it
   * before freeing, so the native release happens at most once.
   */
  protected boolean swigCMemOwn;
  private long swigCPtr;

  protected CFxPreferencesEnterpoint(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * Gives other wrappers the raw address to pass to native code. A null wrapper yields address 0.
   */
  protected static long getCPtr(CFxPreferencesEnterpoint obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        ddkernelJNI.delete_CFxPreferencesEnterpoint(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public boolean GetRemainOnScreen() {
    return ddkernelJNI.CFxPreferencesEnterpoint_GetRemainOnScreen(swigCPtr, this);
  }

  public void SetRemainOnScreen(boolean remainOnScreen) {
    ddkernelJNI.CFxPreferencesEnterpoint_SetRemainOnScreen(swigCPtr, this, remainOnScreen);
  }

  public boolean GetAngDistTogether() {
    return ddkernelJNI.CFxPreferencesEnterpoint_GetAngDistTogether(swigCPtr, this);
  }

  public void SetAngDistTogether(boolean angDistTogether) {
    ddkernelJNI.CFxPreferencesEnterpoint_SetAngDistTogether(swigCPtr, this, angDistTogether);
  }

  public boolean GetPresetRelativePoint() {
    return ddkernelJNI.CFxPreferencesEnterpoint_GetPresetRelativePoint(swigCPtr, this);
  }

  public void SetPresetRelativePoint(boolean presetRelPt) {
    ddkernelJNI.CFxPreferencesEnterpoint_SetPresetRelativePoint(swigCPtr, this, presetRelPt);
  }

}
