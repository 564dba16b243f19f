// Stand-in for the Leica DISTO SDK's DeviceException: a command that could not be sent to a device.
package ch.leica.sdk.ErrorHandling;

public class DeviceException extends Exception {
    public DeviceException(String message) {
        super(message);
    }
}
