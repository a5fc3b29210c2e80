// Stand-in for the other version's v2rayNG fork's com.v2ray.ang.service.V2RayServiceManager
// (v2rayNG cannot be had here): starts the server's config on the V2Ray engine (the stand-in in
// v2ray.*, dev.dev7.lib.v2ray.*) and tells the screens as v2rayNG does, with the broadcast
// "com.v2ray.ang.action.service.activity": key 31 when the engine reports the tunnel up, 41 when
// it reports it stopped.
package com.v2ray.ang.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.v2ray.ang.dto.ServerConfig;

import compat.ReceiverCompat;

import dev.dev7.lib.v2ray.services.V2rayVPNService;

import dev.dev7.lib.v2ray.utils.V2rayConstants.CONNECTION_STATES;
import v2ray.V2rayStatsHolder;
import v2raycore.AssetFileUtils;

public final class V2RayServiceManager {
    public static final V2RayServiceManager INSTANCE = new V2RayServiceManager();
    private Object reported;

    private final BroadcastReceiver engineState = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Object state = intent.getSerializableExtra("CONNECTION_STATE_EXTRA");
            if (state != reported && (state == CONNECTION_STATES.CONNECTED || state == CONNECTION_STATES.DISCONNECTED)) {
                reported = state;
                context.sendBroadcast(new Intent("com.v2ray.ang.action.service.activity").setPackage(context.getPackageName())
                        .putExtra("key", state == CONNECTION_STATES.CONNECTED ? 31 : 41));
            }
        }
    };
    private boolean listening;

    public void startV2Ray(Context context, ServerConfig config) {
        AssetFileUtils.options.config = config.config;
        if (!listening) {
            listening = true;
            ReceiverCompat.register(context.getApplicationContext(), engineState, new IntentFilter(V2rayVPNService.STATICS_INTENT));
        }
        reported = null;
        V2rayStatsHolder.startCore(context);
    }
}
