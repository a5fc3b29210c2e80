// Stand-in for dev.dev7.lib.v2ray.utils.V2rayConstants (the V2Ray Android library): the core
// executor's states, and the connection states in the order the app's StatusReceiver reads by
// ordinal: CONNECTED, CONNECTING, DISCONNECTED.
package dev.dev7.lib.v2ray.utils;

public final class V2rayConstants {
    private V2rayConstants() {
    }

    public enum CORE_STATES {
        RUNNING,
        IDLE,
        STOPPED
    }

    public enum CONNECTION_STATES {
        CONNECTED,
        CONNECTING,
        DISCONNECTED
    }
}
