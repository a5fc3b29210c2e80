package connection;

/** ConnectedActivity's name for ProxyVPNService's listener: each event goes to handleEventTikplus. */
public interface ServiceEventCallback extends proxy.ConnectionCallback {
    void handleEventTikplus(String event);

    @Override
    default void onEvent(String event) {
        handleEventTikplus(event);
    }
}
