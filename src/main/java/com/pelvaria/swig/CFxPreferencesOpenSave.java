/*
 * Wraps a native object by its address and exposes eight settings. Five are plain booleans; the
 * rest travel as SWIGTYPE_p_CFxString or SWIGTYPE_p_OdInt32 handles. Every accessor passes
 * swigCPtr and this to a ddkernelJNI native method. delete, called directly or from finalize,
 * releases the native object only if this wrapper owns it, and afterwards the stored address is 0.
 */
package com.pelvaria.swig;

public class CFxPreferencesOpenSave {
  protected boolean swigCMemOwn;
  private long swigCPtr;

  protected CFxPreferencesOpenSave(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(CFxPreferencesOpenSave obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * synchronized so that an explicit delete and the finalizer cannot both pass the nonzero check
   * and free the same native object twice.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        ddkernelJNI.delete_CFxPreferencesOpenSave(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * Passing this alongside the address keeps the wrapper reachable during the native call, so
   * finalize cannot free the object while the call is still running.
   */
  public boolean GetFullCRCValidation() {
    return ddkernelJNI.CFxPreferencesOpenSave_GetFullCRCValidation(swigCPtr, this);
  }

  public void SetFullCRCValidation(boolean full) {
    ddkernelJNI.CFxPreferencesOpenSave_SetFullCRCValidation(swigCPtr, this, full);
  }

  public SWIGTYPE_p_CFxString GetTempFileExtension() {
    // Each call wraps the returned address in a new handle with its ownership flag set to true.
    return new SWIGTYPE_p_CFxString(ddkernelJNI.CFxPreferencesOpenSave_GetTempFileExtension(swigCPtr, this), true);
  }

  public void SetTempFileExtension(SWIGTYPE_p_CFxString extension) {
    // Only the handle's address reaches native code, through getCPtr. The handle object itself is
    // not retained here.
    ddkernelJNI.CFxPreferencesOpenSave_SetTempFileExtension(swigCPtr, this, SWIGTYPE_p_CFxString.getCPtr(extension));
  }

  public SWIGTYPE_p_OdInt32 GetProxyImage() {
    return new SWIGTYPE_p_OdInt32(ddkernelJNI.CFxPreferencesOpenSave_GetProxyImage(swigCPtr, this), true);
  }

  public void SetProxyImage(SWIGTYPE_p_OdInt32 image) {
    ddkernelJNI.CFxPreferencesOpenSave_SetProxyImage(swigCPtr, this, SWIGTYPE_p_OdInt32.getCPtr(image));
  }

  public boolean GetAutoAudit() {
    return ddkernelJNI.CFxPreferencesOpenSave_GetAutoAudit(swigCPtr, this);
  }

  public void SetAutoAudit(boolean enable) {
    ddkernelJNI.CFxPreferencesOpenSave_SetAutoAudit(swigCPtr, this, enable);
  }

  public SWIGTYPE_p_OdInt32 GetSaveAsType() {
    // Uses the same pattern as the other OdInt32 getters: a fresh handle, marked with ownership
    // true, around the address the native getter returns.
    return new SWIGTYPE_p_OdInt32(ddkernelJNI.CFxPreferencesOpenSave_GetSaveAsType(swigCPtr, this), true);
  }

  public void SetSaveAsType(SWIGTYPE_p_OdInt32 type) {
    ddkernelJNI.CFxPreferencesOpenSave_SetSaveAsType(swigCPtr, this, SWIGTYPE_p_OdInt32.getCPtr(type));
  }

  public boolean GetTryRecovery() {
    return ddkernelJNI.CFxPreferencesOpenSave_GetTryRecovery(swigCPtr, this);
  }

  public void SetTryRecovery(boolean enable) {
    ddkernelJNI.CFxPreferencesOpenSave_SetTryRecovery(swigCPtr, this, enable);
  }

  public boolean GetUseOriginalFormat() {
    return ddkernelJNI.CFxPreferencesOpenSave_GetUseOriginalFormat(swigCPtr, this);
  }

  public void SetUseOriginalFormat(boolean enable) {
    ddkernelJNI.CFxPreferencesOpenSave_SetUseOriginalFormat(swigCPtr, this, enable);
  }

  public SWIGTYPE_p_OdInt32 GetForceOpenWithCodepage() {
    return new SWIGTYPE_p_OdInt32(ddkernelJNI.CFxPreferencesOpenSave_GetForceOpenWithCodepage(swigCPtr, this), true);
  }

  public void SetForceOpenWithCodepage(SWIGTYPE_p_OdInt32 openWithCodepage) {
    ddkernelJNI.CFxPreferencesOpenSave_SetForceOpenWithCodepage(swigCPtr, this, SWIGTYPE_p_OdInt32.getCPtr(openWithCodepage));
  }

  public boolean GetForceOpenWithCtbPrintMode() {
    return ddkernelJNI.CFxPreferencesOpenSave_GetForceOpenWithCtbPrintMode(swigCPtr, this);
  }

  public void SetForceOpenWithCtbPrintMode(boolean ctbPrintMode) {
    ddkernelJNI.CFxPreferencesOpenSave_SetForceOpenWithCtbPrintMode(swigCPtr, this, ctbPrintMode);
  }

}
