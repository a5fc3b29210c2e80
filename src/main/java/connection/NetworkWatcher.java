package connection;

import android.content.Context;
import android.net.ConnectivityManager;

/**
 * The other version's main screen resets the watch on VPN networks before it connects or stops a
 * tunnel: network.NetworkWatcher's callback (registered by BlackholeService's "watch") is taken
 * off, so the tunnel it starts or stops is not taken for a lost one.
 */
public final class NetworkWatcher {
    public static void reset(Context context) {
        try {
            context.getSystemService(ConnectivityManager.class).unregisterNetworkCallback(network.NetworkWatcher.networkCallback);
        } catch (Exception e) {
            // it was not registered
        }
    }
}
