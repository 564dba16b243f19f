/*
 * Wraps a native object as a Java handle whose address is kept in swigCPtr; each getter and setter
 * passes that address plus this wrapper to a matching ddkernelJNI native call. Values cross as
 * SWIGTYPE_p_CFxString wrappers, which carry only an address. The delete method releases the
 * native object at most once, and only when this wrapper owns it; finalize runs the same path.
 * Accessors are meant to be used before delete, since afterwards they pass 0 as the address.
 */
package com.pelvaria.swig;

public class CFxPreferencesTablet {
  /**
   * True when this wrapper must free the native object; delete clears it before freeing, so the
   * free happens at most once.
   */
  protected boolean swigCMemOwn;
  /**
   * Address of the native object; 0 means there is none, either because 0 was given to the
   * constructor or because delete has already run.
   */
  private long swigCPtr;

  /**
   * Stores the address and the ownership flag as given, with no allocation or check, so a wrapper
   * built around 0 makes every accessor pass 0.
   */
  protected CFxPreferencesTablet(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * Maps null to 0, so callers can pass a missing wrapper to native code as a zero address instead
   * of dereferencing null.
   */
  protected static long getCPtr(CFxPreferencesTablet obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * Lets garbage collection release an owned native object that the caller never deleted; after an
   * explicit delete the pointer is 0 and this does nothing.
   */
  protected void finalize() {
    delete();
  }

  /**
   * Synchronized so that a user thread and the finalizer cannot both pass the non-zero check and
   * free the same address.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        // Ownership is dropped before the native free, so a repeated call cannot free the object
        // again.
        swigCMemOwn = false;
        ddkernelJNI.delete_CFxPreferencesTablet(swigCPtr);
      }
      // The pointer is zeroed even for a wrapper built with cMemoryOwn false: the native object is
      // left alone, but this wrapper stops referring to it and any later delete exits at the first
      // check.
      swigCPtr = 0;
    }
  }

  /**
   * Returns a new wrapper around the address that the native call hands back; that wrapper's
   * constructor ignores the true flag and keeps only the address, so the result has no delete of
   * its own.
   */
  public SWIGTYPE_p_CFxString GetWindowLeft() {
    return new SWIGTYPE_p_CFxString(ddkernelJNI.CFxPreferencesTablet_GetWindowLeft(swigCPtr, this), true);
  }

  /**
   * Sends the address of value, or 0 when value is null, together with this object's address;
   * whether the native side copies or keeps the value is decided there.
   */
  public void SetWindowLeft(SWIGTYPE_p_CFxString value) {
    ddkernelJNI.CFxPreferencesTablet_SetWindowLeft(swigCPtr, this, SWIGTYPE_p_CFxString.getCPtr(value));
  }

  public SWIGTYPE_p_CFxString GetWindowRight() {
    return new SWIGTYPE_p_CFxString(ddkernelJNI.CFxPreferencesTablet_GetWindowRight(swigCPtr, this), true);
  }

  public void SetWindowRight(SWIGTYPE_p_CFxString value) {
    ddkernelJNI.CFxPreferencesTablet_SetWindowRight(swigCPtr, this, SWIGTYPE_p_CFxString.getCPtr(value));
  }

  /**
   * The accessors from here down repeat the Window pattern, with a Get and a Set for the Left and
   * the Right value of each Sect name from One through Eighth, each bound to its own ddkernelJNI
   * entry.
   */
  public SWIGTYPE_p_CFxString GetSectOneLeft() {
    return new SWIGTYPE_p_CFxString(ddkernelJNI.CFxPreferencesTablet_GetSectOneLeft(swigCPtr, this), true);
  }

  public void SetSectOneLeft(SWIGTYPE_p_CFxString value) {
    ddkernelJNI.CFxPreferencesTablet_SetSectOneLeft(swigCPtr, this, SWIGTYPE_p_CFxString.getCPtr(value));
  }

  public SWIGTYPE_p_CFxString GetSectOneRight() {
    return new SWIGTYPE_p_CFxString(ddkernelJNI.CFxPreferencesTablet_GetSectOneRight(swigCPtr, this), true);
  }

  public void SetSectOneRight(SWIGTYPE_p_CFxString value) {
    ddkernelJNI.CFxPreferencesTablet_SetSectOneRight(swigCPtr, this, SWIGTYPE_p_CFxString.getCPtr(value));
  }

  public SWIGTYPE_p_CFxString GetSectTwoLeft() {
    return new SWIGTYPE_p_CFxString(ddkernelJNI.CFxPreferencesTablet_GetSectTwoLeft(swigCPtr, this), true);
  }

  public void SetSectTwoLeft(SWIGTYPE_p_CFxString value) {
    ddkernelJNI.CFxPreferencesTablet_SetSectTwoLeft(swigCPtr, this, SWIGTYPE_p_CFxString.getCPtr(value));
  }

  public SWIGTYPE_p_CFxString GetSectTwoRight() {
    return new SWIGTYPE_p_CFxString(ddkernelJNI.CFxPreferencesTablet_GetSectTwoRight(swigCPtr, this), true);
  }

  public void SetSectTwoRight(SWIGTYPE_p_CFxString value) {
    ddkernelJNI.CFxPreferencesTablet_SetSectTwoRight(swigCPtr, this, SWIGTYPE_p_CFxString.getCPtr(value));
  }

  public SWIGTYPE_p_CFxString GetSectThreeLeft() {
    return new SWIGTYPE_p_CFxString(ddkernelJNI.CFxPreferencesTablet_GetSectThreeLeft(swigCPtr, this), true);
  }

  public void SetSectThreeLeft(SWIGTYPE_p_CFxString value) {
    ddkernelJNI.CFxPreferencesTablet_SetSectThreeLeft(swigCPtr, this, SWIGTYPE_p_CFxString.getCPtr(value));
  }

  public SWIGTYPE_p_CFxString GetSectThreeRight() {
    return new SWIGTYPE_p_CFxString(ddkernelJNI.CFxPreferencesTablet_GetSectThreeRight(swigCPtr, this), true);
  }

  public void SetSectThreeRight(SWIGTYPE_p_CFxString value) {
    ddkernelJNI.CFxPreferencesTablet_SetSectThreeRight(swigCPtr, this, SWIGTYPE_p_CFxString.getCPtr(value));
  }

  public SWIGTYPE_p_CFxString GetSectFourLeft() {
    return new SWIGTYPE_p_CFxString(ddkernelJNI.CFxPreferencesTablet_GetSectFourLeft(swigCPtr, this), true);
  }

  public void SetSectFourLeft(SWIGTYPE_p_CFxString value) {
    ddkernelJNI.CFxPreferencesTablet_SetSectFourLeft(swigCPtr, this, SWIGTYPE_p_CFxString.getCPtr(value));
  }

  public SWIGTYPE_p_CFxString GetSectFourRight() {
    return new SWIGTYPE_p_CFxString(ddkernelJNI.CFxPreferencesTablet_GetSectFourRight(swigCPtr, this), true);
  }

  public void SetSectFourRight(SWIGTYPE_p_CFxString value) {
    ddkernelJNI.CFxPreferencesTablet_SetSectFourRight(swigCPtr, this, SWIGTYPE_p_CFxString.getCPtr(value));
  }

  public SWIGTYPE_p_CFxString GetSectFifthLeft() {
    return new SWIGTYPE_p_CFxString(ddkernelJNI.CFxPreferencesTablet_GetSectFifthLeft(swigCPtr, this), true);
  }

  public void SetSectFifthLeft(SWIGTYPE_p_CFxString value) {
    ddkernelJNI.CFxPreferencesTablet_SetSectFifthLeft(swigCPtr, this, SWIGTYPE_p_CFxString.getCPtr(value));
  }

  public SWIGTYPE_p_CFxString GetSectFifthRight() {
    return new SWIGTYPE_p_CFxString(ddkernelJNI.CFxPreferencesTablet_GetSectFifthRight(swigCPtr, this), true);
  }

  public void SetSectFifthRight(SWIGTYPE_p_CFxString value) {
    ddkernelJNI.CFxPreferencesTablet_SetSectFifthRight(swigCPtr, this, SWIGTYPE_p_CFxString.getCPtr(value));
  }

  public SWIGTYPE_p_CFxString GetSectSixthLeft() {
    return new SWIGTYPE_p_CFxString(ddkernelJNI.CFxPreferencesTablet_GetSectSixthLeft(swigCPtr, this), true);
  }

  public void SetSectSixthLeft(SWIGTYPE_p_CFxString value) {
    ddkernelJNI.CFxPreferencesTablet_SetSectSixthLeft(swigCPtr, this, SWIGTYPE_p_CFxString.getCPtr(value));
  }

  public SWIGTYPE_p_CFxString GetSectSixthRight() {
    return new SWIGTYPE_p_CFxString(ddkernelJNI.CFxPreferencesTablet_GetSectSixthRight(swigCPtr, this), true);
  }

  public void SetSectSixthRight(SWIGTYPE_p_CFxString value) {
    ddkernelJNI.CFxPreferencesTablet_SetSectSixthRight(swigCPtr, this, SWIGTYPE_p_CFxString.getCPtr(value));
  }

  public SWIGTYPE_p_CFxString GetSectSeventhLeft() {
    return new SWIGTYPE_p_CFxString(ddkernelJNI.CFxPreferencesTablet_GetSectSeventhLeft(swigCPtr, this), true);
  }

  public void SetSectSeventhLeft(SWIGTYPE_p_CFxString value) {
    ddkernelJNI.CFxPreferencesTablet_SetSectSeventhLeft(swigCPtr, this, SWIGTYPE_p_CFxString.getCPtr(value));
  }

  public SWIGTYPE_p_CFxString GetSectSeventhRight() {
    return new SWIGTYPE_p_CFxString(ddkernelJNI.CFxPreferencesTablet_GetSectSeventhRight(swigCPtr, this), true);
  }

  public void SetSectSeventhRight(SWIGTYPE_p_CFxString value) {
    ddkernelJNI.CFxPreferencesTablet_SetSectSeventhRight(swigCPtr, this, SWIGTYPE_p_CFxString.getCPtr(value));
  }

  public SWIGTYPE_p_CFxString GetSectEighthLeft() {
    return new SWIGTYPE_p_CFxString(ddkernelJNI.CFxPreferencesTablet_GetSectEighthLeft(swigCPtr, this), true);
  }

  public void SetSectEighthLeft(SWIGTYPE_p_CFxString value) {
    ddkernelJNI.CFxPreferencesTablet_SetSectEighthLeft(swigCPtr, this, SWIGTYPE_p_CFxString.getCPtr(value));
  }

  public SWIGTYPE_p_CFxString GetSectEighthRight() {
    return new SWIGTYPE_p_CFxString(ddkernelJNI.CFxPreferencesTablet_GetSectEighthRight(swigCPtr, this), true);
  }

  /**
   * Last setter of the set; like every other one it passes 0 for a null value and uses swigCPtr,
   * which is 0 after delete.
   */
  public void SetSectEighthRight(SWIGTYPE_p_CFxString value) {
    ddkernelJNI.CFxPreferencesTablet_SetSectEighthRight(swigCPtr, this, SWIGTYPE_p_CFxString.getCPtr(value));
  }

}
