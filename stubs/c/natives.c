/*
 * Stand-in for the native CAD engine: the native methods with nothing to keep or hand back (widget,
 * network, audio and timer callbacks, touch input, GL drawing, plugins). Each does nothing and
 * returns false, 0, null, or an empty string where a string is returned. The ones that keep state
 * or call back into Java are in engine.c; both files build into libc++_shared.so.
 */
#include <jni.h>
#include <stddef.h>

#define JNI(ret, name) JNIEXPORT ret JNICALL Java_com_pelvaria_##name
#define EMPTY (*e)->NewStringUTF(e, "")

/* ares.CFxAresJni */
JNI(jboolean, ares_CFxAresJni_init)(JNIEnv *e, jclass c, jstring a0, jstring a1, jstring a2, jstring a3) { return 0; }
JNI(jboolean, ares_CFxAresJni_renderFrame)(JNIEnv *e, jclass c) { return 0; }
JNI(jboolean, ares_CFxAresJni_OnEsc)(JNIEnv *e, jclass c) { return 0; }
JNI(jboolean, ares_CFxAresJni_finit)(JNIEnv *e, jclass c) { return 0; }
JNI(jboolean, ares_CFxAresJni_registerFont)(JNIEnv *e, jclass c, jboolean a0, jboolean a1, jint a2, jint a3, jint a4, jstring a5, jstring a6, jstring a7) { return 0; }
JNI(jboolean, ares_CFxAresJni_touchPressed)(JNIEnv *e, jclass c, jint a0, jint a1) { return 0; }
JNI(jboolean, ares_CFxAresJni_touchMoved)(JNIEnv *e, jclass c, jint a0, jint a1) { return 0; }
JNI(jboolean, ares_CFxAresJni_touchReleased)(JNIEnv *e, jclass c, jint a0, jint a1) { return 0; }
JNI(jboolean, ares_CFxAresJni_onMouseEvent)(JNIEnv *e, jclass c, jint a0, jint a1, jint a2, jint a3, jint a4, jint a5, jint a6, jdouble a7) { return 0; }
JNI(jstring, ares_CFxAresJni_ScreenToWorld)(JNIEnv *e, jclass c, jint a0, jint a1) { return EMPTY; }
JNI(void, ares_CFxAresJni_setTouchMode)(JNIEnv *e, jclass c, jboolean a0) {}
JNI(void, ares_CFxAresJni_setUpBreakpad)(JNIEnv *e, jclass c, jstring a0) {}
JNI(jboolean, ares_CFxAresJni_initOpenGL)(JNIEnv *e, jclass c) { return 0; }
JNI(void, ares_CFxAresJni_loadApplication)(JNIEnv *e, jclass c, jstring a0) {}
JNI(jint, ares_CFxAresJni_GetHotGripCount)(JNIEnv *e, jclass c) { return 0; }
JNI(void, ares_CFxAresJni_LoadPlugin)(JNIEnv *e, jclass c, jstring a0) {}
JNI(jboolean, ares_CFxAresJni_onSize)(JNIEnv *e, jclass c, jint a0, jint a1) { return 0; }
JNI(void, ares_CFxAresJni_nativeinitFxConnection)(JNIEnv *e, jclass c, jboolean a0) {}
JNI(jboolean, ares_CFxAresJni_setScreenLoupe)(JNIEnv *e, jclass c, jboolean a0) { return 0; }
JNI(jboolean, ares_CFxAresJni_doSingleClickSelect)(JNIEnv *e, jclass c, jint a0, jint a1, jboolean a2) { return 0; }
JNI(jboolean, ares_CFxAresJni_doDoubleTouch)(JNIEnv *e, jclass c, jint a0, jint a1, jint a2, jint a3, jint a4, jint a5, jfloat a6, jfloat a7) { return 0; }
JNI(jboolean, ares_CFxAresJni_onGesturePinch)(JNIEnv *e, jclass c, jint a0, jfloat a1, jfloat a2, jfloat a3, jfloat a4, jboolean a5) { return 0; }
JNI(jboolean, ares_CFxAresJni_onGesturePan)(JNIEnv *e, jclass c, jint a0, jfloat a1, jfloat a2, jfloat a3, jfloat a4) { return 0; }
JNI(jstring, ares_CFxAresJni_GetGripPoint)(JNIEnv *e, jclass c) { return EMPTY; }
JNI(jobjectArray, ares_CFxAresJni_getCommandList)(JNIEnv *e, jclass c) { return NULL; }
JNI(void, ares_CFxAresJni_ApplyDraftingParameters)(JNIEnv *e, jclass c, jint a0, jint a1, jint a2, jint a3, jint a4) {}
JNI(jboolean, ares_CFxAresJni_GripHitTest)(JNIEnv *e, jclass c, jint a0, jint a1) { return 0; }
JNI(jboolean, ares_CFxAresJni_HitTest)(JNIEnv *e, jclass c, jint a0, jint a1) { return 0; }
JNI(jboolean, ares_CFxAresJni_initBluetoothCommand)(JNIEnv *e, jclass c) { return 0; }
JNI(jboolean, ares_CFxAresJni_getFinalPoint)(JNIEnv *e, jclass c, jdoubleArray a0) { return 0; }
JNI(jboolean, ares_CFxAresJni_IsPlanMode)(JNIEnv *e, jclass c) { return 0; }

