package connection;

/** MainActivity's name for ProxyVPNService's listener: each event goes to onConnectionEvent. */
public interface ProxyServiceCallback extends proxy.ConnectionCallback {
    void onConnectionEvent(String event);

    @Override
    default void onEvent(String event) {
        onConnectionEvent(event);
    }
}
