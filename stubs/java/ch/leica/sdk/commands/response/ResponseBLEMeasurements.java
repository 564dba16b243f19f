// Stand-in for the Leica DISTO SDK's ResponseBLEMeasurements: a distance measured over Bluetooth.
package ch.leica.sdk.commands.response;

import ch.leica.sdk.ErrorHandling.ErrorObject;
import ch.leica.sdk.commands.MeasuredValue;

public class ResponseBLEMeasurements extends Response {
    private final MeasuredValue mDistance;

    public ResponseBLEMeasurements(ErrorObject error, MeasuredValue distance) {
        super(error);
        mDistance = distance;
    }

    public MeasuredValue getDistanceValue() {
        return mDistance;
    }
}
