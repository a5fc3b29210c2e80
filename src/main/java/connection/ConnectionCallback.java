package connection;

/**
 * What ConnectionService tells the screen bound to it: each event (EVENT_SUCCESS,
 * EVENT_NOTCONNECTED, EVENT_ERROR) goes to onVpnEvent, which MainActivity handles; the connected
 * screen handles it as handleEventSocks5.
 */
public interface ConnectionCallback {
    default void onVpnEvent(String event) {
        handleEventSocks5(event);
    }

    default void handleEventSocks5(String event) {
    }
}
