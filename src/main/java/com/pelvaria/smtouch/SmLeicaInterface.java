/*
 * Connects a measuring device, reached through the device SDK, to the native side through
 * CSmJNIEntryPoint. Each static command method starts a new thread that checks the device is
 * connected, sends one command, blocks on waitForData and then either forwards the measured values
 * or updates the shared _bYetiInBaseMode flag. The singleton from GetInstance is the SDK's
 * ReceivedDataListener: it routes async packets by packet class and dataId, converts them and
 * posts them to CSmJNIEntryPoint through the application message queue. Async distances pass
 * through onAsyncDistDataReceived, which reads _bYetiInBaseMode, so the mode commands also change
 * how pushed distances are filtered.
 */
package com.pelvaria.smtouch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import ch.leica.distosdkapp.CleanupService;
import ch.leica.distosdkapp.activities.SearchDevicesActivity;
import ch.leica.distosdkapp.clipboard.Clipboard;
import ch.leica.sdk.Devices.Device;
import ch.leica.sdk.Devices.DeviceManager;
import ch.leica.sdk.ErrorHandling.DeviceException;
import ch.leica.sdk.ErrorHandling.ErrorObject;
import ch.leica.sdk.Listeners.ReceivedDataListener;
import ch.leica.sdk.Types;
import ch.leica.sdk.commands.MeasuredValue;
import ch.leica.sdk.commands.ReceivedBleDataPacket;
import ch.leica.sdk.commands.ReceivedData;
import ch.leica.sdk.commands.ReceivedWifiDataPacket;
import ch.leica.sdk.commands.ReceivedYetiDataPacket;
import ch.leica.sdk.commands.response.Response;
import ch.leica.sdk.commands.response.ResponseBLEMeasurements;
import ch.leica.sdk.commands.response.ResponsePlain;
import ch.leica.sdk.commands.response.ResponseWifiMeasurements;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxMessageQueue;

/**
 * Its only instance state is the pair of fields for the distance filter; everything else is static
 * and reached from any thread.
 */
public class SmLeicaInterface implements ReceivedDataListener {

    /**
     * Created lazily and only inside the synchronized GetInstance, so the receiver registration
     * there runs once per process.
     */
    private static SmLeicaInterface m_instance = null;
    /**
     * When _fLastDist holds this sentinel, the next distance in manual-transfer mode is posted at
     * once instead of being held back.
     */
    private double IGNORE_LAST_DISTANCE_CONSTANT = -2.0;
    /**
     * The distance held back by the manual-transfer filter; -1 means nothing is held, so the next
     * distance is held rather than posted.
     */
    private double _fLastDist = -1;
    /**
     * Volatile because worker threads write it and the listener reads it. Connect and a successful
     * StartBaseMode set it true; successful plan or smart-room commands clear it. It matters only
     * in manual-transfer mode, where true turns on the repeat-to-confirm filter.
     */
    public static volatile boolean _bYetiInBaseMode = true;

    public static void ShowSearchDistoDlg()
    {
        // Uses the active document if there is one, otherwise the browser; the dialog fragment is
        // then shown on that activity's UI thread.
        final Activity activity = CFxApplication.GetApplication().GetActiveDocument() != null ? CFxApplication.GetApplication().GetActiveDocument() : CFxApplication.GetApplication().GetBrowser();
        activity.runOnUiThread(new Runnable() {
            public void run(){
                SearchDevicesActivity searchDevicesActivity = new SearchDevicesActivity();
                searchDevicesActivity.show(activity.getFragmentManager(), "Dialog");
            } });
    }

    /**
     * Works like ShowSearchDistoDlg but shows the options dialog.
     */
    public static void ShowSearchDistoOptionsDlg()
    {
        final Activity activity = CFxApplication.GetApplication().GetActiveDocument() != null ? CFxApplication.GetApplication().GetActiveDocument() : CFxApplication.GetApplication().GetBrowser();
        activity.runOnUiThread(new Runnable() {
            public void run(){
                SearchDevicesOptionsActivity searchDevicesActivity = new SearchDevicesOptionsActivity();
                searchDevicesActivity.show(activity.getFragmentManager(), "Dialog");
            } });
    }

    /**
     * Runs on its own thread because waitForData blocks. With no device, or a device that is not
     * connected, it returns without sending. Results are passed to CSmJNIEntryPoint straight from
     * this worker thread, not through the message queue.
     */
    public static void Measure() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                final String tag = SmLeicaInterface.class.getSimpleName();

