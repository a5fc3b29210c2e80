// Stand-in for ics-openvpn's de.blinkt.openvpn.core.ConnectionStatus under the name the app uses:
// the level of a reported VPN state.
package vpncore;

public enum StatusLevel {
    LEVEL_CONNECTED,
    LEVEL_CONNECTING_SERVER_REPLIED,
    LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
    LEVEL_NONETWORK,
    LEVEL_NOTCONNECTED
}
