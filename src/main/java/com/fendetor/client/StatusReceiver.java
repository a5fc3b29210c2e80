/*
 * Receives VPN status broadcasts from two engines, selected by mode. Mode 0 reads V2ray extras:
 * traffic strings and a CONNECTION_STATES value. Any other mode reads a type string from the other
 * engine. On a connected event both paths show the connected view once if the user is on the main
 * screen, clear lastRecheckTime, and then either mark the connection started with status 2 or just
 * clear the reconnect count. Each event is logged, except traffic updates and unknown events.
 */
package com.fendetor.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import dev.dev7.lib.v2ray.utils.V2rayConstants.CONNECTION_STATES;

import java.io.Serializable;
import java.util.Objects;

public final class StatusReceiver extends BroadcastReceiver {
    public final MainActivity activity;
    public final int mode;

    public StatusReceiver(MainActivity activity, int mode) {
        super();
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String message;

        switch (this.mode) {
            case 0:
                String uploaded = intent.getExtras().getString("UPLOADED_TRAFFIC_EXTRA").trim();
                String downloaded = intent.getExtras().getString("DOWNLOADED_TRAFFIC_EXTRA").trim();
                // A "0" reading is skipped, so the last nonzero traffic string stays in
                // uploadDelta and downloadDelta.
                if (!uploaded.equals("0")) {
                    this.activity.uploadDelta = uploaded;
                }

                if (!downloaded.equals("0")) {
                    this.activity.downloadDelta = downloaded;
                }

                Serializable state = intent.getExtras().getSerializable("CONNECTION_STATE_EXTRA");
                // A missing state extra throws NullPointerException here, before any state
                // handling.
                Objects.requireNonNull(state);
                // Cases depend on the enum's declaration order: ordinal 0 is treated as connected,
                // 1 as connecting, 2 as disconnected. Any other ordinal returns without logging,
                // so reordering the enum changes the mapping.
                switch (((CONNECTION_STATES) state).ordinal()) {
                    case 0:

                        if (!this.activity.autoConnectTriggered && this.activity.appConfig.isUserInMain()) {
                            this.activity.autoConnectTriggered = true;
                            intent.getLongExtra("SERVICE_DURATION_EXTRA", 0L);
                            this.activity.computeUptime();
                            this.activity.showConnectedState();
                        }

                        // A zero lastRecheckTime makes ConnectionMonitor's next gap exceed 15, so
                        // a later drop is retried at once.
                        if (this.activity.appConfig.getLastRecheckTime() > 0L) {
                            this.activity.appConfig.setLastRecheckTime(0L);
                        }

                        // Started for the first time: the reconnect count is cleared, reconnecting
                        // is stopped and status is set to 2. When already started, only a nonzero
                        // count is cleared.
                        if (!this.activity.appConfig.isStart()) {
                            this.activity.appConfig.setLastReconnectCount(0);
                            this.activity.appConfig.setLastReconnectCount(0);
                            this.activity.appConfig.setReconnecting(false);
                            this.activity.appConfig.setConnectionStatus(2);
                            this.activity.appConfig.setStarted(true);
                        } else {
                            if (this.activity.appConfig.getLastReconnectCount() > 0) {
                                this.activity.appConfig.setLastReconnectCount(0);
                            }
                        }

                        message = "V2ray: CONNECTED";
                        break;
                    case 1:
                        message = "V2ray: CONNECTING";
                        break;
                    case 2:
                        message = "V2ray: DISCONNECTED";
                        break;
                    default:
                        return;
                }

                Log.d("marshal_mainACtivity", message);
                break;
            default:
                Bundle extra = intent.getExtras();
                // Recognised types are connected, disconnected and traffic_statics. Any other type
                // returns without logging.
                String eventType = extra.getString("type");
                if (eventType.equals("connected")) {
                    if (!this.activity.autoConnectTriggered && this.activity.appConfig.isUserInMain()) {
                        this.activity.autoConnectTriggered = true;
                        extra.getLong("startTime");
                        this.activity.computeUptime();
                        this.activity.showConnectedState();
                    }
                    if (this.activity.appConfig.getLastRecheckTime() > 0L) {
                        this.activity.appConfig.setLastRecheckTime(0L);
                    }

                    // Unlike the V2ray path, this branch also zeroes lastRecheckTime before
                    // marking the connection started.
                    if (!this.activity.appConfig.isStart()) {
                        this.activity.appConfig.setLastReconnectCount(0);
                        this.activity.appConfig.setLastRecheckTime(0L);
                        this.activity.appConfig.setReconnecting(false);
                        this.activity.appConfig.setStarted(true);
                        this.activity.appConfig.setConnectionStatus(2);
                    } else {
                        if (this.activity.appConfig.getLastReconnectCount() > 0) {
                            this.activity.appConfig.setLastReconnectCount(0);
                        }
                    }

                    message = "MAP: CONNECTED";
                } else if (eventType.equals("disconnected")) {
                    message = "MAP: DISCONNECTED";
                } else if (eventType.equals("traffic_statics")) {
                    // Traffic uses the UPLOAD_TRAFFIC and DOWNLOAD_TRAFFIC keys and returns
                    // without logging.
                    String uploadTraffic = extra.getString("UPLOAD_TRAFFIC").trim();
                    String downloadTraffic = extra.getString("DOWNLOAD_TRAFFIC").trim();
                    if (!uploadTraffic.equals("0")) {
                        this.activity.uploadDelta = uploadTraffic;
                    }

                    if (!downloadTraffic.equals("0")) {
                        this.activity.downloadDelta = downloadTraffic;
                    }

                    return;
                } else {
                    eventType.equals("agent");
                    return;
                }

                Log.d("marshal_mainACtivity", message);
        }
    }
}
