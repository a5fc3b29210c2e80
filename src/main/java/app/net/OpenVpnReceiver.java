package app.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Follows the device state for the OpenConnect service: network connectivity, screen on/off,
 * and whether a keepalive is running (active). update() works out whether the tunnel may
 * pause: with no network, or with the screen off while no keepalive is running.
 */
public final class OpenVpnReceiver extends BroadcastReceiver {
    public boolean active;
    public boolean networkConnected = true;
    public boolean screenOn = true;
    public boolean paused;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm != null ? cm.getActiveNetworkInfo() : null;
            networkConnected = networkInfo != null && networkInfo.isConnected();
        } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            screenOn = false;
        } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
            screenOn = true;
        }
        update();
    }

    public void update() {
        paused = !networkConnected || (!screenOn && !active);
    }
}
