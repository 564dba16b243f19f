// Stand-in for the Leica DISTO SDK's ResponseWifiMeasurements: a distance with its tilt-corrected
// angles, measured over Wi-Fi.
package ch.leica.sdk.commands.response;

import ch.leica.sdk.ErrorHandling.ErrorObject;
import ch.leica.sdk.commands.MeasuredValue;

/**
 * Carries a device answer's error plus three measured values: distance, horizontal angle and
 * vertical angle.
 */
public class ResponseWifiMeasurements extends Response {
    private final MeasuredValue mDistance;
    private final MeasuredValue mHorizontalAngle;
    private final MeasuredValue mVerticalAngle;

    public ResponseWifiMeasurements(ErrorObject error, MeasuredValue distance, MeasuredValue horizontalAngle, MeasuredValue verticalAngle) {
        super(error);
        mDistance = distance;
        mHorizontalAngle = horizontalAngle;
        mVerticalAngle = verticalAngle;
    }

    public MeasuredValue getDistanceValue() {
        return mDistance;
    }

    public MeasuredValue getHorizontalAngleWithTilt_HZ() {
        return mHorizontalAngle;
    }

    public MeasuredValue getVerticalAngleWithTilt_V() {
        return mVerticalAngle;
    }
}
