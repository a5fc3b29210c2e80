// Stand-in for ics-openvpn's VpnStatus.StateListener under the name the app uses: told each new
// VPN state (e.g. "CONNECTING", "CONNECTED", "NOPROCESS") with its level, and when the connected
// profile is cleared.
package vpncore;

public interface MessageListener {
    void onVpnMessage(String message, StatusLevel level);

    void onVpnReset();
}
