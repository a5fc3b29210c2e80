// Stand-in for the V2Ray Android library's controller (dev.dev7.lib.v2ray V2rayController) under
// the name the app uses: holds the last reported connection state and the receiver that keeps it,
// and starts and stops the V2rayVPNService with the config in v2raycore.AssetFileUtils.options.
package v2ray;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import dev.dev7.lib.v2ray.services.V2rayVPNService;
import dev.dev7.lib.v2ray.utils.V2rayConstants.CONNECTION_STATES;
import state.StateReceiver;

public final class V2rayStatsHolder {
    public static volatile CONNECTION_STATES connectionState = CONNECTION_STATES.DISCONNECTED;
    /** Keeps connectionState from the service's "V2RAY_SERVICE_STATICS_INTENT" broadcasts. */
    public static final StateReceiver receiver = new StateReceiver();

    private V2rayStatsHolder() {
    }

    public static void startCore(Context context) {
        Intent intent = new Intent(context, V2rayVPNService.class);
        intent.setAction(V2rayVPNService.ACTION_START);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static void stopCore(Context context) {
        Intent intent = new Intent(context, V2rayVPNService.class);
        intent.setAction(V2rayVPNService.ACTION_STOP);
        context.startService(intent);
    }

    /** Stops the service and takes the state back to DISCONNECTED at once. */
    public static void reset(Context context) {
        if (connectionState != CONNECTION_STATES.DISCONNECTED) {
            stopCore(context);
        }
        connectionState = CONNECTION_STATES.DISCONNECTED;
    }
}
