/*
 * Wraps a native preferences object that holds output, printer and plot-stamp settings. Each
 * getter and setter forwards to a matching static native method in ddkernelJNI, passing the stored
 * native address together with this wrapper. Boolean, int and double values cross the boundary
 * directly. Values of the SWIGTYPE_p_ wrapper types travel by address, taken from each value's own
 * getCPtr. Lifetime follows an ownership flag: delete, called directly or through finalize, frees
 * the native object only when this wrapper owns it, and afterward the stored address is 0.
 */
package com.pelvaria.swig;

public class CFxPreferencesOutput {
  /**
   * True when this wrapper is responsible for freeing the native object; delete clears it before
   * freeing, so the free happens at most once per wrapper.
   */
  protected transient boolean swigCMemOwn;
  /**
   * Native address of the wrapped object, or 0 once delete has run; it is the first argument of
   * every native call below.
   */
  private transient long swigCPtr;

  /**
   * Protected, so instances are created from this package or from subclasses. The address is
   * stored as given with no check for 0, and cMemoryOwn decides whether delete will free it.
   */
  protected CFxPreferencesOutput(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * Gives the native address for handing an instance to native code, and maps a null reference to
   * 0 instead of throwing.
   */
  protected static long getCPtr(CFxPreferencesOutput obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * Lets the garbage collector run delete, so an owned native object that was never deleted
   * explicitly is still freed; after an explicit delete this does nothing, because the address is
   * already 0.
   */
  protected void finalize() {
    delete();
  }

  /**
   * Synchronized so two threads, or a thread and the finalizer, cannot both see a nonzero owned
   * address and free it twice. Example: an owned wrapper at a nonzero address frees it and ends
   * with address 0 and flag false; a second call sees 0 and returns. A wrapper that does not own
   * its object skips the free and only zeroes the address.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        // Cleared before the native free so that, even if that call throws, this wrapper is no
        // longer marked as owner.
        swigCMemOwn = false;
        ddkernelJNI.delete_CFxPreferencesOutput(swigCPtr);
      }
      // Zeroed whether or not the object was owned, so every later call through this wrapper
      // passes 0 instead of the old address.
      swigCPtr = 0;
    }
  }

  /**
   * The result is built with ownership true, so the returned wrapper, not this object, holds
   * responsibility for the native value handed back, and each call yields a fresh wrapper. Passing
   * this next to the address keeps the wrapper reachable for the whole native call, so finalize
   * cannot run delete partway through it.
   */
  public SWIGTYPE_p_CFxString GetDefaultOutputDevice() {
    return new SWIGTYPE_p_CFxString(ddkernelJNI.CFxPreferencesOutput_GetDefaultOutputDevice(swigCPtr, this), true);
  }

  /**
   * The argument is reduced to its native address through getCPtr, so passing null sends 0 to the
   * native setter. This object keeps no reference to the Java wrapper it was given.
   */
  public void SetDefaultOutputDevice(SWIGTYPE_p_CFxString sDevice) {
    ddkernelJNI.CFxPreferencesOutput_SetDefaultOutputDevice(swigCPtr, this, SWIGTYPE_p_CFxString.getCPtr(sDevice));
  }

  /**
   * Follows the same ownership rule as the string getters: a new wrapper flagged as owner is made
   * around the address that the native call returns.
   */
  public SWIGTYPE_p_OdInt32 GetPrinterSpoolAlert() {
    return new SWIGTYPE_p_OdInt32(ddkernelJNI.CFxPreferencesOutput_GetPrinterSpoolAlert(swigCPtr, this), true);
  }

  public void SetPrinterSpoolAlert(SWIGTYPE_p_OdInt32 nPrinterSpoolAlert) {
    ddkernelJNI.CFxPreferencesOutput_SetPrinterSpoolAlert(swigCPtr, this, SWIGTYPE_p_OdInt32.getCPtr(nPrinterSpoolAlert));
  }

  /**
   * Boolean, int and double settings cross the native boundary by value, so no wrapper or
   * ownership is involved in this accessor or in the other primitive ones.
   */
  public boolean GetPrinterPaperSizeAlert() {
    return ddkernelJNI.CFxPreferencesOutput_GetPrinterPaperSizeAlert(swigCPtr, this);
  }

  public void SetPrinterPaperSizeAlert(boolean bpaperSizeAlert) {
    ddkernelJNI.CFxPreferencesOutput_SetPrinterPaperSizeAlert(swigCPtr, this, bpaperSizeAlert);
  }

  public boolean GetPlotLegacy() {
    return ddkernelJNI.CFxPreferencesOutput_GetPlotLegacy(swigCPtr, this);
  }

  public void SetPlotLegacy(boolean bPlotLegacy) {
    ddkernelJNI.CFxPreferencesOutput_SetPlotLegacy(swigCPtr, this, bPlotLegacy);
  }

  public boolean GetUseLastPlotSettings() {
    return ddkernelJNI.CFxPreferencesOutput_GetUseLastPlotSettings(swigCPtr, this);
  }

  public void SetUseLastPlotSettings(boolean bUseLastPlotSettings) {
    ddkernelJNI.CFxPreferencesOutput_SetUseLastPlotSettings(swigCPtr, this, bUseLastPlotSettings);
  }

  public SWIGTYPE_p_CFxString GetDefaultPlotStyleTable() {
    return new SWIGTYPE_p_CFxString(ddkernelJNI.CFxPreferencesOutput_GetDefaultPlotStyleTable(swigCPtr, this), true);
  }

  public void SetDefaultPlotStyleTable(SWIGTYPE_p_CFxString sDefaultPlotStyleTable) {
    ddkernelJNI.CFxPreferencesOutput_SetDefaultPlotStyleTable(swigCPtr, this, SWIGTYPE_p_CFxString.getCPtr(sDefaultPlotStyleTable));
  }

  public boolean GetAutoSavePlotLog() {
    return ddkernelJNI.CFxPreferencesOutput_GetAutoSavePlotLog(swigCPtr, this);
  }

  public void SetAutoSavePlotLog(boolean bAutoSavePlotLog) {
    ddkernelJNI.CFxPreferencesOutput_SetAutoSavePlotLog(swigCPtr, this, bAutoSavePlotLog);
  }

  public boolean GetSaveContinuousPlotLog() {
    return ddkernelJNI.CFxPreferencesOutput_GetSaveContinuousPlotLog(swigCPtr, this);
  }

  public void SetSaveContinuousPlotLog(boolean bSaveContinuousPlotLog) {
    ddkernelJNI.CFxPreferencesOutput_SetSaveContinuousPlotLog(swigCPtr, this, bSaveContinuousPlotLog);
  }

  public SWIGTYPE_p_CFxString GetRecentPrinterName() {
    return new SWIGTYPE_p_CFxString(ddkernelJNI.CFxPreferencesOutput_GetRecentPrinterName(swigCPtr, this), true);
  }

  public void SetRecentPrinterName(SWIGTYPE_p_CFxString sRecentPrinterName) {
    ddkernelJNI.CFxPreferencesOutput_SetRecentPrinterName(swigCPtr, this, SWIGTYPE_p_CFxString.getCPtr(sRecentPrinterName));
  }

  public boolean GetSaveChangesToLayout() {
    return ddkernelJNI.CFxPreferencesOutput_GetSaveChangesToLayout(swigCPtr, this);
  }

  public void SetSaveChangesToLayout(boolean bSaveChangesToLayout) {
    ddkernelJNI.CFxPreferencesOutput_SetSaveChangesToLayout(swigCPtr, this, bSaveChangesToLayout);
  }

  public SWIGTYPE_p_CFxString GetBatchPrintOutputPath() {
    return new SWIGTYPE_p_CFxString(ddkernelJNI.CFxPreferencesOutput_GetBatchPrintOutputPath(swigCPtr, this), true);
  }

  public void SetBatchPrintOutputPath(SWIGTYPE_p_CFxString sBatchPrintOutputPath) {
    ddkernelJNI.CFxPreferencesOutput_SetBatchPrintOutputPath(swigCPtr, this, SWIGTYPE_p_CFxString.getCPtr(sBatchPrintOutputPath));
  }

/* PlotStamp options */
  public boolean GetPlotStampDisplayPlotStamp() {
    // The plot-stamp accessors from here to the end keep the same pattern, each pairing a getter
    // and a setter over one native setting.
    return ddkernelJNI.CFxPreferencesOutput_GetPlotStampDisplayPlotStamp(swigCPtr, this);
  }

  public void SetPlotStampDisplayPlotStamp(boolean bPlotStampDisplayPlotStamp) {
    ddkernelJNI.CFxPreferencesOutput_SetPlotStampDisplayPlotStamp(swigCPtr, this, bPlotStampDisplayPlotStamp);
  }

  public boolean GetPlotStampDisplayDrawingName() {
    return ddkernelJNI.CFxPreferencesOutput_GetPlotStampDisplayDrawingName(swigCPtr, this);
  }

  public void SetPlotStampDisplayDrawingName(boolean bPlotStampDisplayDrawingName) {
    ddkernelJNI.CFxPreferencesOutput_SetPlotStampDisplayDrawingName(swigCPtr, this, bPlotStampDisplayDrawingName);
  }

  public boolean GetPlotStampDisplayLayoutName() {
    return ddkernelJNI.CFxPreferencesOutput_GetPlotStampDisplayLayoutName(swigCPtr, this);
  }

  public void SetPlotStampDisplayLayoutName(boolean bPlotStampDisplayLayoutName) {
    ddkernelJNI.CFxPreferencesOutput_SetPlotStampDisplayLayoutName(swigCPtr, this, bPlotStampDisplayLayoutName);
  }

  public boolean GetPlotStampDisplayDate() {
    return ddkernelJNI.CFxPreferencesOutput_GetPlotStampDisplayDate(swigCPtr, this);
  }

  public void SetPlotStampDisplayDate(boolean bPlotStampDisplayDate) {
    ddkernelJNI.CFxPreferencesOutput_SetPlotStampDisplayDate(swigCPtr, this, bPlotStampDisplayDate);
  }

  public boolean GetPlotStampDisplayLoginName() {
    return ddkernelJNI.CFxPreferencesOutput_GetPlotStampDisplayLoginName(swigCPtr, this);
  }

  public void SetPlotStampDisplayLoginName(boolean bPlotStampDisplayLoginName) {
    ddkernelJNI.CFxPreferencesOutput_SetPlotStampDisplayLoginName(swigCPtr, this, bPlotStampDisplayLoginName);
  }

  public boolean GetPlotStampDisplayPlotDeviceName() {
    return ddkernelJNI.CFxPreferencesOutput_GetPlotStampDisplayPlotDeviceName(swigCPtr, this);
  }

  public void SetPlotStampDisplayPlotDeviceName(boolean bPlotStampDisplayPlotDeviceName) {
    ddkernelJNI.CFxPreferencesOutput_SetPlotStampDisplayPlotDeviceName(swigCPtr, this, bPlotStampDisplayPlotDeviceName);
  }

  public boolean GetPlotStampDisplayPaperSize() {
    return ddkernelJNI.CFxPreferencesOutput_GetPlotStampDisplayPaperSize(swigCPtr, this);
  }

  public void SetPlotStampDisplayPaperSize(boolean bPlotStampDisplayPaperSize) {
    ddkernelJNI.CFxPreferencesOutput_SetPlotStampDisplayPaperSize(swigCPtr, this, bPlotStampDisplayPaperSize);
  }

  public boolean GetPlotStampDisplayPlotScale() {
    return ddkernelJNI.CFxPreferencesOutput_GetPlotStampDisplayPlotScale(swigCPtr, this);
  }

  public void SetPlotStampDisplayPlotScale(boolean bPlotStampDisplayPlotScale) {
    ddkernelJNI.CFxPreferencesOutput_SetPlotStampDisplayPlotScale(swigCPtr, this, bPlotStampDisplayPlotScale);
  }

  /**
   * Each call returns a new owning wrapper, so two calls give two distinct wrapper objects, each
   * responsible for its own native value.
   */
  public SWIGTYPE_p_CFxString GetPlotStampUserFields() {
    return new SWIGTYPE_p_CFxString(ddkernelJNI.CFxPreferencesOutput_GetPlotStampUserFields(swigCPtr, this), true);
  }

  public void SetPlotStampUserFields(SWIGTYPE_p_CFxString sPlotStampUserFields) {
    ddkernelJNI.CFxPreferencesOutput_SetPlotStampUserFields(swigCPtr, this, SWIGTYPE_p_CFxString.getCPtr(sPlotStampUserFields));
  }

  public boolean GetPlotStampWriteToLogFile() {
    return ddkernelJNI.CFxPreferencesOutput_GetPlotStampWriteToLogFile(swigCPtr, this);
  }

  public void SetPlotStampWriteToLogFile(boolean bPlotStampWriteToLogFile) {
    ddkernelJNI.CFxPreferencesOutput_SetPlotStampWriteToLogFile(swigCPtr, this, bPlotStampWriteToLogFile);
  }

  public SWIGTYPE_p_CFxString GetPlotStampLogFilePath() {
    return new SWIGTYPE_p_CFxString(ddkernelJNI.CFxPreferencesOutput_GetPlotStampLogFilePath(swigCPtr, this), true);
  }

  public void SetPlotStampLogFilePath(SWIGTYPE_p_CFxString sPlotStampLogFilePath) {
    ddkernelJNI.CFxPreferencesOutput_SetPlotStampLogFilePath(swigCPtr, this, SWIGTYPE_p_CFxString.getCPtr(sPlotStampLogFilePath));
  }

  /**
   * Int settings such as location, orientation, relativity and units pass through unchanged. This
   * class applies no range check, so any int reaches the native side.
   */
  public int GetPlotStampLocation() {
    return ddkernelJNI.CFxPreferencesOutput_GetPlotStampLocation(swigCPtr, this);
  }

  public void SetPlotStampLocation(int iLocation) {
    ddkernelJNI.CFxPreferencesOutput_SetPlotStampLocation(swigCPtr, this, iLocation);
  }

  public int GetPlotStampOrientation() {
    return ddkernelJNI.CFxPreferencesOutput_GetPlotStampOrientation(swigCPtr, this);
  }

  public void SetPlotStampOrientation(int iOrientation) {
    ddkernelJNI.CFxPreferencesOutput_SetPlotStampOrientation(swigCPtr, this, iOrientation);
  }

  public boolean GetPlotStampUpsideDown() {
    return ddkernelJNI.CFxPreferencesOutput_GetPlotStampUpsideDown(swigCPtr, this);
  }

  public void SetPlotStampUpsideDown(boolean bPlotStampUpsideDown) {
    ddkernelJNI.CFxPreferencesOutput_SetPlotStampUpsideDown(swigCPtr, this, bPlotStampUpsideDown);
  }

  public int GetPlotStampRelativity() {
    return ddkernelJNI.CFxPreferencesOutput_GetPlotStampRelativity(swigCPtr, this);
  }

  public void SetPlotStampRelativity(int iRelativity) {
    ddkernelJNI.CFxPreferencesOutput_SetPlotStampRelativity(swigCPtr, this, iRelativity);
  }

  /**
   * Offsets and font sizes are doubles passed as they are; nothing here rejects negative, zero or
   * NaN values.
   */
  public double GetPlotStampOffsetX() {
    return ddkernelJNI.CFxPreferencesOutput_GetPlotStampOffsetX(swigCPtr, this);
  }

  public void SetPlotStampOffsetX(double dOffsetX) {
    ddkernelJNI.CFxPreferencesOutput_SetPlotStampOffsetX(swigCPtr, this, dOffsetX);
  }

  public double GetPlotStampOffsetY() {
    return ddkernelJNI.CFxPreferencesOutput_GetPlotStampOffsetY(swigCPtr, this);
  }

  public void SetPlotStampOffsetY(double dOffsetY) {
    ddkernelJNI.CFxPreferencesOutput_SetPlotStampOffsetY(swigCPtr, this, dOffsetY);
  }

  public double GetPlotStampPixelOffsetX() {
    return ddkernelJNI.CFxPreferencesOutput_GetPlotStampPixelOffsetX(swigCPtr, this);
  }

  public void SetPlotStampPixelOffsetX(double dPixelOffsetX) {
    ddkernelJNI.CFxPreferencesOutput_SetPlotStampPixelOffsetX(swigCPtr, this, dPixelOffsetX);
  }

  public double GetPlotStampPixelOffsetY() {
    return ddkernelJNI.CFxPreferencesOutput_GetPlotStampPixelOffsetY(swigCPtr, this);
  }

  public void SetPlotStampPixelOffsetY(double dPixelOffsetY) {
    ddkernelJNI.CFxPreferencesOutput_SetPlotStampPixelOffsetY(swigCPtr, this, dPixelOffsetY);
  }

  /**
   * As with the other string getters, the result owns the native value it wraps, and the caller
   * decides when it is released.
   */
  public SWIGTYPE_p_CFxString GetPlotStampFontName() {
    return new SWIGTYPE_p_CFxString(ddkernelJNI.CFxPreferencesOutput_GetPlotStampFontName(swigCPtr, this), true);
  }

  public void SetPlotStampFontName(SWIGTYPE_p_CFxString sFontName) {
    ddkernelJNI.CFxPreferencesOutput_SetPlotStampFontName(swigCPtr, this, SWIGTYPE_p_CFxString.getCPtr(sFontName));
  }

  public double GetPlotStampFontSize() {
    return ddkernelJNI.CFxPreferencesOutput_GetPlotStampFontSize(swigCPtr, this);
  }

  public void SetPlotStampFontSize(double dFontSize) {
    ddkernelJNI.CFxPreferencesOutput_SetPlotStampFontSize(swigCPtr, this, dFontSize);
  }

  public double GetPlotStampPixelFontSize() {
    return ddkernelJNI.CFxPreferencesOutput_GetPlotStampPixelFontSize(swigCPtr, this);
  }

  public void SetPlotStampPixelFontSize(double dPixelFontSize) {
    ddkernelJNI.CFxPreferencesOutput_SetPlotStampPixelFontSize(swigCPtr, this, dPixelFontSize);
  }

  public boolean GetPlotStampOnSingleLine() {
    return ddkernelJNI.CFxPreferencesOutput_GetPlotStampOnSingleLine(swigCPtr, this);
  }

  public void SetPlotStampOnSingleLine(boolean bPlotStampOnSingleLine) {
    ddkernelJNI.CFxPreferencesOutput_SetPlotStampOnSingleLine(swigCPtr, this, bPlotStampOnSingleLine);
  }

  /**
   * Returned unchanged from the native getter; this wrapper stores no copy, so every read goes
   * back to the native object.
   */
  public int GetPlotStampUnits() {
    return ddkernelJNI.CFxPreferencesOutput_GetPlotStampUnits(swigCPtr, this);
  }

  public void SetPlotStampUnits(int iUnits) {
    ddkernelJNI.CFxPreferencesOutput_SetPlotStampUnits(swigCPtr, this, iUnits);
  }

  public SWIGTYPE_p_CFxString GetPlotStampFile() {
    return new SWIGTYPE_p_CFxString(ddkernelJNI.CFxPreferencesOutput_GetPlotStampFile(swigCPtr, this), true);
  }

  /**
   * Sends the address of the given wrapper along with this object's own address; after delete that
   * own address is 0, and 0 is what the native setter receives.
   */
  public void SetPlotStampFile(SWIGTYPE_p_CFxString sPlotStampFile) {
    ddkernelJNI.CFxPreferencesOutput_SetPlotStampFile(swigCPtr, this, SWIGTYPE_p_CFxString.getCPtr(sPlotStampFile));
  }

}
