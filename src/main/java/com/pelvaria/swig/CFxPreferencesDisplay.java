/*
 * Holds the address of a display preferences object that lives outside the Java heap, and exposes
 * its settings as Get/Set pairs. Each pair forwards to a static method of ddkernelJNI, passing
 * that address together with this object. Boolean settings pass and return plain Java booleans.
 * Integer, colour and string settings travel as SWIGTYPE_p_OdInt32, SWIGTYPE_p_OdUInt32 or
 * SWIGTYPE_p_CFxString wrappers around addresses. The constructor sets the address and an
 * ownership flag, every accessor reads them, and delete, which finalize also calls, clears them.
 */
package com.pelvaria.swig;

public class CFxPreferencesDisplay {
    /**
     * True while this wrapper is responsible for freeing the object at swigCPtr; delete clears it
     * before freeing, so the free is requested at most once.
     */
    protected boolean swigCMemOwn;
    /**
     * Address handed to every ddkernelJNI call; 0 means no object, which is what delete leaves
     * behind and what getCPtr returns for null.
     */
    private long swigCPtr;

    /**
     * Protected, so instances come from subclasses or same-package code that already holds an
     * address; cMemoryOwn decides whether delete will free it or only forget it.
     */
    protected CFxPreferencesDisplay(long cPtr, boolean cMemoryOwn){
        swigCMemOwn = cMemoryOwn;
        swigCPtr = cPtr;
    }

    /**
     * Unwraps an instance into its raw address for passing to ddkernelJNI, mapping a null
     * reference to 0 instead of throwing.
     */
    protected static long getCPtr(CFxPreferencesDisplay obj){
        return (obj == null) ? 0 : obj.swigCPtr;
    }

    /**
     * Runs delete when the garbage collector reclaims this wrapper, so an owned object is freed
     * even if delete was never called; after an explicit delete, this finds swigCPtr already 0 and
     * does nothing.
     */
    @Override
    protected void finalize() {
        delete();
    }

    /**
     * Synchronized so that two threads, or a thread and the finalizer, cannot both pass the checks
     * and free twice. An unowned address is only forgotten, not freed, and in both cases swigCPtr
     * ends at 0, so a repeat delete does nothing and later accessors pass 0 as the address.
     */
    public synchronized void delete(){
        if (swigCPtr != 0) {
            if (swigCMemOwn) {
                // Cleared before the free call, so even if that call throws, a later delete will
                // not try to free the same object again.
                swigCMemOwn = false;
                ddkernelJNI.delete_CFxPreferencesDisplay(swigCPtr);
            }
            // Reached for owned and unowned objects alike, detaching this wrapper from the
            // address.
            swigCPtr = 0;
        }
    }

    /**
     * Boolean settings such as this one cross to ddkernelJNI as plain Java booleans with no
     * wrapper object, and each Set counterpart passes the new value straight through.
     */
    public boolean GetLayoutDisplayMargins() {
        return ddkernelJNI.CFxPreferencesDisplay_GetLayoutDisplayMargins(swigCPtr, this);
    }

    public void SetLayoutDisplayMargins(boolean value) {
        ddkernelJNI.CFxPreferencesDisplay_SetLayoutDisplayMargins(swigCPtr, this, value);
    }

    public boolean GetLayoutDisplayPaper() {
        return ddkernelJNI.CFxPreferencesDisplay_GetLayoutDisplayPaper(swigCPtr, this);
    }

    public void SetLayoutDisplayPaper(boolean value) {
        ddkernelJNI.CFxPreferencesDisplay_SetLayoutDisplayPaper(swigCPtr, this, value);
    }

    public boolean GetLayoutDisplayPaperShadow() {
        return ddkernelJNI.CFxPreferencesDisplay_GetLayoutDisplayPaperShadow(swigCPtr, this);
    }

    public void SetLayoutDisplayPaperShadow(boolean value) {
        ddkernelJNI.CFxPreferencesDisplay_SetLayoutDisplayPaperShadow(swigCPtr, this, value);
    }

