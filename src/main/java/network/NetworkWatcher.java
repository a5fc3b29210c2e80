/*
 * Holds one shared NetworkCallback whose handlers only log; it has no effect until something
 * registers it with ConnectivityManager.
 */
package network;

import android.net.ConnectivityManager;
import android.net.Network;
import android.util.Log;

/** The other version's watch on VPN networks, registered by BlackholeService's "watch" command. */
public final class NetworkWatcher {
    /**
     * Being one static instance, the same object can be unregistered wherever it was registered.
     */
    public static final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            Log.d("NetworkWatcher", "VPN network available: " + network);
        }

        @Override
        public void onLost(Network network) {
            Log.d("NetworkWatcher", "VPN network lost: " + network);
        }
    };
}
