package proxy;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.VpnService;

/** Keeps the VPN's underlying network on the device's default network once ProxyVPNService is connected. */
public final class NetworkWatcher {
    public static void start(final VpnService service) {
        service.getSystemService(ConnectivityManager.class).registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                service.setUnderlyingNetworks(new Network[] {network});
            }

            @Override
            public void onLost(Network network) {
                service.setUnderlyingNetworks(null);
            }
        });
    }
}
