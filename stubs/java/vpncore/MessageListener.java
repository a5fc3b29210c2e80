// Stand-in for ics-openvpn's VpnStatus.StateListener under the name the app uses: told each new
// VPN state (e.g. "CONNECTING", "CONNECTED", "NOPROCESS") with its level. onVpnReset (the connected
// profile was cleared) is the app's to implement; the stand-ins never call it.
package vpncore;

import de.blinkt.openvpn.core.ConnectionStatus;

public interface MessageListener {
    void onVpnMessage(String message, ConnectionStatus level);

    void onVpnReset();
}