                // The device is read from the shared Clipboard singleton when the thread runs, not
                // when Measure is called.
                Device device = Clipboard.INSTANCE.getInformationActivityData().device;
                // no need for exceptions, if the device is not there we just do not send the message
                if (device == null) {
                    return;
                } else {
                    if (device.getConnectionState() != Device.ConnectionState.connected) {
                        return;
                    }
                }

                try {
                    Response response = null;

                    // BLE Yeti devices get DistanceDC and other BLE devices get Distance; any
                    // non-BLE connection gets MeasurePolar.
                    if (device.getConnectionType() == Types.ConnectionType.ble) {
                        if (device.getDeviceType() == Types.DeviceType.Yeti) {
                            response = device.sendCommand(Types.Commands.DistanceDC);
                        } else {
                            response = device.sendCommand(Types.Commands.Distance);
                        }
                    } else {
                        response = device.sendCommand(Types.Commands.MeasurePolar);
                    }

                    // Blocks this worker thread until the device answers; the error is read only
                    // after that.
                    response.waitForData();

                    ErrorObject error = response.getError();
                    if (error != null) {
                        Log.e(tag, String.format("%s: response has error: %s", ".sendDistanceCommand", error.getErrorMessage()));
                        return;
                    }

                    // BLE responses carry only a distance. Wi-Fi responses also carry
                    // tilt-corrected angles.
                    if (response instanceof ResponseBLEMeasurements) {
                        ResponseBLEMeasurements responseValue = (ResponseBLEMeasurements) response;
                        CSmJNIEntryPoint.OnDistanceReceived(responseValue.getDistanceValue().getConvertedValue());
                    }
                    else if (response instanceof ResponseWifiMeasurements) {
                        ResponseWifiMeasurements responseValue = (ResponseWifiMeasurements) response;
                        CSmJNIEntryPoint.OnDistanceReceived(responseValue.getDistanceValue().getConvertedValue());

                        // Distance uses the converted value but the angles use the original
                        // values; the angles are forwarded only when both are present.
                        MeasuredValue horizontalAngleWithTiltHZ = responseValue.getHorizontalAngleWithTilt_HZ();
                        MeasuredValue verticalAngleWithTiltV = responseValue.getVerticalAngleWithTilt_V();
                        if (horizontalAngleWithTiltHZ != null && verticalAngleWithTiltV != null) {
                            CSmJNIEntryPoint.OnAnglesReceived(horizontalAngleWithTiltHZ.getOriginalValue(), verticalAngleWithTiltV.getOriginalValue());
                        }
                    }
                } catch (DeviceException e3) {
                    Log.e(tag, String.format("%s: Error sending the o command. %s", ".sendDistanceCommand", e3.getMessage()), e3);
                }
            }
        };

        Thread thread2 = new Thread(r);
        thread2.start();
    }
    /**
     * Point-to-point measurement. Non-BLE devices take the same MeasurePolar path as Measure. On
     * BLE only a Yeti is handled, and other BLE devices return without sending anything.
     */
    public  static void MeasureP2P() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                final String tag = SmLeicaInterface.class.getSimpleName();

                Device device = Clipboard.INSTANCE.getInformationActivityData().device;
                // no need for exceptions, if the device is not there we just do not send the message
                if (device == null) {
                    return;
                } else {
                    if (device.getConnectionState() != Device.ConnectionState.connected) {
                        return;
                    }
                }

                try {
                    Response response = null;

                    // A Yeti is first switched with StartMeasurePlan; if that reports an error, no
                    // distance command is sent and the flag stays as it was.
                    if (device.getConnectionType() == Types.ConnectionType.ble) {
                        if (device.getDeviceType() == Types.DeviceType.Yeti) {
                            Response responsePlan = device.sendCommand(Types.Commands.StartMeasurePlan);
                            responsePlan.waitForData();

                            ErrorObject error = responsePlan.getError();
                            if (error != null) {
                                Log.e(tag, String.format("%s: response has error: %s", ".sendDistanceP2PCommand", error.getErrorMessage()));
                                return;
                            }

                            // Cleared before the distance command, so distances pushed from here
                            // on skip the manual-transfer hold-back.
                            _bYetiInBaseMode = false;

                            // Only reached after StartMeasurePlan succeeded; the final response is
                            // handled as in Measure.
                            response = device.sendCommand(Types.Commands.DistanceDC);
                        } else {
                            return;
                        }
                    } else {
                        response = device.sendCommand(Types.Commands.MeasurePolar);
                    }

                    response.waitForData();

                    ErrorObject error = response.getError();
                    if (error != null) {
                        Log.e(tag, String.format("%s: response has error: %s", ".sendDistanceP2PCommand", error.getErrorMessage()));
                        return;
                    }

                    if (response instanceof ResponseBLEMeasurements) {
                        ResponseBLEMeasurements responseValue = (ResponseBLEMeasurements) response;
                        CSmJNIEntryPoint.OnDistanceReceived(responseValue.getDistanceValue().getConvertedValue());
                    }
                    else if (response instanceof ResponseWifiMeasurements) {
                        ResponseWifiMeasurements responseValue = (ResponseWifiMeasurements) response;
                        CSmJNIEntryPoint.OnDistanceReceived(responseValue.getDistanceValue().getConvertedValue());

                        MeasuredValue horizontalAngleWithTiltHZ = responseValue.getHorizontalAngleWithTilt_HZ();
                        MeasuredValue verticalAngleWithTiltV = responseValue.getVerticalAngleWithTilt_V();
                        if (horizontalAngleWithTiltHZ != null && verticalAngleWithTiltV != null) {
                            CSmJNIEntryPoint.OnAnglesReceived(horizontalAngleWithTiltHZ.getOriginalValue(), verticalAngleWithTiltV.getOriginalValue());
                        }
                    }
                } catch (DeviceException e3) {
                    Log.e(tag, String.format("%s: Error sending the o command. %s", ".sendDistanceP2PCommand", e3.getMessage()), e3);
                }
            }
        };

        Thread thread2 = new Thread(r);
        thread2.start();
    }
    /**
     * Sends StartBaseMode to any connected device, with no check of connection or device type.
     */
    public static void StartBaseMode() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                final String tag = SmLeicaInterface.class.getSimpleName();

                Device device = Clipboard.INSTANCE.getInformationActivityData().device;
                // no need for exceptions, if the device is not there we just do not send the message
                if (device == null) {
                    return;
                } else {
                    if (device.getConnectionState() != Device.ConnectionState.connected) {
                        return;
                    }
                }

                try {
                    // A DeviceException or an error response leaves _bYetiInBaseMode unchanged.
                    Response response = device.sendCommand(Types.Commands.StartBaseMode);
                    response.waitForData();

                    ErrorObject error = response.getError();
                    if (error != null) {
                        Log.e(tag, String.format("%s: response has error: %s", ".sendLaserOffCommand", error.getErrorMessage()));
                        return;
                    }

                    // Set only after an error-free response, which turns manual-transfer filtering
                    // back on for pushed distances.
                    _bYetiInBaseMode = true;
                } catch (DeviceException e3) {
                    Log.e(tag, String.format("%s: Error sending the o command. %s", ".sendLaserOffCommand", e3.getMessage()), e3);
                }
            }
        };

        Thread thread2 = new Thread(r);
        thread2.start();
    }
    /**
     * Only a connected BLE Yeti gets StartSmartRoom; any other device is ignored without a log
     * entry. Success clears _bYetiInBaseMode.
     */
    public static void StartSmartRoomMode() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                final String tag = SmLeicaInterface.class.getSimpleName();

                Device device = Clipboard.INSTANCE.getInformationActivityData().device;
                // no need for exceptions, if the device is not there we just do not send the message
                if (device == null) {
                    return;
                } else {
                    if (device.getConnectionState() != Device.ConnectionState.connected) {
                        return;
                    }
                }
                if (device.getConnectionType() == Types.ConnectionType.ble) {
                    if (device.getDeviceType() == Types.DeviceType.Yeti) {
                        try {
                            Response response = device.sendCommand(Types.Commands.StartSmartRoom);
                            response.waitForData();

                            ErrorObject error = response.getError();
                            if (error != null) {
                                Log.e(tag, String.format("%s: response has error: %s", ".sendSmartRoomModeCommand", error.getErrorMessage()));
                                return;
                            }

                            _bYetiInBaseMode = false;
                        } catch (DeviceException e3) {
                            Log.e(tag, String.format("%s: Error sending the o command. %s", ".sendSmartRoomModeCommand", e3.getMessage()), e3);
                        }
                    }
                }
            }
        };

        Thread thread2 = new Thread(r);
        thread2.start();
    }
    /**
     * Sends the same StartMeasurePlan step that MeasureP2P uses, without the distance command that
     * follows there. It applies only to a connected BLE Yeti, and success clears _bYetiInBaseMode.
     */
    public static void StartP2PMode() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                final String tag = SmLeicaInterface.class.getSimpleName();

                Device device = Clipboard.INSTANCE.getInformationActivityData().device;
                // no need for exceptions, if the device is not there we just do not send the message
                if (device == null) {
                    return;
                } else {
                    if (device.getConnectionState() != Device.ConnectionState.connected) {
                        return;
                    }
                }
                if (device.getConnectionType() == Types.ConnectionType.ble) {
                    if (device.getDeviceType() == Types.DeviceType.Yeti) {
                        try {
                            Response response = device.sendCommand(Types.Commands.StartMeasurePlan);
                            response.waitForData();

                            ErrorObject error = response.getError();
                            if (error != null) {
                                Log.e(tag, String.format("%s: response has error: %s", ".sendStartP2PModeCommand", error.getErrorMessage()));
                                return;
                            }

                            _bYetiInBaseMode = false;
                        } catch (DeviceException e3) {
                            Log.e(tag, String.format("%s: Error sending the o command. %s", ".sendStartP2PModeCommand", e3.getMessage()), e3);
                        }
                    }
                }
            }
        };

        Thread thread2 = new Thread(r);
        thread2.start();
    }
    /**
     * Uses the device passed in rather than the Clipboard one, captured in a final local so the
     * Runnable can reach it. On a BLE Yeti it asks for the serial and switches to plan mode only
     * when a usable answer arrives.
     */
    public static void RequestFTA(Device currentDevice) {
        final Device device = currentDevice;
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try
                {
                    // Waits 500 ms before checking the connection state; an interrupt only ends
                    // the wait early, and the check still runs.
                    Thread.sleep(500);
                }
                catch (InterruptedException ex) {}
                final String tag = SmLeicaInterface.class.getSimpleName();

                // no need for exceptions, if the device is not there we just do not send the message
                if (device == null) {
                    return;
                } else {
                    if (device.getConnectionState() != Device.ConnectionState.connected) {
                        return;
                    }
                }
                if (device.getConnectionType() == Types.ConnectionType.ble) {
                    if (device.getDeviceType() == Types.DeviceType.Yeti) {
                        try {
                            // The result is cast to ResponsePlain so the raw reply text can be
                            // read below.
                            ResponsePlain response = (ResponsePlain)device.sendCommand(Types.Commands.GetSerialFTADistocom);
                            response.waitForData();

                            ErrorObject error = response.getError();
                            if (error != null) {
                                Log.e(tag, String.format("%s: response has error: %s", ".sendRequestFTACommand", error.getErrorMessage()));
                                return;
                            }

                            String strRes = response.getReceivedDataString();
                            // compareTo returns 0 only on an exact match. A reply equal to that
                            // string, or a null reply, leaves the device and the flag unchanged.
                            // Any other text leads to StartMeasurePlan.
                            if (strRes != null && strRes.compareTo("getSerial:@E_NOT_AVAILABLE") != 0) {
                                Response responsePlan = device.sendCommand(Types.Commands.StartMeasurePlan);
                                responsePlan.waitForData();
                                error = responsePlan.getError();
                                if (error != null) {
                                    Log.e(tag, String.format("%s: response has error: %s", ".sendRequestFTACommand", error.getErrorMessage()));
                                    return;
                                }
                                _bYetiInBaseMode = false;
                            }
                        } catch (DeviceException e3) {
                            Log.e(tag, String.format("%s: Error sending the o command. %s", ".sendRequestFTACommand", e3.getMessage()), e3);
                        }
                    }
                }
            }
        };

        Thread thread2 = new Thread(r);
        thread2.start();
    }
    /**
     * Only resets _bYetiInBaseMode to true; it sends nothing to the device.
     */
    public static void Connect(Device currentDevice)
    {
        _bYetiInBaseMode = true;
    }
    /**
     * Runs on the caller's thread and blocks on two waitForData calls. Only a connected BLE Yeti
     * is affected: it is returned to base mode, then sent the custom command.
     */
    public static void Disconnect(Device currentDevice)
    {
        if (currentDevice == null) {
            return;
        } else {
            if (currentDevice.getConnectionState() != Device.ConnectionState.connected) {
                return;
            }
        }
        if (currentDevice.getConnectionType() == (Types.ConnectionType.ble)) {
            if (currentDevice.getDeviceType() == (Types.DeviceType.Yeti)) {
                try {
                    // Error objects from both responses go unread; only a DeviceException is
                    // logged. _bYetiInBaseMode is not changed here.
                    ResponsePlain responseStop = (ResponsePlain) currentDevice.sendCommand(Types.Commands.StartBaseMode);
                    responseStop.waitForData();

                    // Sent after the base-mode reply has arrived, so the two commands reach the
                    // device in this order.
                    ResponsePlain disconnect = (ResponsePlain) currentDevice.sendCustomCommand("raiseEvent 12");
                    disconnect.waitForData();
                } catch (DeviceException e3) {
                    Log.e(SmLeicaInterface.class.getSimpleName(), String.format("%s: Error sending the o command. %s", ".sendDisconnectCommand", e3.getMessage()), e3);
                }
            }
        }
    }

    /**
     * Routes each packet by its class and then its dataId; packets with any other dataId are
     * ignored. Any exception is logged and the packet is dropped, so one bad packet does not stop
     * later ones.
     */
    @Override
    public void onAsyncDataReceived(ReceivedData data) {
        try {
            if (data.dataPacket instanceof ReceivedWifiDataPacket) {
                ReceivedWifiDataPacket wifi = (ReceivedWifiDataPacket) data.dataPacket;
                // The Wi-Fi distance goes through the manual-transfer filter.
                if (wifi.dataId == "EVMP"){
                    onAsyncDistDataReceived((double)wifi.getDistance());

                    // The angles are passed to CSmJNIEntryPoint on this callback thread, without
                    // the message queue, and only when neither is NaN.
                    float f1 = wifi.getHorizontalAnglewithTilt_hz();
                    float f2 = wifi.getVerticalAngleWithTilt_v();
                    if (!Float.isNaN(f1) && !Float.isNaN(f2)) {
                        CSmJNIEntryPoint.OnAnglesReceived(f1, f2);
                    }
                }
            }
            else if ((data.dataPacket instanceof ReceivedYetiDataPacket)) {
                ReceivedYetiDataPacket yeti = (ReceivedYetiDataPacket)data.dataPacket;
                // Only the distance from the basic measurements is used, and it goes through the
                // filter.
                if (yeti.dataId == "IMU_BASIC_MEASUREMENTS") {
                    onAsyncDistDataReceived(yeti.getBasicMeasurements().getDistance());
                }
                else if (yeti.dataId == "IMU_QUATERNION") {
                    // Quaternion components in X, Y, Z, W order become q0..q3 and feed the three
                    // atan2/asin angle formulas below.
                    ReceivedYetiDataPacket.YetiQuaternion quatDataValue = yeti.getQuaternion();
                    
                    float q0 = quatDataValue.getQuaternion_X();
                    float q1 = quatDataValue.getQuaternion_Y();
                    float q2 = quatDataValue.getQuaternion_Z();
                    float q3 = quatDataValue.getQuaternion_W();

                    // Worked example: X=Y=Z=0, W=1 gives x = atan2(0, 1) = 0, y = asin(0) = 0 and
                    // z = atan2(0, 1 - 2) = π.
                    double x = Math.atan2(2.0F * (q0 * q1 + q2 * q3), 1.0F - 2.0F * (q1 * q1 + q2 * q2));

                    double y = 2.0F * (q0 * q2 - q3 * q1);
                    // asin is undefined outside [-1, 1] and float rounding can push y just past
                    // it, so the value is clamped to ±π/2 with the sign of y.
                    if (Math.abs(y) >= 1.0D) {
                        y = Math.copySign(1.5707963267948966D, y);
                    } else  {
                        y = Math.asin(y);
                    }

                    double z = Math.atan2(2.0F * (q0 * q3 + q1 * q2), 1.0F - 2.0F * (q2 * q2 + q3 * q3));

                    // Only this angle is turned into degrees (x = π/2 gives 90); the other two
                    // stay in radians as computed.
                    double dHzAngle = x / Math.PI * 180;
                    double dVAngle = y;
                    double dSideAngle = z;

                    // The horizontal angle is posted alone, then the side and vertical angles as a
                    // pair, each as its own message-queue action.
                    JNIonAngleReceived(dHzAngle);
                    JNIonAnglesReceived(dSideAngle, dVAngle);
                }
                else if (yeti.dataId == "IMU_P2P") {
                    // The P2P packet already carries horizontal and vertical angles, so no
                    // quaternion maths is needed.
                    ReceivedYetiDataPacket.YetiP2P p2pData = yeti.getP2P();

                    double x = p2pData.getHzAngle();
                    double y = p2pData.getVeAngle();

                    // A vertical angle above π is folded back and the horizontal turned half a
                    // circle. Example: x = 1.0, y = 4.0 gives y = 2π - 4 ≈ 2.283 and x = 1.0 + π ≈
                    // 4.142.
                    if (y > Math.PI) {
                        x = x > Math.PI ? x - Math.PI : x + Math.PI;
                        y = Math.PI + Math.PI - y;
                    }

                    JNIonAnglesReceived(x, y);
                }
            }
            else if ((data.dataPacket instanceof ReceivedBleDataPacket)) {
                ReceivedBleDataPacket ti = (ReceivedBleDataPacket)data.dataPacket;
                // The BLE distance goes through the same filter as the Wi-Fi and Yeti distances.
                if (ti.dataId == "DS_DISTANCE")
                {
                    onAsyncDistDataReceived(ti.getDistance());
                }
            }
        } catch (final Exception exp) {
            Log.e(SmLeicaInterface.class.getSimpleName(), String.format("%s: Error on receiving data. %s", ".onAsyncDataReceived", exp.getMessage()), exp);
        }
    }

    /**
     * Posts each distance unless manual-transfer mode is on and _bYetiInBaseMode is true. In that
     * case a value is held back and posted only if the next value is exactly equal. Example: 2.5
     * is held; a second 2.5 is posted and the held value resets to -1. With 3.0 then 3.1, nothing
     * is posted and 3.1 is held.
     */
    public void onAsyncDistDataReceived(double dDist)
    {
        boolean bPostDist = true;
        // The empty branch leaves bPostDist true, so the distance is posted unfiltered.
        if (!CSmJNIEntryPoint.IsManualTransferDistanceMode() || !_bYetiInBaseMode)
        {
        }
        else
        {
            // The comparison is exact double equality, so values differing in the last bit count
            // as different.
            if (_fLastDist == dDist || _fLastDist == IGNORE_LAST_DISTANCE_CONSTANT)
            {
                _fLastDist = -1.;
            }
            else
            {
                bPostDist = false;
                _fLastDist = dDist;
            }
        }

        if (bPostDist) {
            JNIonDistanceReceived(dDist);
        }
    }
    /**
     * Wraps the call in a CFxWorkingThreadUIAction on the application message queue, so
     * CSmJNIEntryPoint runs when the queue handles it and not on the SDK callback thread.
     */
    public void JNIonDistanceReceived(final double distance){
        CFxMessageQueue messageQueue = CFxApplication.GetApplication().GetMessageQueue();
        messageQueue.PostMessage(messageQueue.new CFxWorkingThreadUIAction(new Runnable() {
            @Override
            public void run() {
                CSmJNIEntryPoint.OnDistanceReceived(distance);
            }
        }));
    }

    /**
     * Same queueing as JNIonDistanceReceived, for a single angle.
     */
    public void JNIonAngleReceived(final double dAngle){
        CFxMessageQueue messageQueue = CFxApplication.GetApplication().GetMessageQueue();
        messageQueue.PostMessage(messageQueue.new CFxWorkingThreadUIAction(new Runnable() {
            @Override
            public void run() {
                CSmJNIEntryPoint.OnAngleReceived(dAngle);
            }
        }));
    }

    /**
     * Same queueing as JNIonDistanceReceived, for a pair of angles.
     */
    public void JNIonAnglesReceived(final double dHzAngle, final double dVAngle){
        CFxMessageQueue messageQueue = CFxApplication.GetApplication().GetMessageQueue();
        messageQueue.PostMessage(messageQueue.new CFxWorkingThreadUIAction(new Runnable() {
            @Override
            public void run() {
                CSmJNIEntryPoint.OnAnglesReceived(dHzAngle, dVAngle);
            }
        }));
    }

    /**
     * Synchronized so concurrent first calls build one instance. Only that first call registers
     * the DeviceManager receivers and starts CleanupService; later calls just return the stored
     * instance.
     */
    public static synchronized SmLeicaInterface GetInstance() {
        if (m_instance == null) {
            m_instance = new SmLeicaInterface();

            // only done once when application starts
            Context context = CFxApplication.GetApplication().getApplicationContext();
            // Registers with the application context rather than an activity, so the receivers are
            // not tied to any one screen.
            DeviceManager.getInstance(context).registerReceivers(context);

            Intent cleanupServiceIntent = new Intent(context, CleanupService.class);
            CFxApplication.GetApplication().startService(cleanupServiceIntent);
        }
        return m_instance;
    }
}
