/*
 * Wraps a native preferences object, held as a raw address, and hands out typed wrappers for each
 * preference category. Each accessor asks ddkernelJNI for the category's address and wraps a
 * nonzero result with the ownership flag false, so those wrappers borrow memory rather than own
 * it. delete, called directly or from finalize, releases the native object only when this wrapper
 * was built as its owner.
 */
package com.pelvaria.swig;

public class CFxPreferences {
  /**
   * True when this wrapper must free the native object; delete clears it before the native call so
   * a repeated delete, such as the finalizer after an explicit call, frees nothing twice.
   */
  protected boolean swigCMemOwn;
  /**
   * Native address, or 0 once deleted; getCPtr also reports 0 for a null wrapper.
   */
  private long swigCPtr;
  
  public CFxPreferences(long cPtr, boolean cMemoryOwn) {
    this.swigCMemOwn = cMemoryOwn;
    this.swigCPtr = cPtr;
  }
  
  protected static long getCPtr(CFxPreferences obj) {
    return (obj == null) ? 0L : obj.swigCPtr;
  }
  
  protected void finalize() {
    delete();
  }
  
  /**
   * Synchronized so an explicit call and the finalizer cannot both act on the same nonzero
   * address. A borrowed wrapper, with the owner flag false, only forgets its address and leaves
   * the native object alone.
   */
  public synchronized void delete() {
    if (this.swigCPtr != 0L) {
      if (this.swigCMemOwn) {
        this.swigCMemOwn = false;
        ddkernelJNI.delete_CFxPreferences(this.swigCPtr);
      } 
      this.swigCPtr = 0L;
    } 
  }
  
  public CFxPreferencesDisplay Display() {
    // Passing this alongside the address keeps the wrapper reachable for the whole native call, so
    // finalize cannot free the object mid-call. A 0 result maps to null rather than to a wrapper
    // around address 0, and every accessor below follows the same pattern.
    long cPtr = ddkernelJNI.CFxPreferences_Display(this.swigCPtr, this);
    return (cPtr == 0L) ? null : new CFxPreferencesDisplay(cPtr, false);
  }
  
  public CFxPreferencesDrafting Drafting() {
    long cPtr = ddkernelJNI.CFxPreferences_Drafting(this.swigCPtr, this);
    return (cPtr == 0L) ? null : new CFxPreferencesDrafting(cPtr, false);
  }
  
  public CFxPreferencesOpenSave OpenSave() {
    long cPtr = ddkernelJNI.CFxPreferences_OpenSave(this.swigCPtr, this);
    return (cPtr == 0L) ? null : new CFxPreferencesOpenSave(cPtr, false);
  }
  
  public CFxPreferencesOutput Output() {
    long cPtr = ddkernelJNI.CFxPreferences_Output(this.swigCPtr, this);
    return (cPtr == 0L) ? null : new CFxPreferencesOutput(cPtr, false);
  }
  
  public CFxPreferencesPlotSettings PlotSettings() {
    long cPtr = ddkernelJNI.CFxPreferences_PlotSettings(this.swigCPtr, this);
    return (cPtr == 0L) ? null : new CFxPreferencesPlotSettings(cPtr, false);
  }
  
  public CFxPreferencesSelection Selection() {
    long cPtr = ddkernelJNI.CFxPreferences_Selection(this.swigCPtr, this);
    return (cPtr == 0L) ? null : new CFxPreferencesSelection(cPtr, false);
  }
  
  public CFxPreferencesSystem System() {
    long cPtr = ddkernelJNI.CFxPreferences_System(this.swigCPtr, this);
    return (cPtr == 0L) ? null : new CFxPreferencesSystem(cPtr, false);
  }
  
  public CFxPreferencesUser User() {
    long cPtr = ddkernelJNI.CFxPreferences_User(this.swigCPtr, this);
    return (cPtr == 0L) ? null : new CFxPreferencesUser(cPtr, false);
  }
  
  public CFxPreferencesEnterpoint Enterpoint() {
    long cPtr = ddkernelJNI.CFxPreferences_Enterpoint(this.swigCPtr, this);
    return (cPtr == 0L) ? null : new CFxPreferencesEnterpoint(cPtr, false);
  }
  
  public CFxPreferencesMatrixToolbar MatrixToolbar() {
    long cPtr = ddkernelJNI.CFxPreferences_MatrixToolbar(this.swigCPtr, this);
    return (cPtr == 0L) ? null : new CFxPreferencesMatrixToolbar(cPtr, false);
  }
  
  public CFxPreferencesHatch Hatch() {
    long cPtr = ddkernelJNI.CFxPreferences_Hatch(this.swigCPtr, this);
    return (cPtr == 0L) ? null : new CFxPreferencesHatch(cPtr, false);
  }
  
  public CFxPreferencesPackAndGo PackAndGo() {
    long cPtr = ddkernelJNI.CFxPreferences_PackAndGo(this.swigCPtr, this);
    return (cPtr == 0L) ? null : new CFxPreferencesPackAndGo(cPtr, false);
  }
  
  public CFxPreferencesDwgStandards StandardCompliantDwg() {
    long cPtr = ddkernelJNI.CFxPreferences_StandardCompliantDwg(this.swigCPtr, this);
    return (cPtr == 0L) ? null : new CFxPreferencesDwgStandards(cPtr, false);
  }
  
  public CFxPreferencesDesignResources DesignResources() {
    long cPtr = ddkernelJNI.CFxPreferences_DesignResources(this.swigCPtr, this);
    return (cPtr == 0L) ? null : new CFxPreferencesDesignResources(cPtr, false);
  }
  
  public CFxPreferencesTablet Tablet() {
    long cPtr = ddkernelJNI.CFxPreferences_Tablet(this.swigCPtr, this);
    return (cPtr == 0L) ? null : new CFxPreferencesTablet(cPtr, false);
  }
  
  public CFxPreferencesTouch Touch() {
    long cPtr = ddkernelJNI.CFxPreferences_Touch(this.swigCPtr, this);
    return (cPtr == 0L) ? null : new CFxPreferencesTouch(cPtr, false);
  }
}
