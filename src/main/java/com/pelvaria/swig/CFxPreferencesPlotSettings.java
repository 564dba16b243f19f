/*
 * Holds a Java handle to a native plot-settings object and forwards every property read and write
 * to static methods of ddkernelJNI, always passing the stored native pointer together with this
 * wrapper. Each scalar property (boolean or double) crosses the boundary by value. String and
 * 32/64-bit integer properties travel as opaque SWIGTYPE_p_* wrappers that hold a native address.
 * Getters build a new wrapper around the returned address and set its ownership flag to true.
 * Setters hand over only the raw address of the argument. The wrapper's lifetime ends through
 * delete, called directly or from finalize, after which the stored pointer is 0.
 */
package com.pelvaria.swig;

public class CFxPreferencesPlotSettings {
  /**
   * Address of the native plot-settings object. Every accessor below passes it unchanged, so after
   * delete they all pass 0 to ddkernelJNI.
   */
  private long swigCPtr;
  /**
   * When true, delete frees the native object; when false, delete only detaches this wrapper and
   * leaves the native object alive.
   */
  protected boolean swigCMemOwn;

  /**
   * Protected, so only this package or subclasses can wrap a raw address; cMemoryOwn decides
   * whether this wrapper will free it.
   */
  protected CFxPreferencesPlotSettings(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * Maps a null wrapper to 0, so callers elsewhere in the package can pass an absent settings
   * object as a zero address without a null check.
   */
  protected static long getCPtr(CFxPreferencesPlotSettings obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * Garbage collection ends in the same delete path as an explicit call; because delete zeroes the
   * pointer, a finalize after an explicit delete does nothing.
   */
  @Override
  protected void finalize() {
    delete();
  }

  /**
   * Ownership is cleared before the native delete, and the pointer is zeroed whether or not this
   * wrapper owned it. A second call therefore finds 0 and returns at once. Being synchronized, two
   * threads (for example the finalizer and user code) cannot both reach the native delete.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        ddkernelJNI.delete_CFxPreferencesPlotSettings(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * The returned address is wrapped with its ownership flag set to true; each call yields a
   * separate wrapper.
   */
  public SWIGTYPE_p_CFxString GetPlotCfgName() {
    return new SWIGTYPE_p_CFxString(ddkernelJNI.CFxPreferencesPlotSettings_GetPlotCfgName(swigCPtr, this), true);
  }

  /**
   * Only the raw address of b is passed; the Java object b itself is neither stored nor marked as
   * no longer owning.
   */
  public void SetPlotCfgName(SWIGTYPE_p_CFxString b) {
    ddkernelJNI.CFxPreferencesPlotSettings_SetPlotCfgName(swigCPtr, this, SWIGTYPE_p_CFxString.getCPtr(b));
  }

  public SWIGTYPE_p_CFxString GetCanonicalMediaName() {
    return new SWIGTYPE_p_CFxString(ddkernelJNI.CFxPreferencesPlotSettings_GetCanonicalMediaName(swigCPtr, this), true);
  }

  public void SetCanonicalMediaName(SWIGTYPE_p_CFxString b) {
    ddkernelJNI.CFxPreferencesPlotSettings_SetCanonicalMediaName(swigCPtr, this, SWIGTYPE_p_CFxString.getCPtr(b));
  }

  /**
   * Booleans cross the native boundary by value, so no wrapper object is created for either
   * direction.
   */
  public boolean GetUseStandardScale() {
    return ddkernelJNI.CFxPreferencesPlotSettings_GetUseStandardScale(swigCPtr, this);
  }

  public void SetUseStandardScale(boolean b) {
    ddkernelJNI.CFxPreferencesPlotSettings_SetUseStandardScale(swigCPtr, this, b);
  }

  /**
   * The 32-bit integer comes back as an opaque wrapper rather than a Java int, so its value is not
   * readable from Java through this class.
   */
  public SWIGTYPE_p_OdInt32 GetStdScaleType() {
    return new SWIGTYPE_p_OdInt32(ddkernelJNI.CFxPreferencesPlotSettings_GetStdScaleType(swigCPtr, this), true);
  }

  public void SetStdScaleType(SWIGTYPE_p_OdInt32 b) {
    ddkernelJNI.CFxPreferencesPlotSettings_SetStdScaleType(swigCPtr, this, SWIGTYPE_p_OdInt32.getCPtr(b));
  }

  /**
   * Numerator and denominator are separate native values read and written independently; nothing
   * in this class combines them into a ratio or checks them against each other.
   */
  public double GetCustomPrintScaleNumerator() {
    return ddkernelJNI.CFxPreferencesPlotSettings_GetCustomPrintScaleNumerator(swigCPtr, this);
  }

  public void SetCustomPrintScaleNumerator(double b) {
    ddkernelJNI.CFxPreferencesPlotSettings_SetCustomPrintScaleNumerator(swigCPtr, this, b);
  }

  public double GetCustomPrintScaleDenominator() {
    return ddkernelJNI.CFxPreferencesPlotSettings_GetCustomPrintScaleDenominator(swigCPtr, this);
  }

  public void SetCustomPrintScaleDenominator(double b) {
    ddkernelJNI.CFxPreferencesPlotSettings_SetCustomPrintScaleDenominator(swigCPtr, this, b);
  }

  public SWIGTYPE_p_OdInt32 GetPlotType() {
    return new SWIGTYPE_p_OdInt32(ddkernelJNI.CFxPreferencesPlotSettings_GetPlotType(swigCPtr, this), true);
  }

  public void SetPlotType(SWIGTYPE_p_OdInt32 b) {
    ddkernelJNI.CFxPreferencesPlotSettings_SetPlotType(swigCPtr, this, SWIGTYPE_p_OdInt32.getCPtr(b));
  }

  /**
   * The handle is a 64-bit unsigned value, carried as an opaque wrapper because Java has no
   * unsigned long of that kind.
   */
  public SWIGTYPE_p_OdUInt64 GetPlotViewHandle() {
    return new SWIGTYPE_p_OdUInt64(ddkernelJNI.CFxPreferencesPlotSettings_GetPlotViewHandle(swigCPtr, this), true);
  }

  public void SetPlotViewHandle(SWIGTYPE_p_OdUInt64 b) {
    ddkernelJNI.CFxPreferencesPlotSettings_SetPlotViewHandle(swigCPtr, this, SWIGTYPE_p_OdUInt64.getCPtr(b));
  }

  /**
   * The window area is six independent doubles (X, Y and Z, each with a min and a max), each with
   * its own getter and setter.
   */
  public double GetPlotWindowAreaXMin() {
    return ddkernelJNI.CFxPreferencesPlotSettings_GetPlotWindowAreaXMin(swigCPtr, this);
  }

  public double GetPlotWindowAreaXMax() {
    return ddkernelJNI.CFxPreferencesPlotSettings_GetPlotWindowAreaXMax(swigCPtr, this);
  }

  public double GetPlotWindowAreaYMin() {
    return ddkernelJNI.CFxPreferencesPlotSettings_GetPlotWindowAreaYMin(swigCPtr, this);
  }

  public double GetPlotWindowAreaYMax() {
    return ddkernelJNI.CFxPreferencesPlotSettings_GetPlotWindowAreaYMax(swigCPtr, this);
  }

  /**
   * Each bound is written on its own; this class does not compare a min with its max, so a caller
   * setting a new area must write all bounds it needs.
   */
  public void SetPlotWindowAreaXMin(double b) {
    ddkernelJNI.CFxPreferencesPlotSettings_SetPlotWindowAreaXMin(swigCPtr, this, b);
  }

  public void SetPlotWindowAreaXMax(double b) {
    ddkernelJNI.CFxPreferencesPlotSettings_SetPlotWindowAreaXMax(swigCPtr, this, b);
  }

  public void SetPlotWindowAreaYMin(double b) {
    ddkernelJNI.CFxPreferencesPlotSettings_SetPlotWindowAreaYMin(swigCPtr, this, b);
  }

  public void SetPlotWindowAreaYMax(double b) {
    ddkernelJNI.CFxPreferencesPlotSettings_SetPlotWindowAreaYMax(swigCPtr, this, b);
  }

  /**
   * Z bounds follow the same pattern as X and Y and are passed through unchanged.
   */
  public double GetPlotWindowAreaZMin() {
    return ddkernelJNI.CFxPreferencesPlotSettings_GetPlotWindowAreaZMin(swigCPtr, this);
  }

  public double GetPlotWindowAreaZMax() {
    return ddkernelJNI.CFxPreferencesPlotSettings_GetPlotWindowAreaZMax(swigCPtr, this);
  }

  public void SetPlotWindowAreaZMin(double b) {
    ddkernelJNI.CFxPreferencesPlotSettings_SetPlotWindowAreaZMin(swigCPtr, this, b);
  }

  public void SetPlotWindowAreaZMax(double b) {
    ddkernelJNI.CFxPreferencesPlotSettings_SetPlotWindowAreaZMax(swigCPtr, this, b);
  }

  public boolean GetPlotCentered() {
    return ddkernelJNI.CFxPreferencesPlotSettings_GetPlotCentered(swigCPtr, this);
  }

  public void SetPlotCentered(boolean b) {
    ddkernelJNI.CFxPreferencesPlotSettings_SetPlotCentered(swigCPtr, this, b);
  }

  /**
   * Rotation is an opaque 32-bit wrapper like the other integer settings; the getter's result has
   * its ownership flag set to true.
   */
  public SWIGTYPE_p_OdInt32 GetPlotRotation() {
    return new SWIGTYPE_p_OdInt32(ddkernelJNI.CFxPreferencesPlotSettings_GetPlotRotation(swigCPtr, this), true);
  }

  public void SetPlotRotation(SWIGTYPE_p_OdInt32 b) {
    ddkernelJNI.CFxPreferencesPlotSettings_SetPlotRotation(swigCPtr, this, SWIGTYPE_p_OdInt32.getCPtr(b));
  }

  public boolean GetPrintLineweights() {
    return ddkernelJNI.CFxPreferencesPlotSettings_GetPrintLineweights(swigCPtr, this);
  }

  public void SetPrintLineweights(boolean b) {
    ddkernelJNI.CFxPreferencesPlotSettings_SetPrintLineweights(swigCPtr, this, b);
  }

  public SWIGTYPE_p_OdInt32 GetShadePlotResLevel() {
    return new SWIGTYPE_p_OdInt32(ddkernelJNI.CFxPreferencesPlotSettings_GetShadePlotResLevel(swigCPtr, this), true);
  }

  public void SetShadePlotResLevel(SWIGTYPE_p_OdInt32 b) {
    ddkernelJNI.CFxPreferencesPlotSettings_SetShadePlotResLevel(swigCPtr, this, SWIGTYPE_p_OdInt32.getCPtr(b));
  }

  public SWIGTYPE_p_OdInt32 GetShadePlotCustomDPI() {
    return new SWIGTYPE_p_OdInt32(ddkernelJNI.CFxPreferencesPlotSettings_GetShadePlotCustomDPI(swigCPtr, this), true);
  }

  public void SetShadePlotCustomDPI(SWIGTYPE_p_OdInt32 b) {
    ddkernelJNI.CFxPreferencesPlotSettings_SetShadePlotCustomDPI(swigCPtr, this, SWIGTYPE_p_OdInt32.getCPtr(b));
  }

  public boolean GetPrintToFile() {
    return ddkernelJNI.CFxPreferencesPlotSettings_GetPrintToFile(swigCPtr, this);
  }

  public void SetPrintToFile(boolean b) {
    ddkernelJNI.CFxPreferencesPlotSettings_SetPrintToFile(swigCPtr, this, b);
  }

  public boolean GetPrintStamp() {
    return ddkernelJNI.CFxPreferencesPlotSettings_GetPrintStamp(swigCPtr, this);
  }

  public void SetPrintStamp(boolean b) {
    ddkernelJNI.CFxPreferencesPlotSettings_SetPrintStamp(swigCPtr, this, b);
  }

  public SWIGTYPE_p_OdInt32 GetPlotPaperUnits() {
    return new SWIGTYPE_p_OdInt32(ddkernelJNI.CFxPreferencesPlotSettings_GetPlotPaperUnits(swigCPtr, this), true);
  }

  public void SetPlotPaperUnits(SWIGTYPE_p_OdInt32 b) {
    ddkernelJNI.CFxPreferencesPlotSettings_SetPlotPaperUnits(swigCPtr, this, SWIGTYPE_p_OdInt32.getCPtr(b));
  }

  /**
   * Offsets are plain doubles passed by value in both directions.
   */
  public void SetPrintOffsetX(double b) {
    ddkernelJNI.CFxPreferencesPlotSettings_SetPrintOffsetX(swigCPtr, this, b);
  }

  public double GetPrintOffsetX() {
    return ddkernelJNI.CFxPreferencesPlotSettings_GetPrintOffsetX(swigCPtr, this);
  }

  public void SetPrintOffsetY(double b) {
    ddkernelJNI.CFxPreferencesPlotSettings_SetPrintOffsetY(swigCPtr, this, b);
  }

  public double GetPrintOffsetY() {
    return ddkernelJNI.CFxPreferencesPlotSettings_GetPrintOffsetY(swigCPtr, this);
  }

  /**
   * Like the other string properties, the style-sheet name is exchanged as an opaque native string
   * wrapper, not a Java String.
   */
  public SWIGTYPE_p_CFxString GetCurrentStyleSheet() {
    return new SWIGTYPE_p_CFxString(ddkernelJNI.CFxPreferencesPlotSettings_GetCurrentStyleSheet(swigCPtr, this), true);
  }

  public void SetCurrentStyleSheet(SWIGTYPE_p_CFxString b) {
    ddkernelJNI.CFxPreferencesPlotSettings_SetCurrentStyleSheet(swigCPtr, this, SWIGTYPE_p_CFxString.getCPtr(b));
  }

  /**
   * Boolean flag read and written by value through ddkernelJNI, like the other flags here.
   */
  public boolean GetPlotPlotStyles() {
    return ddkernelJNI.CFxPreferencesPlotSettings_GetPlotPlotStyles(swigCPtr, this);
  }

  public void SetPlotPlotStyles(boolean b) {
    ddkernelJNI.CFxPreferencesPlotSettings_SetPlotPlotStyles(swigCPtr, this, b);
  }

}
