/*
 * Stand-in for the SWIG JNI class of the native CAD engine (its preferences tree). Not the engine:
 * each CFxPreferences* object is an address handed out here, and each getter returns what its
 * setter stored for that object, so settings persist while the program runs. Section accessors
 * and value handles (SWIGTYPE_p_*) are addresses from a counter, stable per parent and name.
 */
package com.pelvaria.swig;

import java.util.HashMap;
import java.util.Map;

/**
 * SWIG's generated class declares these methods native; here each one has a Java body that works
 * on the static maps below.
 */
public class ddkernelJNI {
  /**
   * Maps each handed-out address to that object's values by name; section and value handles are
   * kept here too, as Long, under the parent's address.
   */
  private static final Map<Long, Map<String, Object>> s_Objects = new HashMap<>();
  /**
   * Values the engine holds before anything is set: a positive image resolution and loupe size,
   * data collection on, as the app's own opt-in ("CollectData" in the .LICENSE preferences) defaults,
   * and the quick tour shown on startup, as its ticked "show on start" box and the Settings switch tell.
   */
  private static final Map<String, Object> s_Defaults = Map.of("ImageResolution", 1024, "LoupeSize", 100, "CollectData", true,
      "ShowQuicktourOnStartup", true);
  /**
   * Next address handle() gives out; it grows by 16 per new handle and is never reused, even after
   * drop, so the first handle is 0x10000 and the next 0x10010.
   */
  private static long s_NextAddress = 0x10000;

  /** The value stored for this object and name if it has the asked type, else the default. */
  private static synchronized <T> T get(long p, String name, Class<T> type, T fallback) {
    Map<String, Object> values = s_Objects.get(p);
    Object v = values == null ? null : values.get(name);
    if (!type.isInstance(v)) v = s_Defaults.get(name);
    // A stored value of another type counts as unset and falls to the default, then to fallback;
    // e.g. ImageResolution read before any set finds no map, takes 1024 from s_Defaults and
    // returns it.
    return type.isInstance(v) ? type.cast(v) : fallback;
  }

  private static synchronized void set(long p, String name, Object v) {
    s_Objects.computeIfAbsent(p, k -> new HashMap<>()).put(name, v);
  }

  /**
   * Unlike a SWIG delete, which frees the native object, this only forgets the values stored under
   * this address; sections handed out from it keep their own entries, and the address is not given
   * out again.
   */
  private static synchronized void drop(long p) {
    s_Objects.remove(p);
  }

  /**
   * Names outside s_Defaults that were never set read as false, 0 and 0.0.
   */
  private static boolean z(long p, String name) { return get(p, name, Boolean.class, false); }
  private static int i(long p, String name) { return get(p, name, Integer.class, 0); }
  private static double d(long p, String name) { return get(p, name, Double.class, 0.0); }

  /** The stored address, or a new one, kept so the same parent and name give the same object. */
  private static synchronized long handle(long p, String name) {
    // A stored Long is returned as is, so once a setter has stored v the getter returns v; e.g.
    // SetPlotType(p, o, 42) and then GetPlotType(p, o) gives 42.
    Long v = get(p, name, Long.class, null);
    if (v != null) return v;
    // Otherwise a new address is taken and saved under the name, so the same parent and name give
    // it again until a setter replaces it or the parent is dropped; the method is synchronized as
    // a whole, so two threads cannot make two handles for one name, and the address backs no
    // memory, unlike the native pointers SWIG returns.
    long address = s_NextAddress;
    s_NextAddress += 16;
    set(p, name, address);
    return address;
  }

