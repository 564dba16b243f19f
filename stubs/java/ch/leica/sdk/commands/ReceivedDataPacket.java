// Stand-in for the Leica DISTO SDK's data packet base: what kind of data a device sent.
package ch.leica.sdk.commands;

public class ReceivedDataPacket {
    /**
     * Interned, so the app's == tests against string literals hold.
     */
    public final String dataId;

    public ReceivedDataPacket(String dataId) {
        this.dataId = dataId.intern();
    }
}
