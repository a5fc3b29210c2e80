package proxy;

/** ProxyVPNService's listener: it receives the name of each event (EVENT_SUCCESS, EVENT_NOTCONNECTED, EVENT_ERROR, EVENT_LOG). */
public interface ConnectionCallback {
    void onEvent(String event);
}