    public boolean GetLayoutShowPlotSetup() {
        return ddkernelJNI.CFxPreferencesDisplay_GetLayoutShowPlotSetup(swigCPtr, this);
    }

    public void SetLayoutShowPlotSetup(boolean value) {
        ddkernelJNI.CFxPreferencesDisplay_SetLayoutShowPlotSetup(swigCPtr, this, value);
    }

    public boolean GetLayoutCreateViewport() {
        return ddkernelJNI.CFxPreferencesDisplay_GetLayoutCreateViewport(swigCPtr, this);
    }

    public void SetLayoutCreateViewport(boolean value) {
        ddkernelJNI.CFxPreferencesDisplay_SetLayoutCreateViewport(swigCPtr, this, value);
    }

    public boolean GetDisplayScrollBars() {
        return ddkernelJNI.CFxPreferencesDisplay_GetDisplayScrollBars(swigCPtr, this);
    }

    public void SetDisplayScrollBars(boolean value) {
        ddkernelJNI.CFxPreferencesDisplay_SetDisplayScrollBars(swigCPtr, this, value);
    }

    public boolean GetDisplayScreenMenu() {
        return ddkernelJNI.CFxPreferencesDisplay_GetDisplayScreenMenu(swigCPtr, this);
    }

    public void SetDisplayScreenMenu(boolean value) {
        ddkernelJNI.CFxPreferencesDisplay_SetDisplayScreenMenu(swigCPtr, this, value);
    }

    public boolean GetDisplayLayoutTabs() {
        return ddkernelJNI.CFxPreferencesDisplay_GetDisplayLayoutTabs(swigCPtr, this);
    }

    public void SetDisplayLayoutTabs(boolean value) {
        ddkernelJNI.CFxPreferencesDisplay_SetDisplayLayoutTabs(swigCPtr, this, value);
    }

    public boolean GetTrueColorImages() {
        return ddkernelJNI.CFxPreferencesDisplay_GetTrueColorImages(swigCPtr, this);
    }

    public void SetTrueColorImages(boolean value) {
        ddkernelJNI.CFxPreferencesDisplay_SetTrueColorImages(swigCPtr, this, value);
    }

    /**
     * Integer settings come back as a SWIGTYPE_p_OdInt32 built from the returned address with true
     * as its second argument; a new wrapper is made on every call, so two calls give two distinct
     * Java objects.
     */
    public SWIGTYPE_p_OdInt32 GetDockedVisibleLines() {
        long cPtr = ddkernelJNI.CFxPreferencesDisplay_GetDockedVisibleLines(swigCPtr, this);
        return new SWIGTYPE_p_OdInt32(cPtr, true);
    }

    /**
     * Passes the wrapper's address, not a number, obtained through SWIGTYPE_p_OdInt32.getCPtr.
     */
    public void SetDockedVisibleLines(SWIGTYPE_p_OdInt32 iLinesCount) {
        ddkernelJNI.CFxPreferencesDisplay_SetDockedVisibleLines(swigCPtr, this, SWIGTYPE_p_OdInt32.getCPtr(iLinesCount));
    }

    /**
     * Colours use the unsigned SWIGTYPE_p_OdUInt32 wrapper the same way the integer settings use
     * theirs, with one fresh wrapper per call.
     */
    public SWIGTYPE_p_OdUInt32 GetGraphicsWinModelBackgrndColor() {
        long cPtr = ddkernelJNI.CFxPreferencesDisplay_GetGraphicsWinModelBackgrndColor(swigCPtr, this);
        return new SWIGTYPE_p_OdUInt32(cPtr, true);
    }

    /**
     * Like every colour setter here, hands over only the address held by iClr.
     */
    public void SetGraphicsWinModelBackgrndColor(SWIGTYPE_p_OdUInt32 iClr) {
        ddkernelJNI.CFxPreferencesDisplay_SetGraphicsWinModelBackgrndColor(swigCPtr, this, SWIGTYPE_p_OdUInt32.getCPtr(iClr));
    }

