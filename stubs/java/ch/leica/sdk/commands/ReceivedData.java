// Stand-in for the Leica DISTO SDK's ReceivedData: one packet a device sent on its own.
package ch.leica.sdk.commands;

public class ReceivedData {
    public final ReceivedDataPacket dataPacket;

    public ReceivedData(ReceivedDataPacket dataPacket) {
        this.dataPacket = dataPacket;
    }
}
