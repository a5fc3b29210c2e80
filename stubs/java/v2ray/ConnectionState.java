// Stand-in for the V2Ray Android library's connection states (dev.dev7.lib.v2ray
// V2rayConstants.CONNECTION_STATES) under the name the app uses. The order is the one the app's
// StatusReceiver reads by ordinal: CONNECTED, CONNECTING, DISCONNECTED.
package v2ray;

public enum ConnectionState {
    CONNECTED,
    CONNECTING,
    DISCONNECTED
}
