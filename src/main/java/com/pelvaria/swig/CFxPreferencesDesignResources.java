/*
 * Wraps a native preference group that holds a view type, three string settings and two visibility
 * flags, reading and writing each through ddkernelJNI. Getters wrap each returned value in a new
 * object flagged as owner, while setters pass only the argument's address, so the argument object
 * must stay alive through the call. Boolean settings travel by value.
 */
package com.pelvaria.swig;

public class CFxPreferencesDesignResources {
  protected boolean swigCMemOwn;
  private long swigCPtr;
  
  /**
   * Protected, so instances normally come from CFxPreferences.DesignResources, which passes false
   * so that delete here never frees the native group.
   */
  protected CFxPreferencesDesignResources(long cPtr, boolean cMemoryOwn) {
    this.swigCMemOwn = cMemoryOwn;
    this.swigCPtr = cPtr;
  }
  
  protected static long getCPtr(CFxPreferencesDesignResources obj) {
    return (obj == null) ? 0L : obj.swigCPtr;
  }
  
  protected void finalize() {
    delete();
  }
  
  public synchronized void delete() {
    if (this.swigCPtr != 0L) {
      if (this.swigCMemOwn) {
        this.swigCMemOwn = false;
        ddkernelJNI.delete_CFxPreferencesDesignResources(this.swigCPtr);
      } 
      this.swigCPtr = 0L;
    } 
  }
  
  public SWIGTYPE_p_OdUInt32 GetContentViewType() {
    // Each call yields a fresh owning wrapper, so two calls return distinct Java objects even for
    // an unchanged setting.
    return new SWIGTYPE_p_OdUInt32(ddkernelJNI.CFxPreferencesDesignResources_GetContentViewType(this.swigCPtr, this), true);
  }
  
  public void SetContentViewType(SWIGTYPE_p_OdUInt32 types) {
    // getCPtr turns a null argument into address 0, which is what the native setter then receives.
    ddkernelJNI.CFxPreferencesDesignResources_SetContentViewType(this.swigCPtr, this, SWIGTYPE_p_OdUInt32.getCPtr(types));
  }
  
  public SWIGTYPE_p_CFxString GetLastAccessedLocation() {
    return new SWIGTYPE_p_CFxString(ddkernelJNI.CFxPreferencesDesignResources_GetLastAccessedLocation(this.swigCPtr, this), true);
  }
  
  public void SetLastAccessedLocation(SWIGTYPE_p_CFxString location) {
    ddkernelJNI.CFxPreferencesDesignResources_SetLastAccessedLocation(this.swigCPtr, this, SWIGTYPE_p_CFxString.getCPtr(location));
  }
  
  public SWIGTYPE_p_CFxString GetHomeLocation() {
    return new SWIGTYPE_p_CFxString(ddkernelJNI.CFxPreferencesDesignResources_GetHomeLocation(this.swigCPtr, this), true);
  }
  
  public void SetHomeLocation(SWIGTYPE_p_CFxString location) {
    ddkernelJNI.CFxPreferencesDesignResources_SetHomeLocation(this.swigCPtr, this, SWIGTYPE_p_CFxString.getCPtr(location));
  }
  
  public SWIGTYPE_p_CFxString GetFavorites() {
    return new SWIGTYPE_p_CFxString(ddkernelJNI.CFxPreferencesDesignResources_GetFavorites(this.swigCPtr, this), true);
  }
  
  public void SetFavorites(SWIGTYPE_p_CFxString favorits) {
    ddkernelJNI.CFxPreferencesDesignResources_SetFavorites(this.swigCPtr, this, SWIGTYPE_p_CFxString.getCPtr(favorits));
  }
  
  /**
   * Plain booleans cross the native boundary directly, with no wrapper or ownership to track.
   */
  public boolean GetTreeVisibilty() {
    return ddkernelJNI.CFxPreferencesDesignResources_GetTreeVisibilty(this.swigCPtr, this);
  }
  
  public void SetTreeVisibilty(boolean visible) {
    ddkernelJNI.CFxPreferencesDesignResources_SetTreeVisibilty(this.swigCPtr, this, visible);
  }
  
  public boolean GetPreviewVisibilty() {
    return ddkernelJNI.CFxPreferencesDesignResources_GetPreviewVisibilty(this.swigCPtr, this);
  }
  
  public void SetPreviewVisibilty(boolean visible) {
    ddkernelJNI.CFxPreferencesDesignResources_SetPreviewVisibilty(this.swigCPtr, this, visible);
  }
}
