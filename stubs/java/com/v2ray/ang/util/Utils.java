// Stand-in for v2rayNG's com.v2ray.ang.util.Utils (v2rayNG cannot be had here): stopVService stops
// the V2Ray engine's service (the stand-in engine in v2ray.*), which then reports it stopped.
package com.v2ray.ang.util;

import android.content.Context;

import dev.dev7.lib.v2ray.utils.V2rayConstants.CONNECTION_STATES;
import v2ray.V2rayStatsHolder;

public final class Utils {
    public static final Utils INSTANCE = new Utils();

    public void stopVService(Context context) {
        MmkvManager.INSTANCE.setState(false);
        if (V2rayStatsHolder.connectionState != CONNECTION_STATES.DISCONNECTED) {
            V2rayStatsHolder.stopCore(context);
        }
    }
}