/* ares.CFxCloudReferenceResolveListener */
JNI(void, ares_CFxCloudReferenceResolveListener_onNativeSearchDone)(JNIEnv *e, jobject o, jlong a0, jboolean a1) {}
JNI(void, ares_CFxCloudReferenceResolveListener_onNativeDownloadDone)(JNIEnv *e, jobject o, jlong a0, jboolean a1) {}

/* ares.CFxCommandBar */
JNI(void, ares_CFxCommandBar_SetCoords)(JNIEnv *e, jobject o, jint a0) {}
JNI(void, ares_CFxCommandBar_SetRelative)(JNIEnv *e, jobject o, jint a0) {}
JNI(jboolean, ares_CFxCommandBar_IsNewUserInputEnabled)(JNIEnv *e, jclass c) { return 0; }

/* ares.CFxHttpsRequest */
JNI(void, ares_CFxHttpsRequest_response)(JNIEnv *e, jobject o, jstring a0) {}

/* ares.CFxJNIEntryPoint */
JNI(void, ares_CFxJNIEntryPoint_loadApplication)(JNIEnv *e, jclass c, jstring a0) {}
JNI(jboolean, ares_CFxJNIEntryPoint_finit)(JNIEnv *e, jclass c) { return 0; }
JNI(jboolean, ares_CFxJNIEntryPoint_OnInitOpenGL)(JNIEnv *e, jclass c) { return 0; }
JNI(jboolean, ares_CFxJNIEntryPoint_OnDraw)(JNIEnv *e, jclass c) { return 0; }
JNI(jboolean, ares_CFxJNIEntryPoint_OnGesturePan)(JNIEnv *e, jclass c, jint a0, jfloat a1, jfloat a2, jfloat a3, jfloat a4) { return 0; }
JNI(jboolean, ares_CFxJNIEntryPoint_OnMouseEvent)(JNIEnv *e, jclass c, jint a0, jint a1, jint a2, jint a3, jint a4, jint a5, jint a6, jdouble a7) { return 0; }
JNI(void, ares_CFxJNIEntryPoint_EmitSingleClickSelect)(JNIEnv *e, jclass c, jint a0, jint a1, jboolean a2) {}
JNI(void, ares_CFxJNIEntryPoint_SwitchScreenLoupe)(JNIEnv *e, jclass c, jboolean a0) {}
JNI(void, ares_CFxJNIEntryPoint_GetFinalPoint)(JNIEnv *e, jclass c, jdoubleArray a0) {}
JNI(jboolean, ares_CFxJNIEntryPoint_IsPlanMode)(JNIEnv *e, jclass c) { return 0; }
JNI(void, ares_CFxJNIEntryPoint_OnEsc)(JNIEnv *e, jclass c) {}
JNI(jboolean, ares_CFxJNIEntryPoint_initBluetoothCommand)(JNIEnv *e, jclass c) { return 0; }
JNI(void, ares_CFxJNIEntryPoint_StartSelection)(JNIEnv *e, jclass c, jint a0, jint a1, jboolean a2) {}
JNI(void, ares_CFxJNIEntryPoint_PrepareTimeMeasurement)(JNIEnv *e, jclass c) {}
JNI(void, ares_CFxJNIEntryPoint_ProfileSave)(JNIEnv *e, jclass c) {}
JNI(jboolean, ares_CFxJNIEntryPoint_OnForceTrackerUpdate)(JNIEnv *e, jclass c) { return 0; }
JNI(void, ares_CFxJNIEntryPoint_OnDrop)(JNIEnv *e, jclass c, jstring a0) {}
JNI(void, ares_CFxJNIEntryPoint_nativeinitFxConnection)(JNIEnv *e, jclass c, jboolean a0) {}
JNI(void, ares_CFxJNIEntryPoint_CallRunnable)(JNIEnv *e, jclass c, jlong a0) {}
JNI(void, ares_CFxJNIEntryPoint_LoadLISPPlugin)(JNIEnv *e, jclass c, jstring a0) {}
JNI(jboolean, ares_CFxJNIEntryPoint_IsInsideSelect)(JNIEnv *e, jclass c) { return 0; }
JNI(void, ares_CFxJNIEntryPoint_StartCloudCommenting)(JNIEnv *e, jclass c, jstring a0, jstring a1, jstring a2, jstring a3) {}
JNI(void, ares_CFxJNIEntryPoint_StopCloudCommenting)(JNIEnv *e, jclass c) {}
JNI(void, ares_CFxJNIEntryPoint_RaiseMemoryWarning)(JNIEnv *e, jclass c) {}
JNI(void, ares_CFxJNIEntryPoint_RaiseDocumentMemoryWarning)(JNIEnv *e, jclass c) {}
JNI(void, ares_CFxJNIEntryPoint_LoadPlugin)(JNIEnv *e, jclass c, jstring a0) {}
JNI(void, ares_CFxJNIEntryPoint_ShowGeneralSettings)(JNIEnv *e, jclass c) {}
JNI(void, ares_CFxJNIEntryPoint_OnLanguageChanged)(JNIEnv *e, jclass c, jstring a0) {}
JNI(void, ares_CFxJNIEntryPoint_FireMainWindowCreated)(JNIEnv *e, jclass c) {}
JNI(jint, ares_CFxJNIEntryPoint_GetHotGripCount)(JNIEnv *e, jclass c) { return 0; }
JNI(void, ares_CFxJNIEntryPoint_OnUserActivated)(JNIEnv *e, jclass c, jint a0) {}
JNI(void, ares_CFxJNIEntryPoint_OnUserLoggedOut)(JNIEnv *e, jclass c) {}

