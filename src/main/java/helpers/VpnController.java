package helpers;

import app.openconnect.core.OpenVpnService;
import app.openconnect.core.VPNConnector;

import com.fendetor.Activities.MainActivity;

/**
 * The other version's main screen's OpenConnect ("cisco") watch: connected opens the connected
 * screen, a state in progress marks it connecting, and disconnected after that resets the screen,
 * as its other engines' listeners do (only while LAST_SERVICE is cisco).
 */
public final class VpnController extends VPNConnector {
    private final MainActivity activity;

    public VpnController(MainActivity context, MainActivity activity) {
        super(context, true);
        this.activity = activity;
    }

    @Override
    public void onUpdate(OpenVpnService service) {
        if (!MainActivity.getLastService(activity).equalsIgnoreCase("cisco")) {
            return;
        }
        int state = service.getConnectionState();
        if (state == OpenVpnService.STATE_CONNECTED) {
            activity.openConnectedScreen();
        } else if (state != OpenVpnService.STATE_DISCONNECTED) {
            activity.connecting = true;
        } else if (activity.connecting) {
            activity.stopAllVpn();
            activity.resetUi();
        }
    }
}