    public SWIGTYPE_p_OdUInt32 GetModelCrosshairColor() {
        long cPtr = ddkernelJNI.CFxPreferencesDisplay_GetModelCrosshairColor(swigCPtr, this);
        return new SWIGTYPE_p_OdUInt32(cPtr, true);
    }

    public void SetModelCrosshairColor(SWIGTYPE_p_OdUInt32 iClr) {
        ddkernelJNI.CFxPreferencesDisplay_SetModelCrosshairColor(swigCPtr, this, SWIGTYPE_p_OdUInt32.getCPtr(iClr));
    }

    public SWIGTYPE_p_OdUInt32 GetGraphicsWinLayoutBackgrndColor() {
        long cPtr = ddkernelJNI.CFxPreferencesDisplay_GetGraphicsWinLayoutBackgrndColor(swigCPtr, this);
        return new SWIGTYPE_p_OdUInt32(cPtr, true);
    }

    public void SetGraphicsWinLayoutBackgrndColor(SWIGTYPE_p_OdUInt32 iClr) {
        ddkernelJNI.CFxPreferencesDisplay_SetGraphicsWinLayoutBackgrndColor(swigCPtr, this, SWIGTYPE_p_OdUInt32.getCPtr(iClr));
    }

    public SWIGTYPE_p_OdUInt32 GetTextWinBackgrndColor() {
        long cPtr = ddkernelJNI.CFxPreferencesDisplay_GetTextWinBackgrndColor(swigCPtr, this);
        return new SWIGTYPE_p_OdUInt32(cPtr, true);
    }

    public void SetTextWinBackgrndColor(SWIGTYPE_p_OdUInt32 iClr) {
        ddkernelJNI.CFxPreferencesDisplay_SetTextWinBackgrndColor(swigCPtr, this, SWIGTYPE_p_OdUInt32.getCPtr(iClr));
    }

    public SWIGTYPE_p_OdUInt32 GetTextWinTextColor() {
        long cPtr = ddkernelJNI.CFxPreferencesDisplay_GetTextWinTextColor(swigCPtr, this);
        return new SWIGTYPE_p_OdUInt32(cPtr, true);
    }

    public void SetTextWinTextColor(SWIGTYPE_p_OdUInt32 iClr) {
        ddkernelJNI.CFxPreferencesDisplay_SetTextWinTextColor(swigCPtr, this, SWIGTYPE_p_OdUInt32.getCPtr(iClr));
    }

    public SWIGTYPE_p_OdUInt32 GetLayoutCrosshairColor() {
        long cPtr = ddkernelJNI.CFxPreferencesDisplay_GetLayoutCrosshairColor(swigCPtr, this);
        return new SWIGTYPE_p_OdUInt32(cPtr, true);
    }

    public void SetLayoutCrosshairColor(SWIGTYPE_p_OdUInt32 iClr) {
        ddkernelJNI.CFxPreferencesDisplay_SetLayoutCrosshairColor(swigCPtr, this, SWIGTYPE_p_OdUInt32.getCPtr(iClr));
    }

    public SWIGTYPE_p_OdUInt32 GetAutoTrackingVecColor() {
        long cPtr = ddkernelJNI.CFxPreferencesDisplay_GetAutoTrackingVecColor(swigCPtr, this);
        return new SWIGTYPE_p_OdUInt32(cPtr, true);
    }

    public void SetAutoTrackingVecColor(SWIGTYPE_p_OdUInt32 iClr) {
        ddkernelJNI.CFxPreferencesDisplay_SetAutoTrackingVecColor(swigCPtr, this, SWIGTYPE_p_OdUInt32.getCPtr(iClr));
    }

    public SWIGTYPE_p_OdUInt32 GetLayoutAutoTrackingVecColor() {
        long cPtr = ddkernelJNI.CFxPreferencesDisplay_GetLayoutAutoTrackingVecColor(swigCPtr, this);
        return new SWIGTYPE_p_OdUInt32(cPtr, true);
    }

    public void SetLayoutAutoTrackingVecColor(SWIGTYPE_p_OdUInt32 iClr) {
        ddkernelJNI.CFxPreferencesDisplay_SetLayoutAutoTrackingVecColor(swigCPtr, this, SWIGTYPE_p_OdUInt32.getCPtr(iClr));
    }