/* ares.CFxJavaDialog */
JNI(void, ares_CFxJavaDialog_hideEvent)(JNIEnv *e, jobject o, jlong a0) {}
JNI(void, ares_CFxJavaDialog_showEvent)(JNIEnv *e, jobject o, jlong a0) {}
JNI(void, ares_CFxJavaDialog_helpPressed)(JNIEnv *e, jobject o, jlong a0) {}
JNI(void, ares_CFxJavaDialog_setupUI)(JNIEnv *e, jobject o, jlong a0, jobject a1) {}

/* ares.CFxJavaThread */
JNI(void, ares_CFxJavaThread_RunImpl)(JNIEnv *e, jobject o, jlong a0) {}

/* ares.CFxLayerManagerJni */
JNI(void, ares_CFxLayerManagerJni_Init)(JNIEnv *e, jobject o) {}
JNI(void, ares_CFxLayerManagerJni_Destroy)(JNIEnv *e, jobject o) {}
JNI(void, ares_CFxLayerManagerJni_Populate)(JNIEnv *e, jobject o) {}

/* ares.SimpleCTimer */
JNI(void, ares_SimpleCTimer_onTimer)(JNIEnv *e, jclass c, jlong a0) {}

/* av.CFxAudioInput */
JNI(void, av_CFxAudioInput_OnAudioRecordingStarted)(JNIEnv *e, jobject o, jlong a0) {}
JNI(void, av_CFxAudioInput_OnAudioRecorded)(JNIEnv *e, jobject o, jlong a0, jbyteArray a1, jint a2) {}
JNI(void, av_CFxAudioInput_OnAudioRecordingStopped)(JNIEnv *e, jobject o, jlong a0) {}

/* av.CFxAudioOutput */
JNI(void, av_CFxAudioOutput_OnAudioStarted)(JNIEnv *e, jobject o, jlong a0) {}
JNI(void, av_CFxAudioOutput_OnAudioSuspend)(JNIEnv *e, jobject o, jlong a0) {}
JNI(void, av_CFxAudioOutput_OnAudioStopped)(JNIEnv *e, jobject o, jlong a0) {}

/* network.CFxNetworkReply */
JNI(void, network_CFxNetworkReply_OnFinished)(JNIEnv *e, jobject o, jlong a0, jint a1, jobjectArray a2, jobjectArray a3, jbyteArray a4) {}
JNI(void, network_CFxNetworkReply_OnError)(JNIEnv *e, jobject o, jlong a0, jint a1, jstring a2, jobjectArray a3, jobjectArray a4, jbyteArray a5) {}

