// Stand-in for ics-openvpn's de.blinkt.openvpn.core.DeviceStateReceiver (the library cannot be had
// here): registered by OpenVPNService while a tunnel is up, it reports NONETWORK when the device
// loses its network and CONNECTED when it comes back.
package de.blinkt.openvpn.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import vpncore.StateListenerRegistry;

public final class DeviceStateReceiver extends BroadcastReceiver {
    public boolean networkLost;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            return;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        boolean connected = info != null && info.isConnected();
        if (!connected && !networkLost) {
            networkLost = true;
            StateListenerRegistry.updateState("NONETWORK", ConnectionStatus.LEVEL_NONETWORK);
        } else if (connected && networkLost) {
            networkLost = false;
            StateListenerRegistry.updateState("CONNECTED", ConnectionStatus.LEVEL_CONNECTED);
        }
    }
}
