// Stand-in for the Leica DISTO sample app's Clipboard: the device the search screen connected.
package ch.leica.distosdkapp.clipboard;

import ch.leica.sdk.Devices.Device;

public enum Clipboard {
    INSTANCE;

    public static class InformationActivityData {
        /**
         * Null until a device is chosen; read by measuring threads.
         */
        public volatile Device device;
    }

    private final InformationActivityData mInformationActivityData = new InformationActivityData();

    public InformationActivityData getInformationActivityData() {
        return mInformationActivityData;
    }
}