/* network.CFxWebSocket */
JNI(void, network_CFxWebSocket_OnConnected)(JNIEnv *e, jobject o, jlong a0) {}
JNI(void, network_CFxWebSocket_OnError)(JNIEnv *e, jobject o, jlong a0, jint a1) {}
JNI(void, network_CFxWebSocket_OnDisconnected)(JNIEnv *e, jobject o, jlong a0) {}
JNI(void, network_CFxWebSocket_OnTextMessageReceived)(JNIEnv *e, jobject o, jlong a0, jstring a1) {}

/* smtouch.CSmJNIEntryPoint */
JNI(void, smtouch_CSmJNIEntryPoint_OnDistanceReceived)(JNIEnv *e, jclass c, jdouble a0) {}
JNI(void, smtouch_CSmJNIEntryPoint_OnAngleReceived)(JNIEnv *e, jclass c, jdouble a0) {}
JNI(void, smtouch_CSmJNIEntryPoint_OnAnglesReceived)(JNIEnv *e, jclass c, jdouble a0, jdouble a1) {}

/* symbiotic.CFxSymbiotic */
JNI(void, symbiotic_CFxSymbiotic_Start)(JNIEnv *e, jclass c) {}

/* ui.CFxAction */
JNI(void, ui_CFxAction_onItemSelected)(JNIEnv *e, jobject o, jlong a0, jboolean a1) {}

/* ui.CFxCalendarWidget */
JNI(void, ui_CFxCalendarWidget_onDateSelected)(JNIEnv *e, jobject o, jlong a0, jlong a1) {}

/* ui.CFxCheckBox */
JNI(void, ui_CFxCheckBox_onToggled)(JNIEnv *e, jobject o, jlong a0, jboolean a1) {}

/* ui.CFxComboBox */
JNI(void, ui_CFxComboBox_editTextChanged)(JNIEnv *e, jobject o, jlong a0, jstring a1) {}
JNI(void, ui_CFxComboBox_editingFinished)(JNIEnv *e, jobject o, jlong a0) {}
JNI(void, ui_CFxComboBox_onFocusChanged)(JNIEnv *e, jobject o, jlong a0, jboolean a1) {}
JNI(void, ui_CFxComboBox_onCurrentIndexChanged)(JNIEnv *e, jobject o, jlong a0, jint a1, jstring a2) {}
JNI(void, ui_CFxComboBox_OnPaintEvent)(JNIEnv *e, jobject o, jlong a0, jint a1, jint a2) {}

/* ui.CFxDockWidgetFrame */
JNI(void, ui_CFxDockWidgetFrame_OnVisibilityChanged)(JNIEnv *e, jobject o, jlong a0, jboolean a1) {}
JNI(void, ui_CFxDockWidgetFrame_OnPaintEvent)(JNIEnv *e, jobject o, jlong a0, jint a1, jint a2) {}
JNI(void, ui_CFxDockWidgetFrame_OnAreaChanged)(JNIEnv *e, jobject o, jlong a0, jint a1) {}

/* ui.CFxGroupBox */
JNI(void, ui_CFxGroupBox_OnPaintEvent)(JNIEnv *e, jobject o, jlong a0, jint a1, jint a2) {}
JNI(void, ui_CFxGroupBox_OnCollapsedStateChanged)(JNIEnv *e, jobject o, jlong a0, jboolean a1) {}

/* ui.CFxImageView */
JNI(void, ui_CFxImageView_OnResizeEvent)(JNIEnv *e, jobject o, jlong a0, jint a1, jint a2, jint a3, jint a4) {}
JNI(void, ui_CFxImageView_onClicked)(JNIEnv *e, jobject o, jlong a0) {}

/* ui.CFxListBox */
JNI(void, ui_CFxListBox_onSelectionChanged)(JNIEnv *e, jobject o, jlong a0, jint a1, jboolean a2) {}

/* ui.CFxListView */
JNI(jobject, ui_CFxListView_getItemDecorationRole)(JNIEnv *e, jobject o, jlong a0, jint a1) { return NULL; }

/* ui.CFxPushButton */
JNI(void, ui_CFxPushButton_onClicked)(JNIEnv *e, jobject o, jlong a0) {}

/* ui.CFxRadioButton */
JNI(void, ui_CFxRadioButton_onClicked)(JNIEnv *e, jobject o, jlong a0) {}
JNI(void, ui_CFxRadioButton_onToggled)(JNIEnv *e, jobject o, jlong a0, jboolean a1) {}