    /**
     * The font name comes back as a SWIGTYPE_p_CFxString wrapper rather than a java.lang.String,
     * and each call wraps a new address.
     */
    public SWIGTYPE_p_CFxString GetTextFont() {
        long cPtr = ddkernelJNI.CFxPreferencesDisplay_GetTextFont(swigCPtr, this);
        return new SWIGTYPE_p_CFxString(cPtr, true);
    }

    /**
     * sFontName is passed by address through SWIGTYPE_p_CFxString.getCPtr and is not converted to
     * a Java string.
     */
    public void SetTextFont(SWIGTYPE_p_CFxString sFontName) {
        ddkernelJNI.CFxPreferencesDisplay_SetTextFont(swigCPtr, this, SWIGTYPE_p_CFxString.getCPtr(sFontName));
    }

    public SWIGTYPE_p_OdInt32 GetTextFontStyle() {
        long cPtr = ddkernelJNI.CFxPreferencesDisplay_GetTextFontStyle(swigCPtr, this);
        return new SWIGTYPE_p_OdInt32(cPtr, true);
    }

    public void SetTextFontStyle(SWIGTYPE_p_OdInt32 iStyle) {
        ddkernelJNI.CFxPreferencesDisplay_SetTextFontStyle(swigCPtr, this, SWIGTYPE_p_OdInt32.getCPtr(iStyle));
    }

    public SWIGTYPE_p_OdInt32 GetTextFontSize() {
        long cPtr = ddkernelJNI.CFxPreferencesDisplay_GetTextFontSize(swigCPtr, this);
        return new SWIGTYPE_p_OdInt32(cPtr, true);
    }

    public void SetTextFontSize(SWIGTYPE_p_OdInt32 iSize) {
        ddkernelJNI.CFxPreferencesDisplay_SetTextFontSize(swigCPtr, this, SWIGTYPE_p_OdInt32.getCPtr(iSize));
    }

    public SWIGTYPE_p_OdInt32 GetHistoryLines() {
        long cPtr = ddkernelJNI.CFxPreferencesDisplay_GetHistoryLines(swigCPtr, this);
        return new SWIGTYPE_p_OdInt32(cPtr, true);
    }

    public void SetHistoryLines(SWIGTYPE_p_OdInt32 iCount) {
        ddkernelJNI.CFxPreferencesDisplay_SetHistoryLines(swigCPtr, this, SWIGTYPE_p_OdInt32.getCPtr(iCount));
    }

    /**
     * A boolean switch, unlike the three crosshair axis colours that follow, which use
     * SWIGTYPE_p_OdUInt32.
     */
    public boolean GetCrosshairTintMode() {
        return ddkernelJNI.CFxPreferencesDisplay_GetCrosshairTintMode(swigCPtr, this );
    }

    public void SetCrosshairTintMode(boolean value) {
        ddkernelJNI.CFxPreferencesDisplay_SetCrosshairTintMode(swigCPtr, this, value);
    }

    /**
     * The X, Y and Z axis colours are three independent settings with identical get and set
     * shapes; changing one passes nothing for the others.
     */
    public SWIGTYPE_p_OdUInt32 GetCrosshairXAxisColor() {
        long cPtr = ddkernelJNI.CFxPreferencesDisplay_GetCrosshairXAxisColor(swigCPtr, this);
        return new SWIGTYPE_p_OdUInt32(cPtr, true);
    }

    public void SetCrosshairXAxisColor(SWIGTYPE_p_OdUInt32 iClr) {
        ddkernelJNI.CFxPreferencesDisplay_SetCrosshairXAxisColor(swigCPtr, this, SWIGTYPE_p_OdUInt32.getCPtr(iClr));
    }

    public SWIGTYPE_p_OdUInt32 GetCrosshairYAxisColor() {
        long cPtr = ddkernelJNI.CFxPreferencesDisplay_GetCrosshairYAxisColor(swigCPtr, this);
        return new SWIGTYPE_p_OdUInt32(cPtr, true);
    }

