/*
 * Wraps a native selection-preferences object with one boolean property, using the same
 * pointer-and-ownership scheme as the other preference wrappers.
 */
package com.pelvaria.swig;

public class CFxPreferencesSelection {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected CFxPreferencesSelection(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(CFxPreferencesSelection obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @Override
  protected void finalize() {
    delete();
  }

  /**
   * Frees the native object only if owned, then zeroes the pointer so repeated calls and finalize
   * do nothing.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        ddkernelJNI.delete_CFxPreferencesSelection(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public boolean GetPickGroup() {
    return ddkernelJNI.CFxPreferencesSelection_GetPickGroup(swigCPtr, this);
  }

  public void SetPickGroup(boolean b) {
    ddkernelJNI.CFxPreferencesSelection_SetPickGroup(swigCPtr, this, b);
  }

}