/* ui.CFxScrollView */
JNI(void, ui_CFxScrollView_resizeEvent)(JNIEnv *e, jobject o, jlong a0, jint a1, jint a2, jint a3, jint a4) {}

/* ui.CFxSegmentedControl */
JNI(void, ui_CFxSegmentedControl_onCurrentIndexChanged)(JNIEnv *e, jobject o, jlong a0, jint a1) {}

/* ui.CFxSlider */
JNI(void, ui_CFxSlider_onValueChanged)(JNIEnv *e, jobject o, jlong a0, jint a1) {}

/* ui.CFxSpinBox */
JNI(void, ui_CFxSpinBox_onValueChanged)(JNIEnv *e, jobject o, jlong a0, jint a1) {}

/* ui.CFxStackedWidget */
JNI(void, ui_CFxStackedWidget_onPageActivated)(JNIEnv *e, jobject o, jlong a0, jint a1) {}

/* ui.CFxSwitchButton */
JNI(void, ui_CFxSwitchButton_onToggled)(JNIEnv *e, jobject o, jlong a0, jboolean a1) {}
JNI(void, ui_CFxSwitchButton_onClicked)(JNIEnv *e, jobject o, jlong a0) {}

/* ui.CFxTabWidget */
JNI(void, ui_CFxTabWidget_onTabChanged)(JNIEnv *e, jobject o, jlong a0, jint a1) {}

/* ui.CFxTableView */
JNI(jint, ui_CFxTableView_getColumnCount)(JNIEnv *e, jobject o, jlong a0) { return 0; }
JNI(jint, ui_CFxTableView_getRowCount)(JNIEnv *e, jobject o, jlong a0) { return 0; }
JNI(jstring, ui_CFxTableView_getItemDisplayRole)(JNIEnv *e, jobject o, jlong a0, jint a1, jint a2) { return EMPTY; }
JNI(jlong, ui_CFxTableView_getItemBackgroundColor)(JNIEnv *e, jobject o, jlong a0, jint a1, jint a2) { return 0; }
JNI(jobject, ui_CFxTableView_getItemDecorationRole)(JNIEnv *e, jobject o, jlong a0, jint a1, jint a2) { return NULL; }
JNI(jint, ui_CFxTableView_getColumnWidth)(JNIEnv *e, jobject o, jlong a0, jint a1) { return 0; }
JNI(jint, ui_CFxTableView_getItemFlags)(JNIEnv *e, jobject o, jlong a0, jint a1, jint a2) { return 0; }
JNI(jboolean, ui_CFxTableView_getItemFontRoleBold)(JNIEnv *e, jobject o, jlong a0, jint a1, jint a2) { return 0; }
JNI(void, ui_CFxTableView_onItemClicked)(JNIEnv *e, jobject o, jlong a0, jint a1, jint a2) {}

/* ui.CFxTextEdit */
JNI(void, ui_CFxTextEdit_textChanged)(JNIEnv *e, jobject o, jlong a0, jstring a1) {}
JNI(void, ui_CFxTextEdit_focusChanged)(JNIEnv *e, jobject o, jlong a0, jboolean a1) {}
JNI(void, ui_CFxTextEdit_editingFinished)(JNIEnv *e, jobject o, jlong a0) {}
JNI(void, ui_CFxTextEdit_keyPressed)(JNIEnv *e, jobject o, jlong a0, jint a1) {}

/* ui.CFxTextView */
JNI(void, ui_CFxTextView_editingFinished)(JNIEnv *e, jobject o, jlong a0) {}
JNI(void, ui_CFxTextView_focusChanged)(JNIEnv *e, jobject o, jlong a0, jboolean a1) {}
JNI(void, ui_CFxTextView_textChanged)(JNIEnv *e, jobject o, jlong a0, jstring a1) {}

/* ui.CFxTimer */
JNI(void, ui_CFxTimer_OnSingleShot)(JNIEnv *e, jclass c, jlong a0) {}
JNI(void, ui_CFxTimer_OnTimeout)(JNIEnv *e, jobject o, jlong a0) {}

/* ui.CFxToolButton */
JNI(void, ui_CFxToolButton_onClicked)(JNIEnv *e, jobject o, jlong a0) {}

/* ui.CFxVerticalGroupBox */
JNI(void, ui_CFxVerticalGroupBox_resizeEvent)(JNIEnv *e, jobject o, jlong a0, jint a1, jint a2, jint a3, jint a4) {}

/* ui.CFxWebView */
JNI(void, ui_CFxWebView_onMessagePosted)(JNIEnv *e, jobject o, jlong a0, jstring a1) {}
