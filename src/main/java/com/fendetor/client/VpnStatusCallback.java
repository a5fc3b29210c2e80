/*
 * Receives OpenConnect service changes for MainActivity. A null service posts TaskRunnable mode 16
 * to the UI thread. Otherwise the service gets the activity for its pending dialog and its state
 * is read under the service's lock. Connected state then shows the connected view once if the user
 * is on the main screen, and either marks the connection started with status 2 or clears the
 * reconnect count.
 */
package com.fendetor.client;

import android.content.Context;
import android.util.Log;

import app.openconnect.core.OpenVpnService;
import net.ServiceCallbackBase;
import app.runnable.TaskRunnable;

public final class VpnStatusCallback extends ServiceCallbackBase {
    public final MainActivity activity;

    public VpnStatusCallback(MainActivity activity, Context context) {
        super(context);
        this.activity = activity;
    }

    @Override
    public void onServiceChanged(OpenVpnService service) {
        if (service == null) {
            this.activity.runOnUiThread(new TaskRunnable(16, this));
        } else {
            MainActivity activity = this.activity;
            // hands the service's pending user dialog, if any, to this activity
            service.startActiveDialog(activity);

            int ctlState = 0;
            // The state is read while holding the service's own monitor.
            synchronized (service) {
                ctlState = service.getConnectionState();
            }

            // State 5 means connected
            Log.d("MarshalOpenConnect", "openconnect: [ctl] " + service.getConnectionStateName() + " : " + (ctlState == 5));
            if (ctlState == 5) {
                // autoConnectTriggered limits the uptime and connected view to one run, and only
                // while the user is on the main screen.
                if (!this.activity.autoConnectTriggered && this.activity.appConfig.isUserInMain()) {
                    this.activity.autoConnectTriggered = true;

                    OpenVpnService reconnector = this.activity.reconnector.service;
                    this.activity.computeUptime();
                    this.activity.showConnectedState();
                }

                // Here a set recheck time clears the reconnect count rather than the time itself.
                // lastRecheckTime is zeroed only in the not-started branch below.
                if (this.activity.appConfig.getLastRecheckTime() > 0L) {
                    this.activity.appConfig.setLastReconnectCount(0);
                }

                // First connect after a start: bookkeeping is reset and the connection is marked
                // started with status 2. On a reconnect only a nonzero count is cleared.
                if (!this.activity.appConfig.isStart()) {
                    this.activity.appConfig.setLastReconnectCount(0);
                    this.activity.appConfig.setLastRecheckTime(0L);
                    this.activity.appConfig.setReconnecting(false);
                    this.activity.appConfig.setConnectionStatus(2);
                    this.activity.appConfig.setStarted(true);
                } else {
                    if (this.activity.appConfig.getLastReconnectCount() > 0) {
                        this.activity.appConfig.setLastReconnectCount(0);
                    }
                }
            }
        }
    }
}
