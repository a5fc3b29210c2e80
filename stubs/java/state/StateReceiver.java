// Stand-in for the V2Ray Android library's state-updater receiver (dev.dev7.lib.v2ray
// V2rayController) under the name the app uses: keeps V2rayStatsHolder.connectionState from the
// service's "V2RAY_SERVICE_STATICS_INTENT" broadcasts.
package state;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.Serializable;

import dev.dev7.lib.v2ray.utils.V2rayConstants.CONNECTION_STATES;
import v2ray.V2rayStatsHolder;

public final class StateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getExtras() == null) {
            return;
        }
        Serializable state = intent.getExtras().getSerializable("CONNECTION_STATE_EXTRA");
        if (state instanceof CONNECTION_STATES) {
            V2rayStatsHolder.connectionState = (CONNECTION_STATES) state;
        }
    }
}