    public void SetCrosshairYAxisColor(SWIGTYPE_p_OdUInt32 iClr) {
        ddkernelJNI.CFxPreferencesDisplay_SetCrosshairYAxisColor(swigCPtr, this, SWIGTYPE_p_OdUInt32.getCPtr(iClr));
    }

    public SWIGTYPE_p_OdUInt32 GetCrosshairZAxisColor() {
        long cPtr = ddkernelJNI.CFxPreferencesDisplay_GetCrosshairZAxisColor(swigCPtr, this);
        return new SWIGTYPE_p_OdUInt32(cPtr, true);
    }

    public void SetCrosshairZAxisColor(SWIGTYPE_p_OdUInt32 iClr) {
        ddkernelJNI.CFxPreferencesDisplay_SetCrosshairZAxisColor(swigCPtr, this, SWIGTYPE_p_OdUInt32.getCPtr(iClr));
    }

    public boolean GetUseLargeToolbarsButtons() {
        return ddkernelJNI.CFxPreferencesDisplay_GetUseLargeToolbarsButtons(swigCPtr, this);
    }

    public void SetUseLargeToolbarsButtons(boolean value) {
        ddkernelJNI.CFxPreferencesDisplay_SetUseLargeToolbarsButtons(swigCPtr, this, value);
    }

    public boolean GetDisplayOptionToolbar() {
        return ddkernelJNI.CFxPreferencesDisplay_GetDisplayOptionToolbar(swigCPtr, this);
    }

    public void SetDisplayOptionToolbar(boolean value) {
        ddkernelJNI.CFxPreferencesDisplay_SetDisplayOptionToolbar(swigCPtr, this, value);
    }

    public boolean GetLineTypeShowDetails() {
        return ddkernelJNI.CFxPreferencesDisplay_GetLineTypeShowDetails(swigCPtr, this);
    }

    public void SetLineTypeShowDetails(boolean value) {
        ddkernelJNI.CFxPreferencesDisplay_SetLineTypeShowDetails(swigCPtr, this, value);
    }

    /**
     * The mode comes back as an integer wrapper, not a Java enum, and this class gives the numbers
     * no meaning of its own.
     */
    public SWIGTYPE_p_OdInt32 GetPropertiesWindowDisplayMode() {
        long cPtr = ddkernelJNI.CFxPreferencesDisplay_GetPropertiesWindowDisplayMode(swigCPtr, this);
        return new SWIGTYPE_p_OdInt32(cPtr, true);
    }

    public void SetPropertiesWindowDisplayMode(SWIGTYPE_p_OdInt32 iValue) {
        ddkernelJNI.CFxPreferencesDisplay_SetPropertiesWindowDisplayMode(swigCPtr, this,  SWIGTYPE_p_OdInt32.getCPtr(iValue));
    }

    /**
     * Large and small toolbar icon sizes are stored as separate settings, each read and written
     * through its own ddkernelJNI pair.
     */
    public SWIGTYPE_p_OdInt32 GetLargeToolbarsIconSize() {
        long cPtr = ddkernelJNI.CFxPreferencesDisplay_GetLargeToolbarsIconSize(swigCPtr, this);
        return new SWIGTYPE_p_OdInt32(cPtr, true);
    }

    public void SetLargeToolbarsIconSize(SWIGTYPE_p_OdInt32 iSize) {
        ddkernelJNI.CFxPreferencesDisplay_SetLargeToolbarsIconSize(swigCPtr, this, SWIGTYPE_p_OdInt32.getCPtr(iSize));
    }

    public SWIGTYPE_p_OdInt32 GetSmallToolbarsIconSize() {
        long cPtr = ddkernelJNI.CFxPreferencesDisplay_GetSmallToolbarsIconSize(swigCPtr, this);
        return new SWIGTYPE_p_OdInt32(cPtr, true);
    }

    public void SetSmallToolbarsIconSize(SWIGTYPE_p_OdInt32 iSize) {
        ddkernelJNI.CFxPreferencesDisplay_SetSmallToolbarsIconSize(swigCPtr, this, SWIGTYPE_p_OdInt32.getCPtr(iSize));
    }

