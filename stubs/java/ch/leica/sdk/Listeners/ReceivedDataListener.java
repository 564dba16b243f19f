// Stand-in for the Leica DISTO SDK's ReceivedDataListener: data a connected device sends on its own.
package ch.leica.sdk.Listeners;

import ch.leica.sdk.commands.ReceivedData;

public interface ReceivedDataListener {
    void onAsyncDataReceived(ReceivedData data);
}
