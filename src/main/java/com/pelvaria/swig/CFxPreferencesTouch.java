/*
 * Wraps a native object with the same ownership and one-time delete rules as the other preference
 * wrappers, but its values are plain boolean and int, passed through ddkernelJNI directly with no
 * wrapper objects. Three boolean flags have both a getter and a setter, while
 * SelectImageFileSizeManually and ImageResolution have only getters.
 */
package com.pelvaria.swig;

public class CFxPreferencesTouch {
  protected boolean swigCMemOwn;
  private long swigCPtr;

  protected CFxPreferencesTouch(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(CFxPreferencesTouch obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Clears ownership before the native free and then zeroes the pointer, so a finalize after an
   * explicit delete does nothing.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        ddkernelJNI.delete_CFxPreferencesTouch(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * Booleans cross by value, so no result object is created or owned here.
   */
  public boolean GetCleanUpOfflineFiles() {
    return ddkernelJNI.CFxPreferencesTouch_GetCleanUpOfflineFiles(swigCPtr, this);
  }

  public void SetCleanUpOfflineFiles(boolean value) {
    ddkernelJNI.CFxPreferencesTouch_SetCleanUpOfflineFiles(swigCPtr, this, value);
  }

  public boolean GetCollectData() {
    return ddkernelJNI.CFxPreferencesTouch_GetCollectData(swigCPtr, this);
  }

  public void SetCollectData(boolean value) {
    ddkernelJNI.CFxPreferencesTouch_SetCollectData(swigCPtr, this, value);
  }

  public boolean GetShowQuicktourOnStartup() {
    return ddkernelJNI.CFxPreferencesTouch_GetShowQuicktourOnStartup(swigCPtr, this);
  }

  public void SetShowQuicktourOnStartup(boolean value) {
    ddkernelJNI.CFxPreferencesTouch_SetShowQuicktourOnStartup(swigCPtr, this, value);
  }

  public boolean GetSelectImageFileSizeManually() {
    return ddkernelJNI.CFxPreferencesTouch_GetSelectImageFileSizeManually(swigCPtr, this);
  }

  /**
   * The int comes straight from native code; no range is enforced on the Java side.
   */
  public int GetImageResolution() {
    return ddkernelJNI.CFxPreferencesTouch_GetImageResolution(swigCPtr, this);
  }

}
