// Stand-in for the Leica DISTO SDK's Bluetooth data packet: a distance sent by the device.
package ch.leica.sdk.commands;

public class ReceivedBleDataPacket extends ReceivedDataPacket {
    private final float mDistance;

    public ReceivedBleDataPacket(String dataId, float distance) {
        super(dataId);
        mDistance = distance;
    }

    public float getDistance() {
        return mDistance;
    }
}
