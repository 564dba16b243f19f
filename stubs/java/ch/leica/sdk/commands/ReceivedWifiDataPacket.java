// Stand-in for the Leica DISTO SDK's Wi-Fi data packet: a distance with its tilt-corrected angles.
package ch.leica.sdk.commands;

public class ReceivedWifiDataPacket extends ReceivedDataPacket {
    private final float mDistance;
    private final float mHorizontalAngle;
    private final float mVerticalAngle;

    public ReceivedWifiDataPacket(String dataId, float distance, float horizontalAngle, float verticalAngle) {
        super(dataId);
        mDistance = distance;
        mHorizontalAngle = horizontalAngle;
        mVerticalAngle = verticalAngle;
    }

    public float getDistance() {
        return mDistance;
    }

    public float getHorizontalAnglewithTilt_hz() {
        return mHorizontalAngle;
    }

    public float getVerticalAngleWithTilt_v() {
        return mVerticalAngle;
    }
}
