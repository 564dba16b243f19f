/*
 * Wraps a native object whose settings come in three kinds: booleans passed by value, and OdInt32
 * and CFxString values passed as address wrappers. Getters for wrapped kinds build a fresh
 * SWIGTYPE wrapper around the returned address, and setters send the argument's address, or 0 for
 * null. Release follows the same ownership rule in delete as the other wrappers, and every
 * accessor passes swigCPtr, which is 0 once deleted.
 */
package com.pelvaria.swig;

public class CFxPreferencesUser {
  /**
   * Set when this wrapper is responsible for freeing the native object; cleared by delete before
   * the free.
   */
  protected boolean swigCMemOwn;
  /**
   * Native address; it stays 0 after delete.
   */
  private long swigCPtr;

  protected CFxPreferencesUser(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * Turns a null wrapper into address 0 for native calls.
   */
  protected static long getCPtr(CFxPreferencesUser obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Synchronized so that an explicit delete racing with finalize frees the object at most once.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        ddkernelJNI.delete_CFxPreferencesUser(swigCPtr);
      }
      // Zeroed whether or not the object was owned, which makes later delete calls no-ops.
      swigCPtr = 0;
    }
  }

  /**
   * The number arrives as an address inside SWIGTYPE_p_OdInt32, not as a Java int, and that
   * wrapper class holds only the address.
   */
  public SWIGTYPE_p_OdInt32 GetKeyboardAccelerator() {
    return new SWIGTYPE_p_OdInt32(ddkernelJNI.CFxPreferencesUser_GetKeyboardAccelerator(swigCPtr, this), true);
  }

  /**
   * Passes the wrapper's address, or 0 for null, rather than a numeric value.
   */
  public void SetKeyboardAccelerator(SWIGTYPE_p_OdInt32 value) {
    ddkernelJNI.CFxPreferencesUser_SetKeyboardAccelerator(swigCPtr, this, SWIGTYPE_p_OdInt32.getCPtr(value));
  }

  public boolean GetHyperlinkDisplayCursor() {
    return ddkernelJNI.CFxPreferencesUser_GetHyperlinkDisplayCursor(swigCPtr, this);
  }

  public void SetHyperlinkDisplayCursor(boolean value) {
    ddkernelJNI.CFxPreferencesUser_SetHyperlinkDisplayCursor(swigCPtr, this, value);
  }

  public boolean GetHyperlinkDisplayTooltip() {
    return ddkernelJNI.CFxPreferencesUser_GetHyperlinkDisplayTooltip(swigCPtr, this);
  }

  public void SetHyperlinkDisplayTooltip(boolean value) {
    ddkernelJNI.CFxPreferencesUser_SetHyperlinkDisplayTooltip(swigCPtr, this, value);
  }

  public SWIGTYPE_p_OdInt32 GetSCMTimeValue() {
    return new SWIGTYPE_p_OdInt32(ddkernelJNI.CFxPreferencesUser_GetSCMTimeValue(swigCPtr, this), true);
  }

  public void SetSCMTimeValue(SWIGTYPE_p_OdInt32 value) {
    ddkernelJNI.CFxPreferencesUser_SetSCMTimeValue(swigCPtr, this, SWIGTYPE_p_OdInt32.getCPtr(value));
  }

  /**
   * Returns a new CFxString address wrapper; its constructor ignores the true flag.
   */
  public SWIGTYPE_p_CFxString GetToggleLanguages() {
    return new SWIGTYPE_p_CFxString(ddkernelJNI.CFxPreferencesUser_GetToggleLanguages(swigCPtr, this), true);
  }

  public void SetToggleLanguages(SWIGTYPE_p_CFxString value) {
    ddkernelJNI.CFxPreferencesUser_SetToggleLanguages(swigCPtr, this, SWIGTYPE_p_CFxString.getCPtr(value));
  }

  public SWIGTYPE_p_OdInt32 GetUseFullPath() {
    return new SWIGTYPE_p_OdInt32(ddkernelJNI.CFxPreferencesUser_GetUseFullPath(swigCPtr, this), true);
  }

  public void SetUseFullPath(SWIGTYPE_p_OdInt32 value) {
    ddkernelJNI.CFxPreferencesUser_SetUseFullPath(swigCPtr, this, SWIGTYPE_p_OdInt32.getCPtr(value));
  }

  public SWIGTYPE_p_OdInt32 GetKeepPaperUnits() {
    return new SWIGTYPE_p_OdInt32(ddkernelJNI.CFxPreferencesUser_GetKeepPaperUnits(swigCPtr, this), true);
  }

  public void SetKeepPaperUnits(SWIGTYPE_p_OdInt32 value) {
    ddkernelJNI.CFxPreferencesUser_SetKeepPaperUnits(swigCPtr, this, SWIGTYPE_p_OdInt32.getCPtr(value));
  }

  public boolean GetApplyFilterToLayersToolbar() {
    return ddkernelJNI.CFxPreferencesUser_GetApplyFilterToLayersToolbar(swigCPtr, this);
  }

  public void SetApplyFilterToLayersToolbar(boolean value) {
    ddkernelJNI.CFxPreferencesUser_SetApplyFilterToLayersToolbar(swigCPtr, this, value);
  }

  public SWIGTYPE_p_CFxString GetDrawingProperties() {
    return new SWIGTYPE_p_CFxString(ddkernelJNI.CFxPreferencesUser_GetDrawingProperties(swigCPtr, this), true);
  }

  public void SetDrawingProperties(SWIGTYPE_p_CFxString value) {
    ddkernelJNI.CFxPreferencesUser_SetDrawingProperties(swigCPtr, this, SWIGTYPE_p_CFxString.getCPtr(value));
  }

  /**
   * Last boolean pair; like the other booleans it needs no wrapper and no ownership handling.
   */
  public boolean GetLeftHandedMode() {
    return ddkernelJNI.CFxPreferencesUser_GetLeftHandedMode(swigCPtr, this);
  }

  public void SetLeftHandedMode(boolean value) {
    ddkernelJNI.CFxPreferencesUser_SetLeftHandedMode(swigCPtr, this, value);
  }

}
