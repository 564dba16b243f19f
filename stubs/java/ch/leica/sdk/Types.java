// Stand-in for the Leica DISTO SDK's Types: commands, connection types and device types.
package ch.leica.sdk;

public class Types {
    public enum Commands { Distance, DistanceDC, MeasurePolar, StartBaseMode, StartMeasurePlan, StartSmartRoom, GetSerialFTADistocom }

    public enum ConnectionType { ble, wifi }

    /**
     * Yeti is the device the app drives in its own modes; Disto stands for every other model.
     */
    public enum DeviceType { Yeti, Disto }
}
