package listeners;

import android.view.View;

import com.fendetor.Activities.ConnectedActivity;
import com.v2ray.ang.util.Utils;

/**
 * The other version's connected screen, mode 2: the disconnect button stops each tunnel the
 * screen is bound to (each in its own try, as the main screen's stopAllVpn does) and goes back to
 * the main screen.
 */
public final class ButtonClickListener implements View.OnClickListener {
    private final ConnectedActivity activity;

    public ButtonClickListener(ConnectedActivity activity, int mode) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Utils.INSTANCE.stopVService(activity);
        try {
            activity.proxyService.killProcesses();
            activity.proxyService.stopSelf();
        } catch (Exception e) {
        }
        try {
            activity.vpnService.disconnect();
        } catch (Exception e) {
        }
        try {
            activity.vpnConnector.service.stopVPN(true);
        } catch (Exception e) {
        }
        try {
            de.blinkt.openvpn.core.ProfileManager.setConntectedVpnProfileDisconnected(activity);
            activity.openVpnBinder.stopVPN(false);
        } catch (Exception e) {
        }
        try {
            activity.vpnStateService.disconnect();
        } catch (Exception e) {
        }
        activity.openMainActivity();
    }
}
