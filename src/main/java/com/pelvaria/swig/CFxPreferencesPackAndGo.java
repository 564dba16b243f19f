/*
 * Wraps a native pack-and-go preferences object using the same pattern as CFxPreferencesOutput. It
 * keeps a stored native address, an ownership flag and a synchronized delete, and forwards each
 * getter and setter to a ddkernelJNI method together with that address and this wrapper. Settings
 * of the SWIGTYPE_p_OdUInt16 and SWIGTYPE_p_CFxString types travel as wrappers by address, and the
 * rest are plain booleans.
 */
package com.pelvaria.swig;

public class CFxPreferencesPackAndGo {
  /**
   * When true, delete frees the native object; it is cleared before the free so that a second
   * delete cannot repeat it.
   */
  protected transient boolean swigCMemOwn;
  /**
   * Native address used by every call, set to 0 by delete whether or not the object was owned.
   */
  private transient long swigCPtr;

  protected CFxPreferencesPackAndGo(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * A null instance maps to address 0 rather than throwing.
   */
  protected static long getCPtr(CFxPreferencesPackAndGo obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Synchronized so the finalizer and an explicit call cannot both free the same owned object. A
   * non-owned wrapper is only zeroed.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        ddkernelJNI.delete_CFxPreferencesPackAndGo(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * The returned wrapper is created as owner of the native value, so it is responsible for
   * releasing that value, not this object.
   */
  public SWIGTYPE_p_OdUInt16 GetPackageType() {
    return new SWIGTYPE_p_OdUInt16(ddkernelJNI.CFxPreferencesPackAndGo_GetPackageType(swigCPtr, this), true);
  }

  /**
   * The value is passed by its getCPtr address, so null becomes 0 on the native side.
   */
  public void SetPackageType(SWIGTYPE_p_OdUInt16 value) {
    ddkernelJNI.CFxPreferencesPackAndGo_SetPackageType(swigCPtr, this, SWIGTYPE_p_OdUInt16.getCPtr(value));
  }

  public SWIGTYPE_p_OdUInt16 GetSaveFormat() {
    return new SWIGTYPE_p_OdUInt16(ddkernelJNI.CFxPreferencesPackAndGo_GetSaveFormat(swigCPtr, this), true);
  }

  public void SetSaveFormat(SWIGTYPE_p_OdUInt16 value) {
    ddkernelJNI.CFxPreferencesPackAndGo_SetSaveFormat(swigCPtr, this, SWIGTYPE_p_OdUInt16.getCPtr(value));
  }

  public SWIGTYPE_p_CFxString GetDestFolder() {
    return new SWIGTYPE_p_CFxString(ddkernelJNI.CFxPreferencesPackAndGo_GetDestFolder(swigCPtr, this), true);
  }

  public void SetDestFolder(SWIGTYPE_p_CFxString value) {
    ddkernelJNI.CFxPreferencesPackAndGo_SetDestFolder(swigCPtr, this, SWIGTYPE_p_CFxString.getCPtr(value));
  }

  public SWIGTYPE_p_CFxString GetDestFile() {
    return new SWIGTYPE_p_CFxString(ddkernelJNI.CFxPreferencesPackAndGo_GetDestFile(swigCPtr, this), true);
  }

  public void SetDestFile(SWIGTYPE_p_CFxString value) {
    ddkernelJNI.CFxPreferencesPackAndGo_SetDestFile(swigCPtr, this, SWIGTYPE_p_CFxString.getCPtr(value));
  }

  public SWIGTYPE_p_OdUInt16 GetDestAction() {
    return new SWIGTYPE_p_OdUInt16(ddkernelJNI.CFxPreferencesPackAndGo_GetDestAction(swigCPtr, this), true);
  }

  public void SetDestAction(SWIGTYPE_p_OdUInt16 value) {
    ddkernelJNI.CFxPreferencesPackAndGo_SetDestAction(swigCPtr, this, SWIGTYPE_p_OdUInt16.getCPtr(value));
  }

  public SWIGTYPE_p_OdUInt16 GetFilePathOption() {
    return new SWIGTYPE_p_OdUInt16(ddkernelJNI.CFxPreferencesPackAndGo_GetFilePathOption(swigCPtr, this), true);
  }

  public void SetFilePathOption(SWIGTYPE_p_OdUInt16 value) {
    ddkernelJNI.CFxPreferencesPackAndGo_SetFilePathOption(swigCPtr, this, SWIGTYPE_p_OdUInt16.getCPtr(value));
  }

  public SWIGTYPE_p_CFxString GetRootFolder() {
    return new SWIGTYPE_p_CFxString(ddkernelJNI.CFxPreferencesPackAndGo_GetRootFolder(swigCPtr, this), true);
  }

  public void SetRootFolder(SWIGTYPE_p_CFxString value) {
    ddkernelJNI.CFxPreferencesPackAndGo_SetRootFolder(swigCPtr, this, SWIGTYPE_p_CFxString.getCPtr(value));
  }

  /**
   * Boolean flags like this one pass by value, with no wrapper or ownership involved.
   */
  public boolean GetBindXRef() {
    return ddkernelJNI.CFxPreferencesPackAndGo_GetBindXRef(swigCPtr, this);
  }

  public void SetBindXRef(boolean value) {
    ddkernelJNI.CFxPreferencesPackAndGo_SetBindXRef(swigCPtr, this, value);
  }

  public SWIGTYPE_p_OdUInt16 GetBindType() {
    return new SWIGTYPE_p_OdUInt16(ddkernelJNI.CFxPreferencesPackAndGo_GetBindType(swigCPtr, this), true);
  }

  public void SetBindType(SWIGTYPE_p_OdUInt16 value) {
    ddkernelJNI.CFxPreferencesPackAndGo_SetBindType(swigCPtr, this, SWIGTYPE_p_OdUInt16.getCPtr(value));
  }

  public boolean GetPurgeDatabase() {
    return ddkernelJNI.CFxPreferencesPackAndGo_GetPurgeDatabase(swigCPtr, this);
  }

  public void SetPurgeDatabase(boolean value) {
    ddkernelJNI.CFxPreferencesPackAndGo_SetPurgeDatabase(swigCPtr, this, value);
  }

  public boolean GetIncludeFont() {
    return ddkernelJNI.CFxPreferencesPackAndGo_GetIncludeFont(swigCPtr, this);
  }

  public void SetIncludeFont(boolean value) {
    ddkernelJNI.CFxPreferencesPackAndGo_SetIncludeFont(swigCPtr, this, value);
  }

  public boolean GetIncludeUnloadedReferences() {
    return ddkernelJNI.CFxPreferencesPackAndGo_GetIncludeUnloadedReferences(swigCPtr, this);
  }

  public void SetIncludeUnloadedReferences(boolean value) {
    ddkernelJNI.CFxPreferencesPackAndGo_SetIncludeUnloadedReferences(swigCPtr, this, value);
  }

  public boolean GetIncludePrintConfigs() {
    return ddkernelJNI.CFxPreferencesPackAndGo_GetIncludePrintConfigs(swigCPtr, this);
  }

  public void SetIncludePrintConfigs(boolean value) {
    ddkernelJNI.CFxPreferencesPackAndGo_SetIncludePrintConfigs(swigCPtr, this, value);
  }

  public SWIGTYPE_p_CFxString GetSearchPath() {
    return new SWIGTYPE_p_CFxString(ddkernelJNI.CFxPreferencesPackAndGo_GetSearchPath(swigCPtr, this), true);
  }

  /**
   * The last setter follows the same rule: it stores no reference to the Java wrapper and passes
   * only its address.
   */
  public void SetSearchPath(SWIGTYPE_p_CFxString value) {
    ddkernelJNI.CFxPreferencesPackAndGo_SetSearchPath(swigCPtr, this, SWIGTYPE_p_CFxString.getCPtr(value));
  }

}
