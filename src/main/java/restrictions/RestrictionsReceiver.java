package restrictions;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fendetor.client.MyVPNApplication;

/**
 * Receives the app's broadcasts by mode. Mode 2: the managed configuration changed
 * (APPLICATION_RESTRICTIONS_CHANGED), so the application reloads its VPN configuration.
 */
public final class RestrictionsReceiver extends BroadcastReceiver {
    public final int mode;
    public final Object target;

    public RestrictionsReceiver(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (this.mode) {
            case 2:
                if (Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED.equals(intent.getAction())) {
                    ((MyVPNApplication) this.target).refreshVpnConfig();
                }
                break;
            default:
                break;
        }
    }
}