    /**
     * Despite the "mode" name, the sort mode is a boolean switch here and is passed as
     * bNewSortMode.
     */
    public boolean GetColorComboBoxSortMode() {
        return ddkernelJNI.CFxPreferencesDisplay_GetColorComboBoxSortMode(swigCPtr, this);
    }

    public void SetColorComboBoxSortMode(boolean bNewSortMode) {
        ddkernelJNI.CFxPreferencesDisplay_SetColorComboBoxSortMode(swigCPtr, this, bNewSortMode);
    }

    /**
     * Uses the same unsigned colour wrapper as the other background colours, and dwClr is passed
     * by address.
     */
    public SWIGTYPE_p_OdUInt32 GetRefeditBackgrndColor() {
        long cPtr = ddkernelJNI.CFxPreferencesDisplay_GetRefeditBackgrndColor(swigCPtr, this);
        return new SWIGTYPE_p_OdUInt32(cPtr, true);
    }

    public void SetRefeditBackgrndColor(SWIGTYPE_p_OdUInt32 dwClr) {
        ddkernelJNI.CFxPreferencesDisplay_SetRefeditBackgrndColor(swigCPtr, this, SWIGTYPE_p_OdUInt32.getCPtr(dwClr));
    }

    /**
     * Another integer mode carried in a SWIGTYPE_p_OdInt32, with the same fresh-wrapper-per-call
     * behaviour.
     */
    public SWIGTYPE_p_OdInt32 GetOptionsToolbarMode() {
        long cPtr = ddkernelJNI.CFxPreferencesDisplay_GetOptionsToolbarMode(swigCPtr, this);
        return new SWIGTYPE_p_OdInt32(cPtr, true);
    }

    public void SetOptionsToolbarMode(SWIGTYPE_p_OdInt32 iValue) {
        ddkernelJNI.CFxPreferencesDisplay_SetOptionsToolbarMode(swigCPtr, this,  SWIGTYPE_p_OdInt32.getCPtr(iValue));
    }

    /**
     * The three ribbon settings below are independent boolean switches, each with its own
     * ddkernelJNI getter and setter.
     */
    public boolean GetRibbonDisplayMode() {
        return ddkernelJNI.CFxPreferencesDisplay_GetRibbonDisplayMode(swigCPtr, this);
    }

    public void SetRibbonDisplayMode(boolean value) {
        ddkernelJNI.CFxPreferencesDisplay_SetRibbonDisplayMode(swigCPtr, this, value);
    }

    public boolean GetRibbonMinimizedMode() {
        return ddkernelJNI.CFxPreferencesDisplay_GetRibbonMinimizedMode(swigCPtr, this);
    }

    public void SetRibbonMinimizedMode(boolean value) {
        ddkernelJNI.CFxPreferencesDisplay_SetRibbonMinimizedMode(swigCPtr, this, value);
    }

    public boolean GetRibbonWorkspaceVisible() {
        return ddkernelJNI.CFxPreferencesDisplay_GetRibbonWorkspaceVisible(swigCPtr, this);
    }

    public void SetRibbonWorkspaceVisible(boolean value) {
        ddkernelJNI.CFxPreferencesDisplay_SetRibbonWorkspaceVisible(swigCPtr, this, value);
    }

    /**
     * Unlike the other integer getters, this returns a plain Java int, while SetLoupeSize below
     * takes a SWIGTYPE_p_OdInt32 wrapper, so a value read here cannot be passed back directly.
     */
    public int GetLoupeSize() {
        return ddkernelJNI.CFxPreferencesDisplay_GetLoupeSize(swigCPtr, this);
    }

    /**
     * customSize is passed by address through SWIGTYPE_p_OdInt32.getCPtr.
     */
    public void SetLoupeSize(SWIGTYPE_p_OdInt32 customSize) {
        ddkernelJNI.CFxPreferencesDisplay_SetLoupeSize(swigCPtr, this, SWIGTYPE_p_OdInt32.getCPtr(customSize));
    }
}
