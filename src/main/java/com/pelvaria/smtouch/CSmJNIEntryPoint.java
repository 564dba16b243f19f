/*
 * Static entry points joining Java and native code: methods declared native have their bodies in
 * native code reached through JNI, and the others forward to SmTouchUtils or SmLeicaInterface.
 */
package com.pelvaria.smtouch;

public class CSmJNIEntryPoint {
	public static double GetEfficentScreenWidth() {
		return SmTouchUtils.GetEfficentScreenWidth();
	}

	/**
	 * Calling any native method before its native implementation is bound throws
	 * UnsatisfiedLinkError.
	 */
	public static native void OnDistanceReceived(double distance);
	public static native void OnAngleReceived(double vangle);
	public static native void OnAnglesReceived(double hangle, double vangle);

	public static void OpenLayoutTool() {
		SmTouchUtils.OpenLayoutTool();
	}

	public static void ShowSearchDistoDlg() {
		// The result of GetInstance is discarded; the call is made only for its effect before the
		// static method runs, and the same pattern repeats in the methods below.
		SmLeicaInterface.GetInstance();
		SmLeicaInterface.ShowSearchDistoDlg();
	}

	public static void ShowSearchDistoOptionsDlg() {
		SmLeicaInterface.GetInstance();
		SmLeicaInterface.ShowSearchDistoOptionsDlg();
	}

	public static void Measure() {
		SmLeicaInterface.GetInstance();
		SmLeicaInterface.Measure();
	}

	public static void MeasureP2P() {
		SmLeicaInterface.GetInstance();
		SmLeicaInterface.MeasureP2P();
	}

	/**
	 * The options dialog reads this mode when its view is built and writes it on each switch
	 * click.
	 */
	public static native boolean IsManualTransferDistanceMode();
	public static native void SetManualTransferDistanceMode(boolean val);

	public static void StartSmartRoomMode() {
		SmLeicaInterface.GetInstance();
		SmLeicaInterface.StartSmartRoomMode();
	}

	public static void StartBaseMode() {
		SmLeicaInterface.GetInstance();
		SmLeicaInterface.StartBaseMode();
	}

	public static String GetKPSMaxSessionID () {
		return SmTouchUtils.GetKPSMaxSessionID();
	}

	public static String GetAppVersionTouch() {
		return SmTouchUtils.GetAppVersionTouch();
	}
}
