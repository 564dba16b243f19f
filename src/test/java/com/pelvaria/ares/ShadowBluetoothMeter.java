package com.pelvaria.ares;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Stand-in for a paired Bluetooth distance meter, which the host does not have: a device's serial
 * (RFCOMM) socket knows its device, and the meter at its other end answers each command line: a
 * measurement request ("g") with the line a meter sends for a distance of 12.345 m, any other
 * command with "?".
 */
@Implements(BluetoothDevice.class)
public class ShadowBluetoothMeter extends ShadowBluetoothDevice
{
    /** The line for 12.345 m: the value after the sign, the unit digit (0: mm) two places before it. */
    static final String MEASUREMENT = "31..00+00012345 51..00+00000000\r\n";

    @RealObject
    BluetoothDevice device;

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid)
    {
        BluetoothSocket socket = ReflectionHelpers.callStaticMethod(ShadowBluetoothSocket.class, "create",
                ClassParameter.from(BluetoothDevice.class, device));
        ShadowBluetoothSocket ends = Shadow.extract(socket);
        Thread meter = new Thread(() -> answer(ends.getOutputStreamSink(), ends.getInputStreamFeeder()), "distance meter");
        meter.setDaemon(true);
        meter.start();
        return socket;
    }

    static void answer(InputStream commands, OutputStream answers)
    {
        try {
            BufferedReader lines = new BufferedReader(new InputStreamReader(commands));
            for (String command; (command = lines.readLine()) != null; ) {
                answers.write((command.equals("g") ? MEASUREMENT : "?\r\n").getBytes());
                answers.flush();
            }
        } catch (IOException e) {
            // The program closed the socket.
        }
    }
}
