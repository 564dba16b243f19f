// Stand-in for the Leica DISTO SDK's Device: one instrument, its state and type, and the commands
// sent to it.
package ch.leica.sdk.Devices;

import ch.leica.sdk.ErrorHandling.DeviceException;
import ch.leica.sdk.Listeners.ReceivedDataListener;
import ch.leica.sdk.Types;
import ch.leica.sdk.commands.ReceivedData;
import ch.leica.sdk.commands.response.Response;

/**
 * This class has no radio link behind it: connect() only marks the device as connected and every
 * command is refused. An instrument that answers is a subclass that overrides sendCommand and
 * sendCustomCommand and passes its measurements to dataReceived.
 */
public class Device {
    public enum ConnectionState { connected, disconnected }

    private final String mName;
    private final Types.ConnectionType mConnectionType;
    private final Types.DeviceType mDeviceType;
    private volatile ConnectionState mConnectionState = ConnectionState.disconnected;
    private volatile ReceivedDataListener mListener;

    public Device(String name, Types.ConnectionType connectionType, Types.DeviceType deviceType) {
        mName = name;
        mConnectionType = connectionType;
        mDeviceType = deviceType;
    }

    public String getDeviceName() {
        return mName;
    }

    public Types.ConnectionType getConnectionType() {
        return mConnectionType;
    }

    public Types.DeviceType getDeviceType() {
        return mDeviceType;
    }

    public ConnectionState getConnectionState() {
        return mConnectionState;
    }

    public void connect() {
        mConnectionState = ConnectionState.connected;
    }

    public void disconnect() {
        mConnectionState = ConnectionState.disconnected;
    }

    public void setReceiveDataListener(ReceivedDataListener listener) {
        mListener = listener;
    }

    public Response sendCommand(Types.Commands command) throws DeviceException {
        return sendCustomCommand(command.name());
    }

    public Response sendCustomCommand(String command) throws DeviceException {
        if (mConnectionState != ConnectionState.connected)
            throw new DeviceException(mName + " is not connected: " + command);
        throw new DeviceException(mName + " has no link to an instrument: " + command);
    }

    /**
     * Hands data the instrument sent by itself to the listener, on the caller's thread.
     */
    protected void dataReceived(ReceivedData data) {
        ReceivedDataListener listener = mListener;
        if (listener != null)
            listener.onAsyncDataReceived(data);
    }
}