  public static void delete_CFxPreferences(long p) { drop(p); }
  /**
   * The first call for a parent makes the section handle and later calls return the same one, so
   * values set through one wrapper are read back through the next.
   */
  public static long CFxPreferences_Display(long p, CFxPreferences o) { return handle(p, "Display"); }
  public static long CFxPreferences_Drafting(long p, CFxPreferences o) { return handle(p, "Drafting"); }
  public static long CFxPreferences_OpenSave(long p, CFxPreferences o) { return handle(p, "OpenSave"); }
  public static long CFxPreferences_Output(long p, CFxPreferences o) { return handle(p, "Output"); }
  public static long CFxPreferences_PlotSettings(long p, CFxPreferences o) { return handle(p, "PlotSettings"); }
  public static long CFxPreferences_Selection(long p, CFxPreferences o) { return handle(p, "Selection"); }
  public static long CFxPreferences_System(long p, CFxPreferences o) { return handle(p, "System"); }
  public static long CFxPreferences_User(long p, CFxPreferences o) { return handle(p, "User"); }
  public static long CFxPreferences_Enterpoint(long p, CFxPreferences o) { return handle(p, "Enterpoint"); }
  public static long CFxPreferences_MatrixToolbar(long p, CFxPreferences o) { return handle(p, "MatrixToolbar"); }
  public static long CFxPreferences_Hatch(long p, CFxPreferences o) { return handle(p, "Hatch"); }
  public static long CFxPreferences_PackAndGo(long p, CFxPreferences o) { return handle(p, "PackAndGo"); }
  public static long CFxPreferences_StandardCompliantDwg(long p, CFxPreferences o) { return handle(p, "StandardCompliantDwg"); }
  public static long CFxPreferences_DesignResources(long p, CFxPreferences o) { return handle(p, "DesignResources"); }
  public static long CFxPreferences_Tablet(long p, CFxPreferences o) { return handle(p, "Tablet"); }
  public static long CFxPreferences_Touch(long p, CFxPreferences o) { return handle(p, "Touch"); }
  public static void delete_CFxPreferencesTouch(long p) { drop(p); }
  public static boolean CFxPreferencesTouch_GetCleanUpOfflineFiles(long p, CFxPreferencesTouch o) { return z(p, "CleanUpOfflineFiles"); }
  public static void CFxPreferencesTouch_SetCleanUpOfflineFiles(long p, CFxPreferencesTouch o, boolean v) { set(p, "CleanUpOfflineFiles", v); }
  public static boolean CFxPreferencesTouch_GetCollectData(long p, CFxPreferencesTouch o) { return z(p, "CollectData"); }
  public static void CFxPreferencesTouch_SetCollectData(long p, CFxPreferencesTouch o, boolean v) { set(p, "CollectData", v); }
  public static boolean CFxPreferencesTouch_GetShowQuicktourOnStartup(long p, CFxPreferencesTouch o) { return z(p, "ShowQuicktourOnStartup"); }
  public static void CFxPreferencesTouch_SetShowQuicktourOnStartup(long p, CFxPreferencesTouch o, boolean v) { set(p, "ShowQuicktourOnStartup", v); }
  public static boolean CFxPreferencesTouch_GetSelectImageFileSizeManually(long p, CFxPreferencesTouch o) { return z(p, "SelectImageFileSizeManually"); }
  public static int CFxPreferencesTouch_GetImageResolution(long p, CFxPreferencesTouch o) { return i(p, "ImageResolution"); }
  public static void delete_CFxPreferencesPlotSettings(long p) { drop(p); }
  public static long CFxPreferencesPlotSettings_GetPlotCfgName(long p, CFxPreferencesPlotSettings o) { return handle(p, "PlotCfgName"); }
  public static void CFxPreferencesPlotSettings_SetPlotCfgName(long p, CFxPreferencesPlotSettings o, long v) { set(p, "PlotCfgName", v); }
  public static long CFxPreferencesPlotSettings_GetCanonicalMediaName(long p, CFxPreferencesPlotSettings o) { return handle(p, "CanonicalMediaName"); }
  public static void CFxPreferencesPlotSettings_SetCanonicalMediaName(long p, CFxPreferencesPlotSettings o, long v) { set(p, "CanonicalMediaName", v); }
  public static boolean CFxPreferencesPlotSettings_GetUseStandardScale(long p, CFxPreferencesPlotSettings o) { return z(p, "UseStandardScale"); }
  public static void CFxPreferencesPlotSettings_SetUseStandardScale(long p, CFxPreferencesPlotSettings o, boolean v) { set(p, "UseStandardScale", v); }
  public static long CFxPreferencesPlotSettings_GetStdScaleType(long p, CFxPreferencesPlotSettings o) { return handle(p, "StdScaleType"); }
  public static void CFxPreferencesPlotSettings_SetStdScaleType(long p, CFxPreferencesPlotSettings o, long v) { set(p, "StdScaleType", v); }
  public static double CFxPreferencesPlotSettings_GetCustomPrintScaleNumerator(long p, CFxPreferencesPlotSettings o) { return d(p, "CustomPrintScaleNumerator"); }
  public static void CFxPreferencesPlotSettings_SetCustomPrintScaleNumerator(long p, CFxPreferencesPlotSettings o, double v) { set(p, "CustomPrintScaleNumerator", v); }
  public static double CFxPreferencesPlotSettings_GetCustomPrintScaleDenominator(long p, CFxPreferencesPlotSettings o) { return d(p, "CustomPrintScaleDenominator"); }
  public static void CFxPreferencesPlotSettings_SetCustomPrintScaleDenominator(long p, CFxPreferencesPlotSettings o, double v) { set(p, "CustomPrintScaleDenominator", v); }
  public static long CFxPreferencesPlotSettings_GetPlotType(long p, CFxPreferencesPlotSettings o) { return handle(p, "PlotType"); }
  public static void CFxPreferencesPlotSettings_SetPlotType(long p, CFxPreferencesPlotSettings o, long v) { set(p, "PlotType", v); }
  public static long CFxPreferencesPlotSettings_GetPlotViewHandle(long p, CFxPreferencesPlotSettings o) { return handle(p, "PlotViewHandle"); }
  public static void CFxPreferencesPlotSettings_SetPlotViewHandle(long p, CFxPreferencesPlotSettings o, long v) { set(p, "PlotViewHandle", v); }
  public static double CFxPreferencesPlotSettings_GetPlotWindowAreaXMin(long p, CFxPreferencesPlotSettings o) { return d(p, "PlotWindowAreaXMin"); }
  public static double CFxPreferencesPlotSettings_GetPlotWindowAreaXMax(long p, CFxPreferencesPlotSettings o) { return d(p, "PlotWindowAreaXMax"); }
  public static double CFxPreferencesPlotSettings_GetPlotWindowAreaYMin(long p, CFxPreferencesPlotSettings o) { return d(p, "PlotWindowAreaYMin"); }
  public static double CFxPreferencesPlotSettings_GetPlotWindowAreaYMax(long p, CFxPreferencesPlotSettings o) { return d(p, "PlotWindowAreaYMax"); }
  public static void CFxPreferencesPlotSettings_SetPlotWindowAreaXMin(long p, CFxPreferencesPlotSettings o, double v) { set(p, "PlotWindowAreaXMin", v); }
  public static void CFxPreferencesPlotSettings_SetPlotWindowAreaXMax(long p, CFxPreferencesPlotSettings o, double v) { set(p, "PlotWindowAreaXMax", v); }
  public static void CFxPreferencesPlotSettings_SetPlotWindowAreaYMin(long p, CFxPreferencesPlotSettings o, double v) { set(p, "PlotWindowAreaYMin", v); }
  public static void CFxPreferencesPlotSettings_SetPlotWindowAreaYMax(long p, CFxPreferencesPlotSettings o, double v) { set(p, "PlotWindowAreaYMax", v); }
  public static double CFxPreferencesPlotSettings_GetPlotWindowAreaZMin(long p, CFxPreferencesPlotSettings o) { return d(p, "PlotWindowAreaZMin"); }
  public static double CFxPreferencesPlotSettings_GetPlotWindowAreaZMax(long p, CFxPreferencesPlotSettings o) { return d(p, "PlotWindowAreaZMax"); }
  public static void CFxPreferencesPlotSettings_SetPlotWindowAreaZMin(long p, CFxPreferencesPlotSettings o, double v) { set(p, "PlotWindowAreaZMin", v); }
  public static void CFxPreferencesPlotSettings_SetPlotWindowAreaZMax(long p, CFxPreferencesPlotSettings o, double v) { set(p, "PlotWindowAreaZMax", v); }
  public static boolean CFxPreferencesPlotSettings_GetPlotCentered(long p, CFxPreferencesPlotSettings o) { return z(p, "PlotCentered"); }
  public static void CFxPreferencesPlotSettings_SetPlotCentered(long p, CFxPreferencesPlotSettings o, boolean v) { set(p, "PlotCentered", v); }
  public static long CFxPreferencesPlotSettings_GetPlotRotation(long p, CFxPreferencesPlotSettings o) { return handle(p, "PlotRotation"); }
  public static void CFxPreferencesPlotSettings_SetPlotRotation(long p, CFxPreferencesPlotSettings o, long v) { set(p, "PlotRotation", v); }
  public static boolean CFxPreferencesPlotSettings_GetPrintLineweights(long p, CFxPreferencesPlotSettings o) { return z(p, "PrintLineweights"); }
  public static void CFxPreferencesPlotSettings_SetPrintLineweights(long p, CFxPreferencesPlotSettings o, boolean v) { set(p, "PrintLineweights", v); }
  public static long CFxPreferencesPlotSettings_GetShadePlotResLevel(long p, CFxPreferencesPlotSettings o) { return handle(p, "ShadePlotResLevel"); }
  public static void CFxPreferencesPlotSettings_SetShadePlotResLevel(long p, CFxPreferencesPlotSettings o, long v) { set(p, "ShadePlotResLevel", v); }
  public static long CFxPreferencesPlotSettings_GetShadePlotCustomDPI(long p, CFxPreferencesPlotSettings o) { return handle(p, "ShadePlotCustomDPI"); }
  public static void CFxPreferencesPlotSettings_SetShadePlotCustomDPI(long p, CFxPreferencesPlotSettings o, long v) { set(p, "ShadePlotCustomDPI", v); }
  public static boolean CFxPreferencesPlotSettings_GetPrintToFile(long p, CFxPreferencesPlotSettings o) { return z(p, "PrintToFile"); }
  public static void CFxPreferencesPlotSettings_SetPrintToFile(long p, CFxPreferencesPlotSettings o, boolean v) { set(p, "PrintToFile", v); }
  public static boolean CFxPreferencesPlotSettings_GetPrintStamp(long p, CFxPreferencesPlotSettings o) { return z(p, "PrintStamp"); }
  public static void CFxPreferencesPlotSettings_SetPrintStamp(long p, CFxPreferencesPlotSettings o, boolean v) { set(p, "PrintStamp", v); }
  public static long CFxPreferencesPlotSettings_GetPlotPaperUnits(long p, CFxPreferencesPlotSettings o) { return handle(p, "PlotPaperUnits"); }
  public static void CFxPreferencesPlotSettings_SetPlotPaperUnits(long p, CFxPreferencesPlotSettings o, long v) { set(p, "PlotPaperUnits", v); }
  public static void CFxPreferencesPlotSettings_SetPrintOffsetX(long p, CFxPreferencesPlotSettings o, double v) { set(p, "PrintOffsetX", v); }
  public static double CFxPreferencesPlotSettings_GetPrintOffsetX(long p, CFxPreferencesPlotSettings o) { return d(p, "PrintOffsetX"); }
  public static void CFxPreferencesPlotSettings_SetPrintOffsetY(long p, CFxPreferencesPlotSettings o, double v) { set(p, "PrintOffsetY", v); }
  public static double CFxPreferencesPlotSettings_GetPrintOffsetY(long p, CFxPreferencesPlotSettings o) { return d(p, "PrintOffsetY"); }
  public static long CFxPreferencesPlotSettings_GetCurrentStyleSheet(long p, CFxPreferencesPlotSettings o) { return handle(p, "CurrentStyleSheet"); }
  public static void CFxPreferencesPlotSettings_SetCurrentStyleSheet(long p, CFxPreferencesPlotSettings o, long v) { set(p, "CurrentStyleSheet", v); }
  public static boolean CFxPreferencesPlotSettings_GetPlotPlotStyles(long p, CFxPreferencesPlotSettings o) { return z(p, "PlotPlotStyles"); }
  public static void CFxPreferencesPlotSettings_SetPlotPlotStyles(long p, CFxPreferencesPlotSettings o, boolean v) { set(p, "PlotPlotStyles", v); }
  public static void delete_CFxPreferencesHatch(long p) { drop(p); }
  public static long CFxPreferencesHatch_GetDefaultGradientColor(long p, CFxPreferencesHatch o) { return handle(p, "DefaultGradientColor"); }
  public static void CFxPreferencesHatch_SetDefaultGradientColor(long p, CFxPreferencesHatch o, long v) { set(p, "DefaultGradientColor", v); }
  public static void delete_CFxPreferencesOpenSave(long p) { drop(p); }
  public static boolean CFxPreferencesOpenSave_GetFullCRCValidation(long p, CFxPreferencesOpenSave o) { return z(p, "FullCRCValidation"); }
  public static void CFxPreferencesOpenSave_SetFullCRCValidation(long p, CFxPreferencesOpenSave o, boolean v) { set(p, "FullCRCValidation", v); }
  public static long CFxPreferencesOpenSave_GetTempFileExtension(long p, CFxPreferencesOpenSave o) { return handle(p, "TempFileExtension"); }
  public static void CFxPreferencesOpenSave_SetTempFileExtension(long p, CFxPreferencesOpenSave o, long v) { set(p, "TempFileExtension", v); }
  public static long CFxPreferencesOpenSave_GetProxyImage(long p, CFxPreferencesOpenSave o) { return handle(p, "ProxyImage"); }
  public static void CFxPreferencesOpenSave_SetProxyImage(long p, CFxPreferencesOpenSave o, long v) { set(p, "ProxyImage", v); }
  public static boolean CFxPreferencesOpenSave_GetAutoAudit(long p, CFxPreferencesOpenSave o) { return z(p, "AutoAudit"); }
  public static void CFxPreferencesOpenSave_SetAutoAudit(long p, CFxPreferencesOpenSave o, boolean v) { set(p, "AutoAudit", v); }
  public static long CFxPreferencesOpenSave_GetSaveAsType(long p, CFxPreferencesOpenSave o) { return handle(p, "SaveAsType"); }
  public static void CFxPreferencesOpenSave_SetSaveAsType(long p, CFxPreferencesOpenSave o, long v) { set(p, "SaveAsType", v); }
  public static boolean CFxPreferencesOpenSave_GetTryRecovery(long p, CFxPreferencesOpenSave o) { return z(p, "TryRecovery"); }
  public static void CFxPreferencesOpenSave_SetTryRecovery(long p, CFxPreferencesOpenSave o, boolean v) { set(p, "TryRecovery", v); }
  public static boolean CFxPreferencesOpenSave_GetUseOriginalFormat(long p, CFxPreferencesOpenSave o) { return z(p, "UseOriginalFormat"); }
  public static void CFxPreferencesOpenSave_SetUseOriginalFormat(long p, CFxPreferencesOpenSave o, boolean v) { set(p, "UseOriginalFormat", v); }
  public static long CFxPreferencesOpenSave_GetForceOpenWithCodepage(long p, CFxPreferencesOpenSave o) { return handle(p, "ForceOpenWithCodepage"); }
  public static void CFxPreferencesOpenSave_SetForceOpenWithCodepage(long p, CFxPreferencesOpenSave o, long v) { set(p, "ForceOpenWithCodepage", v); }
  public static boolean CFxPreferencesOpenSave_GetForceOpenWithCtbPrintMode(long p, CFxPreferencesOpenSave o) { return z(p, "ForceOpenWithCtbPrintMode"); }
  public static void CFxPreferencesOpenSave_SetForceOpenWithCtbPrintMode(long p, CFxPreferencesOpenSave o, boolean v) { set(p, "ForceOpenWithCtbPrintMode", v); }
  public static void delete_CFxPreferencesDrafting(long p) { drop(p); }
  public static long CFxPreferencesDrafting_GetDynaSnapMarkerColor(long p, CFxPreferencesDrafting o) { return handle(p, "DynaSnapMarkerColor"); }
  public static void CFxPreferencesDrafting_SetDynaSnapMarkerColor(long p, CFxPreferencesDrafting o, long v) { set(p, "DynaSnapMarkerColor", v); }
  public static long CFxPreferencesDrafting_GetDynaSnapMarkerSize(long p, CFxPreferencesDrafting o) { return handle(p, "DynaSnapMarkerSize"); }
  public static void CFxPreferencesDrafting_SetDynaSnapMarkerSize(long p, CFxPreferencesDrafting o, long v) { set(p, "DynaSnapMarkerSize", v); }
  public static long CFxPreferencesDrafting_GetAlignmentPointAcquisition(long p, CFxPreferencesDrafting o) { return handle(p, "AlignmentPointAcquisition"); }
  public static void CFxPreferencesDrafting_SetAlignmentPointAcquisition(long p, CFxPreferencesDrafting o, long v) { set(p, "AlignmentPointAcquisition", v); }
  public static void delete_CFxPreferencesDisplay(long p) { drop(p); }
  public static boolean CFxPreferencesDisplay_GetLayoutDisplayMargins(long p, CFxPreferencesDisplay o) { return z(p, "LayoutDisplayMargins"); }
  public static void CFxPreferencesDisplay_SetLayoutDisplayMargins(long p, CFxPreferencesDisplay o, boolean v) { set(p, "LayoutDisplayMargins", v); }
  public static boolean CFxPreferencesDisplay_GetLayoutDisplayPaper(long p, CFxPreferencesDisplay o) { return z(p, "LayoutDisplayPaper"); }
  public static void CFxPreferencesDisplay_SetLayoutDisplayPaper(long p, CFxPreferencesDisplay o, boolean v) { set(p, "LayoutDisplayPaper", v); }
  public static boolean CFxPreferencesDisplay_GetLayoutDisplayPaperShadow(long p, CFxPreferencesDisplay o) { return z(p, "LayoutDisplayPaperShadow"); }
  public static void CFxPreferencesDisplay_SetLayoutDisplayPaperShadow(long p, CFxPreferencesDisplay o, boolean v) { set(p, "LayoutDisplayPaperShadow", v); }
  public static boolean CFxPreferencesDisplay_GetLayoutShowPlotSetup(long p, CFxPreferencesDisplay o) { return z(p, "LayoutShowPlotSetup"); }
  public static void CFxPreferencesDisplay_SetLayoutShowPlotSetup(long p, CFxPreferencesDisplay o, boolean v) { set(p, "LayoutShowPlotSetup", v); }
  public static boolean CFxPreferencesDisplay_GetLayoutCreateViewport(long p, CFxPreferencesDisplay o) { return z(p, "LayoutCreateViewport"); }
  public static void CFxPreferencesDisplay_SetLayoutCreateViewport(long p, CFxPreferencesDisplay o, boolean v) { set(p, "LayoutCreateViewport", v); }
  public static boolean CFxPreferencesDisplay_GetDisplayScrollBars(long p, CFxPreferencesDisplay o) { return z(p, "DisplayScrollBars"); }
  public static void CFxPreferencesDisplay_SetDisplayScrollBars(long p, CFxPreferencesDisplay o, boolean v) { set(p, "DisplayScrollBars", v); }
  public static boolean CFxPreferencesDisplay_GetDisplayScreenMenu(long p, CFxPreferencesDisplay o) { return z(p, "DisplayScreenMenu"); }
  public static void CFxPreferencesDisplay_SetDisplayScreenMenu(long p, CFxPreferencesDisplay o, boolean v) { set(p, "DisplayScreenMenu", v); }
  public static boolean CFxPreferencesDisplay_GetDisplayLayoutTabs(long p, CFxPreferencesDisplay o) { return z(p, "DisplayLayoutTabs"); }
  public static void CFxPreferencesDisplay_SetDisplayLayoutTabs(long p, CFxPreferencesDisplay o, boolean v) { set(p, "DisplayLayoutTabs", v); }
  public static boolean CFxPreferencesDisplay_GetTrueColorImages(long p, CFxPreferencesDisplay o) { return z(p, "TrueColorImages"); }
  public static void CFxPreferencesDisplay_SetTrueColorImages(long p, CFxPreferencesDisplay o, boolean v) { set(p, "TrueColorImages", v); }
  public static long CFxPreferencesDisplay_GetDockedVisibleLines(long p, CFxPreferencesDisplay o) { return handle(p, "DockedVisibleLines"); }
  public static void CFxPreferencesDisplay_SetDockedVisibleLines(long p, CFxPreferencesDisplay o, long v) { set(p, "DockedVisibleLines", v); }
  public static long CFxPreferencesDisplay_GetGraphicsWinModelBackgrndColor(long p, CFxPreferencesDisplay o) { return handle(p, "GraphicsWinModelBackgrndColor"); }
  public static void CFxPreferencesDisplay_SetGraphicsWinModelBackgrndColor(long p, CFxPreferencesDisplay o, long v) { set(p, "GraphicsWinModelBackgrndColor", v); }
  public static long CFxPreferencesDisplay_GetModelCrosshairColor(long p, CFxPreferencesDisplay o) { return handle(p, "ModelCrosshairColor"); }
  public static void CFxPreferencesDisplay_SetModelCrosshairColor(long p, CFxPreferencesDisplay o, long v) { set(p, "ModelCrosshairColor", v); }
  public static long CFxPreferencesDisplay_GetGraphicsWinLayoutBackgrndColor(long p, CFxPreferencesDisplay o) { return handle(p, "GraphicsWinLayoutBackgrndColor"); }
  public static void CFxPreferencesDisplay_SetGraphicsWinLayoutBackgrndColor(long p, CFxPreferencesDisplay o, long v) { set(p, "GraphicsWinLayoutBackgrndColor", v); }
  public static long CFxPreferencesDisplay_GetTextWinBackgrndColor(long p, CFxPreferencesDisplay o) { return handle(p, "TextWinBackgrndColor"); }
  public static void CFxPreferencesDisplay_SetTextWinBackgrndColor(long p, CFxPreferencesDisplay o, long v) { set(p, "TextWinBackgrndColor", v); }
  public static long CFxPreferencesDisplay_GetTextWinTextColor(long p, CFxPreferencesDisplay o) { return handle(p, "TextWinTextColor"); }
  public static void CFxPreferencesDisplay_SetTextWinTextColor(long p, CFxPreferencesDisplay o, long v) { set(p, "TextWinTextColor", v); }
  public static long CFxPreferencesDisplay_GetLayoutCrosshairColor(long p, CFxPreferencesDisplay o) { return handle(p, "LayoutCrosshairColor"); }
  public static void CFxPreferencesDisplay_SetLayoutCrosshairColor(long p, CFxPreferencesDisplay o, long v) { set(p, "LayoutCrosshairColor", v); }
  public static long CFxPreferencesDisplay_GetAutoTrackingVecColor(long p, CFxPreferencesDisplay o) { return handle(p, "AutoTrackingVecColor"); }
  public static void CFxPreferencesDisplay_SetAutoTrackingVecColor(long p, CFxPreferencesDisplay o, long v) { set(p, "AutoTrackingVecColor", v); }
  public static long CFxPreferencesDisplay_GetLayoutAutoTrackingVecColor(long p, CFxPreferencesDisplay o) { return handle(p, "LayoutAutoTrackingVecColor"); }
  public static void CFxPreferencesDisplay_SetLayoutAutoTrackingVecColor(long p, CFxPreferencesDisplay o, long v) { set(p, "LayoutAutoTrackingVecColor", v); }
  public static long CFxPreferencesDisplay_GetTextFont(long p, CFxPreferencesDisplay o) { return handle(p, "TextFont"); }
  public static void CFxPreferencesDisplay_SetTextFont(long p, CFxPreferencesDisplay o, long v) { set(p, "TextFont", v); }
  public static long CFxPreferencesDisplay_GetTextFontStyle(long p, CFxPreferencesDisplay o) { return handle(p, "TextFontStyle"); }
  public static void CFxPreferencesDisplay_SetTextFontStyle(long p, CFxPreferencesDisplay o, long v) { set(p, "TextFontStyle", v); }
  public static long CFxPreferencesDisplay_GetTextFontSize(long p, CFxPreferencesDisplay o) { return handle(p, "TextFontSize"); }
  public static void CFxPreferencesDisplay_SetTextFontSize(long p, CFxPreferencesDisplay o, long v) { set(p, "TextFontSize", v); }
  public static long CFxPreferencesDisplay_GetHistoryLines(long p, CFxPreferencesDisplay o) { return handle(p, "HistoryLines"); }
  public static void CFxPreferencesDisplay_SetHistoryLines(long p, CFxPreferencesDisplay o, long v) { set(p, "HistoryLines", v); }
  public static boolean CFxPreferencesDisplay_GetCrosshairTintMode(long p, CFxPreferencesDisplay o) { return z(p, "CrosshairTintMode"); }
  public static void CFxPreferencesDisplay_SetCrosshairTintMode(long p, CFxPreferencesDisplay o, boolean v) { set(p, "CrosshairTintMode", v); }
  public static long CFxPreferencesDisplay_GetCrosshairXAxisColor(long p, CFxPreferencesDisplay o) { return handle(p, "CrosshairXAxisColor"); }
  public static void CFxPreferencesDisplay_SetCrosshairXAxisColor(long p, CFxPreferencesDisplay o, long v) { set(p, "CrosshairXAxisColor", v); }
  public static long CFxPreferencesDisplay_GetCrosshairYAxisColor(long p, CFxPreferencesDisplay o) { return handle(p, "CrosshairYAxisColor"); }
  public static void CFxPreferencesDisplay_SetCrosshairYAxisColor(long p, CFxPreferencesDisplay o, long v) { set(p, "CrosshairYAxisColor", v); }
  public static long CFxPreferencesDisplay_GetCrosshairZAxisColor(long p, CFxPreferencesDisplay o) { return handle(p, "CrosshairZAxisColor"); }
  public static void CFxPreferencesDisplay_SetCrosshairZAxisColor(long p, CFxPreferencesDisplay o, long v) { set(p, "CrosshairZAxisColor", v); }
  public static boolean CFxPreferencesDisplay_GetUseLargeToolbarsButtons(long p, CFxPreferencesDisplay o) { return z(p, "UseLargeToolbarsButtons"); }
  public static void CFxPreferencesDisplay_SetUseLargeToolbarsButtons(long p, CFxPreferencesDisplay o, boolean v) { set(p, "UseLargeToolbarsButtons", v); }
  public static boolean CFxPreferencesDisplay_GetDisplayOptionToolbar(long p, CFxPreferencesDisplay o) { return z(p, "DisplayOptionToolbar"); }
  public static void CFxPreferencesDisplay_SetDisplayOptionToolbar(long p, CFxPreferencesDisplay o, boolean v) { set(p, "DisplayOptionToolbar", v); }
  public static boolean CFxPreferencesDisplay_GetLineTypeShowDetails(long p, CFxPreferencesDisplay o) { return z(p, "LineTypeShowDetails"); }
  public static void CFxPreferencesDisplay_SetLineTypeShowDetails(long p, CFxPreferencesDisplay o, boolean v) { set(p, "LineTypeShowDetails", v); }
  public static long CFxPreferencesDisplay_GetPropertiesWindowDisplayMode(long p, CFxPreferencesDisplay o) { return handle(p, "PropertiesWindowDisplayMode"); }
  public static void CFxPreferencesDisplay_SetPropertiesWindowDisplayMode(long p, CFxPreferencesDisplay o, long v) { set(p, "PropertiesWindowDisplayMode", v); }
  public static long CFxPreferencesDisplay_GetLargeToolbarsIconSize(long p, CFxPreferencesDisplay o) { return handle(p, "LargeToolbarsIconSize"); }
  public static void CFxPreferencesDisplay_SetLargeToolbarsIconSize(long p, CFxPreferencesDisplay o, long v) { set(p, "LargeToolbarsIconSize", v); }
  public static long CFxPreferencesDisplay_GetSmallToolbarsIconSize(long p, CFxPreferencesDisplay o) { return handle(p, "SmallToolbarsIconSize"); }
  public static void CFxPreferencesDisplay_SetSmallToolbarsIconSize(long p, CFxPreferencesDisplay o, long v) { set(p, "SmallToolbarsIconSize", v); }
  public static boolean CFxPreferencesDisplay_GetColorComboBoxSortMode(long p, CFxPreferencesDisplay o) { return z(p, "ColorComboBoxSortMode"); }
  public static void CFxPreferencesDisplay_SetColorComboBoxSortMode(long p, CFxPreferencesDisplay o, boolean v) { set(p, "ColorComboBoxSortMode", v); }
  public static long CFxPreferencesDisplay_GetRefeditBackgrndColor(long p, CFxPreferencesDisplay o) { return handle(p, "RefeditBackgrndColor"); }
  public static void CFxPreferencesDisplay_SetRefeditBackgrndColor(long p, CFxPreferencesDisplay o, long v) { set(p, "RefeditBackgrndColor", v); }
  public static long CFxPreferencesDisplay_GetOptionsToolbarMode(long p, CFxPreferencesDisplay o) { return handle(p, "OptionsToolbarMode"); }
  public static void CFxPreferencesDisplay_SetOptionsToolbarMode(long p, CFxPreferencesDisplay o, long v) { set(p, "OptionsToolbarMode", v); }
  public static boolean CFxPreferencesDisplay_GetRibbonDisplayMode(long p, CFxPreferencesDisplay o) { return z(p, "RibbonDisplayMode"); }
  public static void CFxPreferencesDisplay_SetRibbonDisplayMode(long p, CFxPreferencesDisplay o, boolean v) { set(p, "RibbonDisplayMode", v); }
  public static boolean CFxPreferencesDisplay_GetRibbonMinimizedMode(long p, CFxPreferencesDisplay o) { return z(p, "RibbonMinimizedMode"); }
  public static void CFxPreferencesDisplay_SetRibbonMinimizedMode(long p, CFxPreferencesDisplay o, boolean v) { set(p, "RibbonMinimizedMode", v); }
  public static boolean CFxPreferencesDisplay_GetRibbonWorkspaceVisible(long p, CFxPreferencesDisplay o) { return z(p, "RibbonWorkspaceVisible"); }
  public static void CFxPreferencesDisplay_SetRibbonWorkspaceVisible(long p, CFxPreferencesDisplay o, boolean v) { set(p, "RibbonWorkspaceVisible", v); }
  public static int CFxPreferencesDisplay_GetLoupeSize(long p, CFxPreferencesDisplay o) { return i(p, "LoupeSize"); }
  public static void CFxPreferencesDisplay_SetLoupeSize(long p, CFxPreferencesDisplay o, long v) { set(p, "LoupeSize", v); }
  public static void delete_CFxPreferencesPackAndGo(long p) { drop(p); }
  public static long CFxPreferencesPackAndGo_GetPackageType(long p, CFxPreferencesPackAndGo o) { return handle(p, "PackageType"); }
  public static void CFxPreferencesPackAndGo_SetPackageType(long p, CFxPreferencesPackAndGo o, long v) { set(p, "PackageType", v); }
  public static long CFxPreferencesPackAndGo_GetSaveFormat(long p, CFxPreferencesPackAndGo o) { return handle(p, "SaveFormat"); }
  public static void CFxPreferencesPackAndGo_SetSaveFormat(long p, CFxPreferencesPackAndGo o, long v) { set(p, "SaveFormat", v); }
  public static long CFxPreferencesPackAndGo_GetDestFolder(long p, CFxPreferencesPackAndGo o) { return handle(p, "DestFolder"); }
  public static void CFxPreferencesPackAndGo_SetDestFolder(long p, CFxPreferencesPackAndGo o, long v) { set(p, "DestFolder", v); }
  public static long CFxPreferencesPackAndGo_GetDestFile(long p, CFxPreferencesPackAndGo o) { return handle(p, "DestFile"); }
  public static void CFxPreferencesPackAndGo_SetDestFile(long p, CFxPreferencesPackAndGo o, long v) { set(p, "DestFile", v); }
  public static long CFxPreferencesPackAndGo_GetDestAction(long p, CFxPreferencesPackAndGo o) { return handle(p, "DestAction"); }
  public static void CFxPreferencesPackAndGo_SetDestAction(long p, CFxPreferencesPackAndGo o, long v) { set(p, "DestAction", v); }
  public static long CFxPreferencesPackAndGo_GetFilePathOption(long p, CFxPreferencesPackAndGo o) { return handle(p, "FilePathOption"); }
  public static void CFxPreferencesPackAndGo_SetFilePathOption(long p, CFxPreferencesPackAndGo o, long v) { set(p, "FilePathOption", v); }
  public static long CFxPreferencesPackAndGo_GetRootFolder(long p, CFxPreferencesPackAndGo o) { return handle(p, "RootFolder"); }
  public static void CFxPreferencesPackAndGo_SetRootFolder(long p, CFxPreferencesPackAndGo o, long v) { set(p, "RootFolder", v); }
  public static boolean CFxPreferencesPackAndGo_GetBindXRef(long p, CFxPreferencesPackAndGo o) { return z(p, "BindXRef"); }
  public static void CFxPreferencesPackAndGo_SetBindXRef(long p, CFxPreferencesPackAndGo o, boolean v) { set(p, "BindXRef", v); }
  public static long CFxPreferencesPackAndGo_GetBindType(long p, CFxPreferencesPackAndGo o) { return handle(p, "BindType"); }
  public static void CFxPreferencesPackAndGo_SetBindType(long p, CFxPreferencesPackAndGo o, long v) { set(p, "BindType", v); }
  public static boolean CFxPreferencesPackAndGo_GetPurgeDatabase(long p, CFxPreferencesPackAndGo o) { return z(p, "PurgeDatabase"); }
  public static void CFxPreferencesPackAndGo_SetPurgeDatabase(long p, CFxPreferencesPackAndGo o, boolean v) { set(p, "PurgeDatabase", v); }
  public static boolean CFxPreferencesPackAndGo_GetIncludeFont(long p, CFxPreferencesPackAndGo o) { return z(p, "IncludeFont"); }
  public static void CFxPreferencesPackAndGo_SetIncludeFont(long p, CFxPreferencesPackAndGo o, boolean v) { set(p, "IncludeFont", v); }
  public static boolean CFxPreferencesPackAndGo_GetIncludeUnloadedReferences(long p, CFxPreferencesPackAndGo o) { return z(p, "IncludeUnloadedReferences"); }
  public static void CFxPreferencesPackAndGo_SetIncludeUnloadedReferences(long p, CFxPreferencesPackAndGo o, boolean v) { set(p, "IncludeUnloadedReferences", v); }
  public static boolean CFxPreferencesPackAndGo_GetIncludePrintConfigs(long p, CFxPreferencesPackAndGo o) { return z(p, "IncludePrintConfigs"); }
  public static void CFxPreferencesPackAndGo_SetIncludePrintConfigs(long p, CFxPreferencesPackAndGo o, boolean v) { set(p, "IncludePrintConfigs", v); }
  public static long CFxPreferencesPackAndGo_GetSearchPath(long p, CFxPreferencesPackAndGo o) { return handle(p, "SearchPath"); }
  public static void CFxPreferencesPackAndGo_SetSearchPath(long p, CFxPreferencesPackAndGo o, long v) { set(p, "SearchPath", v); }
  public static void delete_CFxPreferencesMatrixToolbar(long p) { drop(p); }
  public static boolean CFxPreferencesMatrixToolbar_GetExtendedView(long p, CFxPreferencesMatrixToolbar o) { return z(p, "ExtendedView"); }
  public static void CFxPreferencesMatrixToolbar_SetExtendedView(long p, CFxPreferencesMatrixToolbar o, boolean v) { set(p, "ExtendedView", v); }
  public static long CFxPreferencesMatrixToolbar_GetPreferredColumnCount(long p, CFxPreferencesMatrixToolbar o) { return handle(p, "PreferredColumnCount"); }
  public static void CFxPreferencesMatrixToolbar_SetPreferredColumnCount(long p, CFxPreferencesMatrixToolbar o, long v) { set(p, "PreferredColumnCount", v); }
  public static void delete_CFxPreferencesUser(long p) { drop(p); }
  public static long CFxPreferencesUser_GetKeyboardAccelerator(long p, CFxPreferencesUser o) { return handle(p, "KeyboardAccelerator"); }
  public static void CFxPreferencesUser_SetKeyboardAccelerator(long p, CFxPreferencesUser o, long v) { set(p, "KeyboardAccelerator", v); }
  public static boolean CFxPreferencesUser_GetHyperlinkDisplayCursor(long p, CFxPreferencesUser o) { return z(p, "HyperlinkDisplayCursor"); }
  public static void CFxPreferencesUser_SetHyperlinkDisplayCursor(long p, CFxPreferencesUser o, boolean v) { set(p, "HyperlinkDisplayCursor", v); }
  public static boolean CFxPreferencesUser_GetHyperlinkDisplayTooltip(long p, CFxPreferencesUser o) { return z(p, "HyperlinkDisplayTooltip"); }
  public static void CFxPreferencesUser_SetHyperlinkDisplayTooltip(long p, CFxPreferencesUser o, boolean v) { set(p, "HyperlinkDisplayTooltip", v); }
  public static long CFxPreferencesUser_GetSCMTimeValue(long p, CFxPreferencesUser o) { return handle(p, "SCMTimeValue"); }
  public static void CFxPreferencesUser_SetSCMTimeValue(long p, CFxPreferencesUser o, long v) { set(p, "SCMTimeValue", v); }
  public static long CFxPreferencesUser_GetToggleLanguages(long p, CFxPreferencesUser o) { return handle(p, "ToggleLanguages"); }
  public static void CFxPreferencesUser_SetToggleLanguages(long p, CFxPreferencesUser o, long v) { set(p, "ToggleLanguages", v); }
  public static long CFxPreferencesUser_GetUseFullPath(long p, CFxPreferencesUser o) { return handle(p, "UseFullPath"); }
  public static void CFxPreferencesUser_SetUseFullPath(long p, CFxPreferencesUser o, long v) { set(p, "UseFullPath", v); }
  public static long CFxPreferencesUser_GetKeepPaperUnits(long p, CFxPreferencesUser o) { return handle(p, "KeepPaperUnits"); }
  public static void CFxPreferencesUser_SetKeepPaperUnits(long p, CFxPreferencesUser o, long v) { set(p, "KeepPaperUnits", v); }
  public static boolean CFxPreferencesUser_GetApplyFilterToLayersToolbar(long p, CFxPreferencesUser o) { return z(p, "ApplyFilterToLayersToolbar"); }
  public static void CFxPreferencesUser_SetApplyFilterToLayersToolbar(long p, CFxPreferencesUser o, boolean v) { set(p, "ApplyFilterToLayersToolbar", v); }
  public static long CFxPreferencesUser_GetDrawingProperties(long p, CFxPreferencesUser o) { return handle(p, "DrawingProperties"); }
  public static void CFxPreferencesUser_SetDrawingProperties(long p, CFxPreferencesUser o, long v) { set(p, "DrawingProperties", v); }
  public static boolean CFxPreferencesUser_GetLeftHandedMode(long p, CFxPreferencesUser o) { return z(p, "LeftHandedMode"); }
  public static void CFxPreferencesUser_SetLeftHandedMode(long p, CFxPreferencesUser o, boolean v) { set(p, "LeftHandedMode", v); }
  public static void delete_CFxPreferencesOutput(long p) { drop(p); }
  public static long CFxPreferencesOutput_GetDefaultOutputDevice(long p, CFxPreferencesOutput o) { return handle(p, "DefaultOutputDevice"); }
  public static void CFxPreferencesOutput_SetDefaultOutputDevice(long p, CFxPreferencesOutput o, long v) { set(p, "DefaultOutputDevice", v); }
  public static long CFxPreferencesOutput_GetPrinterSpoolAlert(long p, CFxPreferencesOutput o) { return handle(p, "PrinterSpoolAlert"); }
  public static void CFxPreferencesOutput_SetPrinterSpoolAlert(long p, CFxPreferencesOutput o, long v) { set(p, "PrinterSpoolAlert", v); }
  public static boolean CFxPreferencesOutput_GetPrinterPaperSizeAlert(long p, CFxPreferencesOutput o) { return z(p, "PrinterPaperSizeAlert"); }
  public static void CFxPreferencesOutput_SetPrinterPaperSizeAlert(long p, CFxPreferencesOutput o, boolean v) { set(p, "PrinterPaperSizeAlert", v); }
  public static boolean CFxPreferencesOutput_GetPlotLegacy(long p, CFxPreferencesOutput o) { return z(p, "PlotLegacy"); }
  public static void CFxPreferencesOutput_SetPlotLegacy(long p, CFxPreferencesOutput o, boolean v) { set(p, "PlotLegacy", v); }
  public static boolean CFxPreferencesOutput_GetUseLastPlotSettings(long p, CFxPreferencesOutput o) { return z(p, "UseLastPlotSettings"); }
  public static void CFxPreferencesOutput_SetUseLastPlotSettings(long p, CFxPreferencesOutput o, boolean v) { set(p, "UseLastPlotSettings", v); }
  public static long CFxPreferencesOutput_GetDefaultPlotStyleTable(long p, CFxPreferencesOutput o) { return handle(p, "DefaultPlotStyleTable"); }
  public static void CFxPreferencesOutput_SetDefaultPlotStyleTable(long p, CFxPreferencesOutput o, long v) { set(p, "DefaultPlotStyleTable", v); }
  public static boolean CFxPreferencesOutput_GetAutoSavePlotLog(long p, CFxPreferencesOutput o) { return z(p, "AutoSavePlotLog"); }
  public static void CFxPreferencesOutput_SetAutoSavePlotLog(long p, CFxPreferencesOutput o, boolean v) { set(p, "AutoSavePlotLog", v); }
  public static boolean CFxPreferencesOutput_GetSaveContinuousPlotLog(long p, CFxPreferencesOutput o) { return z(p, "SaveContinuousPlotLog"); }
  public static void CFxPreferencesOutput_SetSaveContinuousPlotLog(long p, CFxPreferencesOutput o, boolean v) { set(p, "SaveContinuousPlotLog", v); }
  public static long CFxPreferencesOutput_GetRecentPrinterName(long p, CFxPreferencesOutput o) { return handle(p, "RecentPrinterName"); }
  public static void CFxPreferencesOutput_SetRecentPrinterName(long p, CFxPreferencesOutput o, long v) { set(p, "RecentPrinterName", v); }
  public static boolean CFxPreferencesOutput_GetSaveChangesToLayout(long p, CFxPreferencesOutput o) { return z(p, "SaveChangesToLayout"); }
  public static void CFxPreferencesOutput_SetSaveChangesToLayout(long p, CFxPreferencesOutput o, boolean v) { set(p, "SaveChangesToLayout", v); }
  public static long CFxPreferencesOutput_GetBatchPrintOutputPath(long p, CFxPreferencesOutput o) { return handle(p, "BatchPrintOutputPath"); }
  public static void CFxPreferencesOutput_SetBatchPrintOutputPath(long p, CFxPreferencesOutput o, long v) { set(p, "BatchPrintOutputPath", v); }
  public static boolean CFxPreferencesOutput_GetPlotStampDisplayPlotStamp(long p, CFxPreferencesOutput o) { return z(p, "PlotStampDisplayPlotStamp"); }
  public static void CFxPreferencesOutput_SetPlotStampDisplayPlotStamp(long p, CFxPreferencesOutput o, boolean v) { set(p, "PlotStampDisplayPlotStamp", v); }
  public static boolean CFxPreferencesOutput_GetPlotStampDisplayDrawingName(long p, CFxPreferencesOutput o) { return z(p, "PlotStampDisplayDrawingName"); }
  public static void CFxPreferencesOutput_SetPlotStampDisplayDrawingName(long p, CFxPreferencesOutput o, boolean v) { set(p, "PlotStampDisplayDrawingName", v); }
  public static boolean CFxPreferencesOutput_GetPlotStampDisplayLayoutName(long p, CFxPreferencesOutput o) { return z(p, "PlotStampDisplayLayoutName"); }
  public static void CFxPreferencesOutput_SetPlotStampDisplayLayoutName(long p, CFxPreferencesOutput o, boolean v) { set(p, "PlotStampDisplayLayoutName", v); }
  public static boolean CFxPreferencesOutput_GetPlotStampDisplayDate(long p, CFxPreferencesOutput o) { return z(p, "PlotStampDisplayDate"); }
  public static void CFxPreferencesOutput_SetPlotStampDisplayDate(long p, CFxPreferencesOutput o, boolean v) { set(p, "PlotStampDisplayDate", v); }
  public static boolean CFxPreferencesOutput_GetPlotStampDisplayLoginName(long p, CFxPreferencesOutput o) { return z(p, "PlotStampDisplayLoginName"); }
  public static void CFxPreferencesOutput_SetPlotStampDisplayLoginName(long p, CFxPreferencesOutput o, boolean v) { set(p, "PlotStampDisplayLoginName", v); }
  public static boolean CFxPreferencesOutput_GetPlotStampDisplayPlotDeviceName(long p, CFxPreferencesOutput o) { return z(p, "PlotStampDisplayPlotDeviceName"); }
  public static void CFxPreferencesOutput_SetPlotStampDisplayPlotDeviceName(long p, CFxPreferencesOutput o, boolean v) { set(p, "PlotStampDisplayPlotDeviceName", v); }
  public static boolean CFxPreferencesOutput_GetPlotStampDisplayPaperSize(long p, CFxPreferencesOutput o) { return z(p, "PlotStampDisplayPaperSize"); }
  public static void CFxPreferencesOutput_SetPlotStampDisplayPaperSize(long p, CFxPreferencesOutput o, boolean v) { set(p, "PlotStampDisplayPaperSize", v); }
  public static boolean CFxPreferencesOutput_GetPlotStampDisplayPlotScale(long p, CFxPreferencesOutput o) { return z(p, "PlotStampDisplayPlotScale"); }
  public static void CFxPreferencesOutput_SetPlotStampDisplayPlotScale(long p, CFxPreferencesOutput o, boolean v) { set(p, "PlotStampDisplayPlotScale", v); }
  public static long CFxPreferencesOutput_GetPlotStampUserFields(long p, CFxPreferencesOutput o) { return handle(p, "PlotStampUserFields"); }
  public static void CFxPreferencesOutput_SetPlotStampUserFields(long p, CFxPreferencesOutput o, long v) { set(p, "PlotStampUserFields", v); }
  public static boolean CFxPreferencesOutput_GetPlotStampWriteToLogFile(long p, CFxPreferencesOutput o) { return z(p, "PlotStampWriteToLogFile"); }
  public static void CFxPreferencesOutput_SetPlotStampWriteToLogFile(long p, CFxPreferencesOutput o, boolean v) { set(p, "PlotStampWriteToLogFile", v); }
  public static long CFxPreferencesOutput_GetPlotStampLogFilePath(long p, CFxPreferencesOutput o) { return handle(p, "PlotStampLogFilePath"); }
  public static void CFxPreferencesOutput_SetPlotStampLogFilePath(long p, CFxPreferencesOutput o, long v) { set(p, "PlotStampLogFilePath", v); }
  public static int CFxPreferencesOutput_GetPlotStampLocation(long p, CFxPreferencesOutput o) { return i(p, "PlotStampLocation"); }
  public static void CFxPreferencesOutput_SetPlotStampLocation(long p, CFxPreferencesOutput o, int v) { set(p, "PlotStampLocation", v); }
  public static int CFxPreferencesOutput_GetPlotStampOrientation(long p, CFxPreferencesOutput o) { return i(p, "PlotStampOrientation"); }
  public static void CFxPreferencesOutput_SetPlotStampOrientation(long p, CFxPreferencesOutput o, int v) { set(p, "PlotStampOrientation", v); }
  public static boolean CFxPreferencesOutput_GetPlotStampUpsideDown(long p, CFxPreferencesOutput o) { return z(p, "PlotStampUpsideDown"); }
  public static void CFxPreferencesOutput_SetPlotStampUpsideDown(long p, CFxPreferencesOutput o, boolean v) { set(p, "PlotStampUpsideDown", v); }
  public static int CFxPreferencesOutput_GetPlotStampRelativity(long p, CFxPreferencesOutput o) { return i(p, "PlotStampRelativity"); }
  public static void CFxPreferencesOutput_SetPlotStampRelativity(long p, CFxPreferencesOutput o, int v) { set(p, "PlotStampRelativity", v); }
  public static double CFxPreferencesOutput_GetPlotStampOffsetX(long p, CFxPreferencesOutput o) { return d(p, "PlotStampOffsetX"); }
  public static void CFxPreferencesOutput_SetPlotStampOffsetX(long p, CFxPreferencesOutput o, double v) { set(p, "PlotStampOffsetX", v); }
  public static double CFxPreferencesOutput_GetPlotStampOffsetY(long p, CFxPreferencesOutput o) { return d(p, "PlotStampOffsetY"); }
  public static void CFxPreferencesOutput_SetPlotStampOffsetY(long p, CFxPreferencesOutput o, double v) { set(p, "PlotStampOffsetY", v); }
  public static double CFxPreferencesOutput_GetPlotStampPixelOffsetX(long p, CFxPreferencesOutput o) { return d(p, "PlotStampPixelOffsetX"); }
  public static void CFxPreferencesOutput_SetPlotStampPixelOffsetX(long p, CFxPreferencesOutput o, double v) { set(p, "PlotStampPixelOffsetX", v); }
  public static double CFxPreferencesOutput_GetPlotStampPixelOffsetY(long p, CFxPreferencesOutput o) { return d(p, "PlotStampPixelOffsetY"); }
  public static void CFxPreferencesOutput_SetPlotStampPixelOffsetY(long p, CFxPreferencesOutput o, double v) { set(p, "PlotStampPixelOffsetY", v); }
  public static long CFxPreferencesOutput_GetPlotStampFontName(long p, CFxPreferencesOutput o) { return handle(p, "PlotStampFontName"); }
  public static void CFxPreferencesOutput_SetPlotStampFontName(long p, CFxPreferencesOutput o, long v) { set(p, "PlotStampFontName", v); }
  public static double CFxPreferencesOutput_GetPlotStampFontSize(long p, CFxPreferencesOutput o) { return d(p, "PlotStampFontSize"); }
  public static void CFxPreferencesOutput_SetPlotStampFontSize(long p, CFxPreferencesOutput o, double v) { set(p, "PlotStampFontSize", v); }
  public static double CFxPreferencesOutput_GetPlotStampPixelFontSize(long p, CFxPreferencesOutput o) { return d(p, "PlotStampPixelFontSize"); }
  public static void CFxPreferencesOutput_SetPlotStampPixelFontSize(long p, CFxPreferencesOutput o, double v) { set(p, "PlotStampPixelFontSize", v); }
  public static boolean CFxPreferencesOutput_GetPlotStampOnSingleLine(long p, CFxPreferencesOutput o) { return z(p, "PlotStampOnSingleLine"); }
  public static void CFxPreferencesOutput_SetPlotStampOnSingleLine(long p, CFxPreferencesOutput o, boolean v) { set(p, "PlotStampOnSingleLine", v); }
  public static int CFxPreferencesOutput_GetPlotStampUnits(long p, CFxPreferencesOutput o) { return i(p, "PlotStampUnits"); }
  public static void CFxPreferencesOutput_SetPlotStampUnits(long p, CFxPreferencesOutput o, int v) { set(p, "PlotStampUnits", v); }
  public static long CFxPreferencesOutput_GetPlotStampFile(long p, CFxPreferencesOutput o) { return handle(p, "PlotStampFile"); }
  public static void CFxPreferencesOutput_SetPlotStampFile(long p, CFxPreferencesOutput o, long v) { set(p, "PlotStampFile", v); }
  public static void delete_CFxPreferencesDwgStandards(long p) { drop(p); }
  public static boolean CFxPreferencesDwgStandards_GetIsAutomaticallyFixedOn(long p, CFxPreferencesDwgStandards o) { return z(p, "IsAutomaticallyFixedOn"); }
  public static void CFxPreferencesDwgStandards_SetIsAutomaticallyFixedOn(long p, CFxPreferencesDwgStandards o, boolean v) { set(p, "IsAutomaticallyFixedOn", v); }
  public static boolean CFxPreferencesDwgStandards_GetIsShowIgnoredIssuesOn(long p, CFxPreferencesDwgStandards o) { return z(p, "IsShowIgnoredIssuesOn"); }
  public static void CFxPreferencesDwgStandards_SetIsShowIgnoredIssuesOn(long p, CFxPreferencesDwgStandards o, boolean v) { set(p, "IsShowIgnoredIssuesOn", v); }
  public static long CFxPreferencesDwgStandards_GetPreferredDwsFile(long p, CFxPreferencesDwgStandards o) { return handle(p, "PreferredDwsFile"); }
  public static void CFxPreferencesDwgStandards_SetPreferredDwsFile(long p, CFxPreferencesDwgStandards o, long v) { set(p, "PreferredDwsFile", v); }
  public static void delete_CFxPreferencesDesignResources(long p) { drop(p); }
  public static long CFxPreferencesDesignResources_GetContentViewType(long p, CFxPreferencesDesignResources o) { return handle(p, "ContentViewType"); }
  public static void CFxPreferencesDesignResources_SetContentViewType(long p, CFxPreferencesDesignResources o, long v) { set(p, "ContentViewType", v); }
  public static long CFxPreferencesDesignResources_GetLastAccessedLocation(long p, CFxPreferencesDesignResources o) { return handle(p, "LastAccessedLocation"); }
  public static void CFxPreferencesDesignResources_SetLastAccessedLocation(long p, CFxPreferencesDesignResources o, long v) { set(p, "LastAccessedLocation", v); }
  public static long CFxPreferencesDesignResources_GetHomeLocation(long p, CFxPreferencesDesignResources o) { return handle(p, "HomeLocation"); }
  public static void CFxPreferencesDesignResources_SetHomeLocation(long p, CFxPreferencesDesignResources o, long v) { set(p, "HomeLocation", v); }
  public static long CFxPreferencesDesignResources_GetFavorites(long p, CFxPreferencesDesignResources o) { return handle(p, "Favorites"); }
  public static void CFxPreferencesDesignResources_SetFavorites(long p, CFxPreferencesDesignResources o, long v) { set(p, "Favorites", v); }
  public static boolean CFxPreferencesDesignResources_GetTreeVisibilty(long p, CFxPreferencesDesignResources o) { return z(p, "TreeVisibilty"); }
  public static void CFxPreferencesDesignResources_SetTreeVisibilty(long p, CFxPreferencesDesignResources o, boolean v) { set(p, "TreeVisibilty", v); }
  public static boolean CFxPreferencesDesignResources_GetPreviewVisibilty(long p, CFxPreferencesDesignResources o) { return z(p, "PreviewVisibilty"); }
  public static void CFxPreferencesDesignResources_SetPreviewVisibilty(long p, CFxPreferencesDesignResources o, boolean v) { set(p, "PreviewVisibilty", v); }
  public static void delete_CFxPreferencesSystem(long p) { drop(p); }
  public static boolean CFxPreferencesSystem_GetDisplayOLEScale(long p, CFxPreferencesSystem o) { return z(p, "DisplayOLEScale"); }
  public static void CFxPreferencesSystem_SetDisplayOLEScale(long p, CFxPreferencesSystem o, boolean v) { set(p, "DisplayOLEScale", v); }
  public static boolean CFxPreferencesSystem_GetStoreSQLIndex(long p, CFxPreferencesSystem o) { return z(p, "StoreSQLIndex"); }
  public static void CFxPreferencesSystem_SetStoreSQLIndex(long p, CFxPreferencesSystem o, boolean v) { set(p, "StoreSQLIndex", v); }
  public static boolean CFxPreferencesSystem_GetTablesReadOnly(long p, CFxPreferencesSystem o) { return z(p, "TablesReadOnly"); }
  public static void CFxPreferencesSystem_SetTablesReadOnly(long p, CFxPreferencesSystem o, boolean v) { set(p, "TablesReadOnly", v); }
  public static boolean CFxPreferencesSystem_GetEnableStartupDialog(long p, CFxPreferencesSystem o) { return z(p, "EnableStartupDialog"); }
  public static void CFxPreferencesSystem_SetEnableStartupDialog(long p, CFxPreferencesSystem o, boolean v) { set(p, "EnableStartupDialog", v); }
  public static boolean CFxPreferencesSystem_GetBeepOnError(long p, CFxPreferencesSystem o) { return z(p, "BeepOnError"); }
  public static void CFxPreferencesSystem_SetBeepOnError(long p, CFxPreferencesSystem o, boolean v) { set(p, "BeepOnError", v); }
  public static boolean CFxPreferencesSystem_GetShowWarningMessages(long p, CFxPreferencesSystem o) { return z(p, "ShowWarningMessages"); }
  public static void CFxPreferencesSystem_SetShowWarningMessages(long p, CFxPreferencesSystem o, boolean v) { set(p, "ShowWarningMessages", v); }
  public static long CFxPreferencesSystem_GetHelpFileName(long p, CFxPreferencesSystem o) { return handle(p, "HelpFileName"); }
  public static void CFxPreferencesSystem_SetHelpFileName(long p, CFxPreferencesSystem o, long v) { set(p, "HelpFileName", v); }
  public static boolean CFxPreferencesSystem_GetUsePerformanceMonitor(long p, CFxPreferencesSystem o) { return z(p, "UsePerformanceMonitor"); }
  public static void CFxPreferencesSystem_SetUsePerformanceMonitor(long p, CFxPreferencesSystem o, boolean v) { set(p, "UsePerformanceMonitor", v); }
  public static boolean CFxPreferencesSystem_GetCheckBackBufferIssues(long p, CFxPreferencesSystem o) { return z(p, "CheckBackBufferIssues"); }
  public static void CFxPreferencesSystem_SetCheckBackBufferIssues(long p, CFxPreferencesSystem o, boolean v) { set(p, "CheckBackBufferIssues", v); }
  public static boolean CFxPreferencesSystem_GetCheckForXPressUpdates(long p, CFxPreferencesSystem o) { return z(p, "CheckForXPressUpdates"); }
  public static void CFxPreferencesSystem_SetCheckForXPressUpdates(long p, CFxPreferencesSystem o, boolean v) { set(p, "CheckForXPressUpdates", v); }
  public static long CFxPreferencesSystem_GetAdditionalSupportPaths(long p, CFxPreferencesSystem o) { return handle(p, "AdditionalSupportPaths"); }
  public static void CFxPreferencesSystem_SetAdditionalSupportPaths(long p, CFxPreferencesSystem o, long v) { set(p, "AdditionalSupportPaths", v); }
  public static long CFxPreferencesSystem_GetUseDefaultFileLocationSetting(long p, CFxPreferencesSystem o) { return handle(p, "UseDefaultFileLocationSetting"); }
  public static boolean CFxPreferencesSystem_GetLoadMFCUI(long p, CFxPreferencesSystem o) { return z(p, "LoadMFCUI"); }
  public static void CFxPreferencesSystem_SetLoadMFCUI(long p, CFxPreferencesSystem o, boolean v) { set(p, "LoadMFCUI", v); }
  public static boolean CFxPreferencesSystem_GetTopLevelMode(long p, CFxPreferencesSystem o) { return z(p, "TopLevelMode"); }
  public static void CFxPreferencesSystem_SetTopLevelMode(long p, CFxPreferencesSystem o, boolean v) { set(p, "TopLevelMode", v); }
  public static boolean CFxPreferencesSystem_Get3DMousePlugged(long p, CFxPreferencesSystem o) { return z(p, "3DMousePlugged"); }
  public static void CFxPreferencesSystem_Set3DMousePlugged(long p, CFxPreferencesSystem o, boolean v) { set(p, "3DMousePlugged", v); }
  public static boolean CFxPreferencesSystem_GetPrintDialogQuickPreview(long p, CFxPreferencesSystem o) { return z(p, "PrintDialogQuickPreview"); }
  public static void CFxPreferencesSystem_SetPrintDialogQuickPreview(long p, CFxPreferencesSystem o, boolean v) { set(p, "PrintDialogQuickPreview", v); }
  public static long CFxPreferencesSystem_GetScaleListFileName(long p, CFxPreferencesSystem o) { return handle(p, "ScaleListFileName"); }
  public static void CFxPreferencesSystem_SetScaleListFileName(long p, CFxPreferencesSystem o, long v) { set(p, "ScaleListFileName", v); }
  public static boolean CFxPreferencesSystem_GetScaleListIsMetric(long p, CFxPreferencesSystem o) { return z(p, "ScaleListIsMetric"); }
  public static void CFxPreferencesSystem_SetScaleListIsMetric(long p, CFxPreferencesSystem o, boolean v) { set(p, "ScaleListIsMetric", v); }
  public static boolean CFxPreferencesSystem_GetScaleListRstDlgUseSystem(long p, CFxPreferencesSystem o) { return z(p, "ScaleListRstDlgUseSystem"); }
  public static void CFxPreferencesSystem_SetScaleListRstDlgUseSystem(long p, CFxPreferencesSystem o, boolean v) { set(p, "ScaleListRstDlgUseSystem", v); }
  public static long CFxPreferencesSystem_GetOutputMaxLineCount(long p, CFxPreferencesSystem o) { return handle(p, "OutputMaxLineCount"); }
  public static void CFxPreferencesSystem_SetOutputMaxLineCount(long p, CFxPreferencesSystem o, long v) { set(p, "OutputMaxLineCount", v); }
  public static long CFxPreferencesSystem_GetMaxArray(long p, CFxPreferencesSystem o) { return handle(p, "MaxArray"); }
  public static void CFxPreferencesSystem_SetMaxArray(long p, CFxPreferencesSystem o, long v) { set(p, "MaxArray", v); }
  public static boolean CFxPreferencesSystem_GetAppCastEnabled(long p, CFxPreferencesSystem o) { return z(p, "AppCastEnabled"); }
  public static void CFxPreferencesSystem_SetAppCastEnabled(long p, CFxPreferencesSystem o, boolean v) { set(p, "AppCastEnabled", v); }
  public static void delete_CFxPreferencesSelection(long p) { drop(p); }
  public static boolean CFxPreferencesSelection_GetPickGroup(long p, CFxPreferencesSelection o) { return z(p, "PickGroup"); }
  public static void CFxPreferencesSelection_SetPickGroup(long p, CFxPreferencesSelection o, boolean v) { set(p, "PickGroup", v); }
  public static void delete_CFxPreferencesEnterpoint(long p) { drop(p); }
  public static boolean CFxPreferencesEnterpoint_GetRemainOnScreen(long p, CFxPreferencesEnterpoint o) { return z(p, "RemainOnScreen"); }
  public static void CFxPreferencesEnterpoint_SetRemainOnScreen(long p, CFxPreferencesEnterpoint o, boolean v) { set(p, "RemainOnScreen", v); }
  public static boolean CFxPreferencesEnterpoint_GetAngDistTogether(long p, CFxPreferencesEnterpoint o) { return z(p, "AngDistTogether"); }
  public static void CFxPreferencesEnterpoint_SetAngDistTogether(long p, CFxPreferencesEnterpoint o, boolean v) { set(p, "AngDistTogether", v); }
  public static boolean CFxPreferencesEnterpoint_GetPresetRelativePoint(long p, CFxPreferencesEnterpoint o) { return z(p, "PresetRelativePoint"); }
  public static void CFxPreferencesEnterpoint_SetPresetRelativePoint(long p, CFxPreferencesEnterpoint o, boolean v) { set(p, "PresetRelativePoint", v); }
  public static void delete_CFxPreferencesTablet(long p) { drop(p); }
  public static long CFxPreferencesTablet_GetWindowLeft(long p, CFxPreferencesTablet o) { return handle(p, "WindowLeft"); }
  public static void CFxPreferencesTablet_SetWindowLeft(long p, CFxPreferencesTablet o, long v) { set(p, "WindowLeft", v); }
  public static long CFxPreferencesTablet_GetWindowRight(long p, CFxPreferencesTablet o) { return handle(p, "WindowRight"); }
  public static void CFxPreferencesTablet_SetWindowRight(long p, CFxPreferencesTablet o, long v) { set(p, "WindowRight", v); }
  public static long CFxPreferencesTablet_GetSectOneLeft(long p, CFxPreferencesTablet o) { return handle(p, "SectOneLeft"); }
  public static void CFxPreferencesTablet_SetSectOneLeft(long p, CFxPreferencesTablet o, long v) { set(p, "SectOneLeft", v); }
  public static long CFxPreferencesTablet_GetSectOneRight(long p, CFxPreferencesTablet o) { return handle(p, "SectOneRight"); }
  public static void CFxPreferencesTablet_SetSectOneRight(long p, CFxPreferencesTablet o, long v) { set(p, "SectOneRight", v); }
  public static long CFxPreferencesTablet_GetSectTwoLeft(long p, CFxPreferencesTablet o) { return handle(p, "SectTwoLeft"); }
  public static void CFxPreferencesTablet_SetSectTwoLeft(long p, CFxPreferencesTablet o, long v) { set(p, "SectTwoLeft", v); }
  public static long CFxPreferencesTablet_GetSectTwoRight(long p, CFxPreferencesTablet o) { return handle(p, "SectTwoRight"); }
  public static void CFxPreferencesTablet_SetSectTwoRight(long p, CFxPreferencesTablet o, long v) { set(p, "SectTwoRight", v); }
  public static long CFxPreferencesTablet_GetSectThreeLeft(long p, CFxPreferencesTablet o) { return handle(p, "SectThreeLeft"); }
  public static void CFxPreferencesTablet_SetSectThreeLeft(long p, CFxPreferencesTablet o, long v) { set(p, "SectThreeLeft", v); }
  public static long CFxPreferencesTablet_GetSectThreeRight(long p, CFxPreferencesTablet o) { return handle(p, "SectThreeRight"); }
  public static void CFxPreferencesTablet_SetSectThreeRight(long p, CFxPreferencesTablet o, long v) { set(p, "SectThreeRight", v); }
  public static long CFxPreferencesTablet_GetSectFourLeft(long p, CFxPreferencesTablet o) { return handle(p, "SectFourLeft"); }
  public static void CFxPreferencesTablet_SetSectFourLeft(long p, CFxPreferencesTablet o, long v) { set(p, "SectFourLeft", v); }
  public static long CFxPreferencesTablet_GetSectFourRight(long p, CFxPreferencesTablet o) { return handle(p, "SectFourRight"); }
  public static void CFxPreferencesTablet_SetSectFourRight(long p, CFxPreferencesTablet o, long v) { set(p, "SectFourRight", v); }
  public static long CFxPreferencesTablet_GetSectFifthLeft(long p, CFxPreferencesTablet o) { return handle(p, "SectFifthLeft"); }
  public static void CFxPreferencesTablet_SetSectFifthLeft(long p, CFxPreferencesTablet o, long v) { set(p, "SectFifthLeft", v); }
  public static long CFxPreferencesTablet_GetSectFifthRight(long p, CFxPreferencesTablet o) { return handle(p, "SectFifthRight"); }
  public static void CFxPreferencesTablet_SetSectFifthRight(long p, CFxPreferencesTablet o, long v) { set(p, "SectFifthRight", v); }
  public static long CFxPreferencesTablet_GetSectSixthLeft(long p, CFxPreferencesTablet o) { return handle(p, "SectSixthLeft"); }
  public static void CFxPreferencesTablet_SetSectSixthLeft(long p, CFxPreferencesTablet o, long v) { set(p, "SectSixthLeft", v); }
  public static long CFxPreferencesTablet_GetSectSixthRight(long p, CFxPreferencesTablet o) { return handle(p, "SectSixthRight"); }
  public static void CFxPreferencesTablet_SetSectSixthRight(long p, CFxPreferencesTablet o, long v) { set(p, "SectSixthRight", v); }
  public static long CFxPreferencesTablet_GetSectSeventhLeft(long p, CFxPreferencesTablet o) { return handle(p, "SectSeventhLeft"); }
  public static void CFxPreferencesTablet_SetSectSeventhLeft(long p, CFxPreferencesTablet o, long v) { set(p, "SectSeventhLeft", v); }
  public static long CFxPreferencesTablet_GetSectSeventhRight(long p, CFxPreferencesTablet o) { return handle(p, "SectSeventhRight"); }
  public static void CFxPreferencesTablet_SetSectSeventhRight(long p, CFxPreferencesTablet o, long v) { set(p, "SectSeventhRight", v); }
  public static long CFxPreferencesTablet_GetSectEighthLeft(long p, CFxPreferencesTablet o) { return handle(p, "SectEighthLeft"); }
  public static void CFxPreferencesTablet_SetSectEighthLeft(long p, CFxPreferencesTablet o, long v) { set(p, "SectEighthLeft", v); }
  public static long CFxPreferencesTablet_GetSectEighthRight(long p, CFxPreferencesTablet o) { return handle(p, "SectEighthRight"); }
  public static void CFxPreferencesTablet_SetSectEighthRight(long p, CFxPreferencesTablet o, long v) { set(p, "SectEighthRight", v); }
}
