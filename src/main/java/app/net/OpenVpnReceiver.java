package app.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The OpenConnect service's device-state receiver: KeepAliveRunner marks on it that no keepalive
 * is running (active) and has it update. The OpenConnect stand-in creates none, so it only holds that.
 */
public final class OpenVpnReceiver extends BroadcastReceiver {
    public boolean active;

    @Override
    public void onReceive(Context context, Intent intent) {
    }

    public void update() {
    }
}
