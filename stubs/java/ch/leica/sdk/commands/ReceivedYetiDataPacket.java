// Stand-in for the Leica DISTO SDK's Yeti data packet: a basic measurement, an orientation
// quaternion or a point-to-point angle pair, whichever the packet carries.
package ch.leica.sdk.commands;

/**
 * Holds a data id and three optional parts (a distance, an orientation quaternion and a horizontal
 * and vertical angle pair); each part is stored as given, so a part the packet lacks stays null
 * for callers to check.
 */
public class ReceivedYetiDataPacket extends ReceivedDataPacket {
    public static class YetiBasicMeasurements {
        private final float mDistance;

        public YetiBasicMeasurements(float distance) {
            mDistance = distance;
        }

        public float getDistance() {
            return mDistance;
        }
    }

    public static class YetiQuaternion {
        private final float mX, mY, mZ, mW;

        public YetiQuaternion(float x, float y, float z, float w) {
            mX = x;
            mY = y;
            mZ = z;
            mW = w;
        }

        public float getQuaternion_X() {
            return mX;
        }

        public float getQuaternion_Y() {
            return mY;
        }

        public float getQuaternion_Z() {
            return mZ;
        }

        public float getQuaternion_W() {
            return mW;
        }
    }

    public static class YetiP2P {
        private final double mHzAngle;
        private final double mVeAngle;

        public YetiP2P(double hzAngle, double veAngle) {
            mHzAngle = hzAngle;
            mVeAngle = veAngle;
        }

        public double getHzAngle() {
            return mHzAngle;
        }

        public double getVeAngle() {
            return mVeAngle;
        }
    }

    private final YetiBasicMeasurements mBasicMeasurements;
    private final YetiQuaternion mQuaternion;
    private final YetiP2P mP2P;

    /**
     * The parts the packet does not carry are null.
     */
    public ReceivedYetiDataPacket(String dataId, YetiBasicMeasurements basicMeasurements, YetiQuaternion quaternion, YetiP2P p2p) {
        super(dataId);
        mBasicMeasurements = basicMeasurements;
        mQuaternion = quaternion;
        mP2P = p2p;
    }

    public YetiBasicMeasurements getBasicMeasurements() {
        return mBasicMeasurements;
    }

    public YetiQuaternion getQuaternion() {
        return mQuaternion;
    }

    public YetiP2P getP2P() {
        return mP2P;
    }
}
