/*
 * Wraps a native system-preferences object in Java and forwards each property access to a static
 * method of ddkernelJNI, passing the stored address and this wrapper. Boolean flags cross the
 * boundary by value. Strings and 32-bit integers are exchanged as opaque SWIGTYPE_p_* wrappers:
 * getters create a new wrapper flagged as owning the returned address, and setters pass only the
 * argument's raw address. delete, reached directly or through finalize, frees the native object
 * only if this wrapper owns it and then zeroes the pointer.
 */
package com.pelvaria.swig;

public class CFxPreferencesSystem {
  /**
   * Native address used by every accessor; it becomes 0 after delete, and later accessor calls
   * pass that 0 to ddkernelJNI.
   */
  private long swigCPtr;
  /**
   * Decides whether delete frees the native object; delete clears it first so the native delete
   * runs at most once.
   */
  protected boolean swigCMemOwn;

  /**
   * Protected, so wrappers around raw addresses are made only inside the package or by subclasses.
   */
  protected CFxPreferencesSystem(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * Returns 0 for a null wrapper so callers can pass no object as a zero address.
   */
  protected static long getCPtr(CFxPreferencesSystem obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * Routes garbage collection through delete; an earlier explicit delete leaves nothing to free
   * here.
   */
  @Override
  protected void finalize() {
    delete();
  }

  /**
   * Synchronized so the finalizer thread and user code cannot both free the same native object.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        ddkernelJNI.delete_CFxPreferencesSystem(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * Each boolean flag below is a direct pass-through with no caching on the Java side, so every
   * read reflects the native value.
   */
  public boolean GetDisplayOLEScale() {
    return ddkernelJNI.CFxPreferencesSystem_GetDisplayOLEScale(swigCPtr, this);
  }

  public void SetDisplayOLEScale(boolean b) {
    ddkernelJNI.CFxPreferencesSystem_SetDisplayOLEScale(swigCPtr, this, b);
  }

  public boolean GetStoreSQLIndex() {
    return ddkernelJNI.CFxPreferencesSystem_GetStoreSQLIndex(swigCPtr, this);
  }

  public void SetStoreSQLIndex(boolean b) {
    ddkernelJNI.CFxPreferencesSystem_SetStoreSQLIndex(swigCPtr, this, b);
  }

  public boolean GetTablesReadOnly() {
    return ddkernelJNI.CFxPreferencesSystem_GetTablesReadOnly(swigCPtr, this);
  }

  public void SetTablesReadOnly(boolean b) {
    ddkernelJNI.CFxPreferencesSystem_SetTablesReadOnly(swigCPtr, this, b);
  }

  public boolean GetEnableStartupDialog() {
    return ddkernelJNI.CFxPreferencesSystem_GetEnableStartupDialog(swigCPtr, this);
  }

  public void SetEnableStartupDialog(boolean b) {
    ddkernelJNI.CFxPreferencesSystem_SetEnableStartupDialog(swigCPtr, this, b);
  }

  public boolean GetBeepOnError() {
    return ddkernelJNI.CFxPreferencesSystem_GetBeepOnError(swigCPtr, this);
  }

  public void SetBeepOnError(boolean b) {
    ddkernelJNI.CFxPreferencesSystem_SetBeepOnError(swigCPtr, this, b);
  }

  public boolean GetShowWarningMessages() {
    return ddkernelJNI.CFxPreferencesSystem_GetShowWarningMessages(swigCPtr, this);
  }

  public void SetShowWarningMessages(boolean b) {
    ddkernelJNI.CFxPreferencesSystem_SetShowWarningMessages(swigCPtr, this, b);
  }

  /**
   * The file name is returned as an opaque native string wrapper with its ownership flag set to
   * true, so each call produces a separate wrapper.
   */
  public SWIGTYPE_p_CFxString GetHelpFileName() {
    return new SWIGTYPE_p_CFxString(ddkernelJNI.CFxPreferencesSystem_GetHelpFileName(swigCPtr, this), true);
  }

  public void SetHelpFileName(SWIGTYPE_p_CFxString b) {
    ddkernelJNI.CFxPreferencesSystem_SetHelpFileName(swigCPtr, this, SWIGTYPE_p_CFxString.getCPtr(b));
  }

  public boolean GetUsePerformanceMonitor() {
    return ddkernelJNI.CFxPreferencesSystem_GetUsePerformanceMonitor(swigCPtr, this);
  }

  public void SetUsePerformanceMonitor(boolean b) {
    ddkernelJNI.CFxPreferencesSystem_SetUsePerformanceMonitor(swigCPtr, this, b);
  }

  public boolean GetCheckBackBufferIssues() {
    return ddkernelJNI.CFxPreferencesSystem_GetCheckBackBufferIssues(swigCPtr, this);
  }

  public void SetCheckBackBufferIssues(boolean b) {
    ddkernelJNI.CFxPreferencesSystem_SetCheckBackBufferIssues(swigCPtr, this, b);
  }

  public boolean GetCheckForXPressUpdates() {
    return ddkernelJNI.CFxPreferencesSystem_GetCheckForXPressUpdates(swigCPtr, this);
  }

  public void SetCheckForXPressUpdates(boolean b) {
    ddkernelJNI.CFxPreferencesSystem_SetCheckForXPressUpdates(swigCPtr, this, b);
  }

  /**
   * Returned as one native string value; nothing in this class splits or validates it.
   */
  public SWIGTYPE_p_CFxString GetAdditionalSupportPaths() {
    return new SWIGTYPE_p_CFxString(ddkernelJNI.CFxPreferencesSystem_GetAdditionalSupportPaths(swigCPtr, this), true);
  }

  public void SetAdditionalSupportPaths(SWIGTYPE_p_CFxString b) {
    ddkernelJNI.CFxPreferencesSystem_SetAdditionalSupportPaths(swigCPtr, this, SWIGTYPE_p_CFxString.getCPtr(b));
  }

  /**
   * Returns an opaque 32-bit wrapper; this class declares no setter for the value.
   */
  public SWIGTYPE_p_OdInt32 GetUseDefaultFileLocationSetting() {
    return new SWIGTYPE_p_OdInt32(ddkernelJNI.CFxPreferencesSystem_GetUseDefaultFileLocationSetting(swigCPtr, this), true);
  }

  public boolean GetLoadMFCUI() {
    return ddkernelJNI.CFxPreferencesSystem_GetLoadMFCUI(swigCPtr, this);
  }

  public void SetLoadMFCUI(boolean b) {
    ddkernelJNI.CFxPreferencesSystem_SetLoadMFCUI(swigCPtr, this, b);
  }

  public boolean GetTopLevelMode() {
    return ddkernelJNI.CFxPreferencesSystem_GetTopLevelMode(swigCPtr, this);
  }

  public void SetTopLevelMode(boolean b) {
    ddkernelJNI.CFxPreferencesSystem_SetTopLevelMode(swigCPtr, this, b);
  }

  public boolean Get3DMousePlugged() {
    return ddkernelJNI.CFxPreferencesSystem_Get3DMousePlugged(swigCPtr, this);
  }

  public void Set3DMousePlugged(boolean b) {
    ddkernelJNI.CFxPreferencesSystem_Set3DMousePlugged(swigCPtr, this, b);
  }

  public boolean GetPrintDialogQuickPreview() {
    return ddkernelJNI.CFxPreferencesSystem_GetPrintDialogQuickPreview(swigCPtr, this);
  }

  public void SetPrintDialogQuickPreview(boolean b) {
    ddkernelJNI.CFxPreferencesSystem_SetPrintDialogQuickPreview(swigCPtr, this, b);
  }

  /**
   * Setting the name passes only the argument's raw address, and the Java argument is not kept.
   */
  public SWIGTYPE_p_CFxString GetScaleListFileName() {
    return new SWIGTYPE_p_CFxString(ddkernelJNI.CFxPreferencesSystem_GetScaleListFileName(swigCPtr, this), true);
  }

  public void SetScaleListFileName(SWIGTYPE_p_CFxString b) {
    ddkernelJNI.CFxPreferencesSystem_SetScaleListFileName(swigCPtr, this, SWIGTYPE_p_CFxString.getCPtr(b));
  }

  public boolean GetScaleListIsMetric() {
    return ddkernelJNI.CFxPreferencesSystem_GetScaleListIsMetric(swigCPtr, this);
  }

  public void SetScaleListIsMetric(boolean b) {
    ddkernelJNI.CFxPreferencesSystem_SetScaleListIsMetric(swigCPtr, this, b);
  }

  public boolean GetScaleListRstDlgUseSystem() {
    return ddkernelJNI.CFxPreferencesSystem_GetScaleListRstDlgUseSystem(swigCPtr, this);
  }

  public void SetScaleListRstDlgUseSystem(boolean b) {
    ddkernelJNI.CFxPreferencesSystem_SetScaleListRstDlgUseSystem(swigCPtr, this, b);
  }

  /**
   * Line count and array limit are opaque 32-bit wrappers, so their numbers cannot be read or
   * range-checked from Java through this class.
   */
  public SWIGTYPE_p_OdInt32 GetOutputMaxLineCount() {
    return new SWIGTYPE_p_OdInt32(ddkernelJNI.CFxPreferencesSystem_GetOutputMaxLineCount(swigCPtr, this), true);
  }

  public void SetOutputMaxLineCount(SWIGTYPE_p_OdInt32 b) {
    ddkernelJNI.CFxPreferencesSystem_SetOutputMaxLineCount(swigCPtr, this, SWIGTYPE_p_OdInt32.getCPtr(b));
  }

  public SWIGTYPE_p_OdInt32 GetMaxArray() {
    return new SWIGTYPE_p_OdInt32(ddkernelJNI.CFxPreferencesSystem_GetMaxArray(swigCPtr, this), true);
  }

  public void SetMaxArray(SWIGTYPE_p_OdInt32 b) {
    ddkernelJNI.CFxPreferencesSystem_SetMaxArray(swigCPtr, this, SWIGTYPE_p_OdInt32.getCPtr(b));
  }

  /**
   * Boolean flag passed by value in both directions, like the other flags in this class.
   */
  public boolean GetAppCastEnabled() {
    return ddkernelJNI.CFxPreferencesSystem_GetAppCastEnabled(swigCPtr, this);
  }

  public void SetAppCastEnabled(boolean b) {
    ddkernelJNI.CFxPreferencesSystem_SetAppCastEnabled(swigCPtr, this, b);
  }

}
