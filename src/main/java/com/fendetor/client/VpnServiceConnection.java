/*
 * Connects MainActivity to the strongSwan VpnStateService. When the bind succeeds, it stores the
 * service on the activity, registers the activity as a state listener, and calls handleConnected.
 * When the connection drops, it clears the stored reference.
 */
package com.fendetor.client;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import org.strongswan.android.logic.VpnStateService;

public final class VpnServiceConnection implements ServiceConnection {
    public final MainActivity mainActivity;

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        final MainActivity mainActivity = this.mainActivity;
        // The cast to LocalBinder only works when the service runs in the same process and returns
        // that binder.
        mainActivity.vpnStateService = ((VpnStateService.LocalBinder) iBinder).getService();
        mainActivity.vpnStateService.registerListener(mainActivity);
        Log.d("marshal_mainACtivity", "[IpSec]onServiceConnected: " + mainActivity.vpnStateService.getState());
        // This runs after the service is stored and the listener is registered, so handleConnected
        // can read the state.
        mainActivity.handleConnected();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        // Cleared so activity code can see the service is gone instead of calling a dead
        // reference.
        this.mainActivity.vpnStateService = null;
    }

    public VpnServiceConnection(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }
}
