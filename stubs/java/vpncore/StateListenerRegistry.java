// Stand-in for ics-openvpn's de.blinkt.openvpn.core.VpnStatus under the name the app uses: keeps
// the last state and byte counts and passes each new one to the registered listeners.
package vpncore;

import java.util.ArrayList;
import java.util.LinkedList;

public final class StateListenerRegistry {
    public static final LinkedList<MessageListener> stateListeners = new LinkedList<>();
    public static final LinkedList<TrafficListener> trafficListeners = new LinkedList<>();

    public static String lastState = "NOPROCESS";
    public static StatusLevel lastLevel = StatusLevel.LEVEL_NOTCONNECTED;
    public static long totalIn;
    public static long totalOut;

    private StateListenerRegistry() {
    }

    public static synchronized void addStateListener(MessageListener listener) {
        if (!stateListeners.contains(listener)) {
            stateListeners.add(listener);
            listener.onVpnMessage(lastState, lastLevel);
        }
    }

    public static synchronized void removeStateListener(MessageListener listener) {
        stateListeners.remove(listener);
    }

    public static synchronized void addTrafficListener(TrafficListener listener) {
        if (!trafficListeners.contains(listener)) {
            trafficListeners.add(listener);
            listener.onTrafficUpdate(0L, 0L, totalIn, totalOut);
        }
    }

    public static synchronized void removeTrafficListener(TrafficListener listener) {
        trafficListeners.remove(listener);
    }

    /** A new state of the tunnel, told to every state listener. */
    public static void updateState(String state, StatusLevel level) {
        ArrayList<MessageListener> listeners;
        synchronized (StateListenerRegistry.class) {
            lastState = state;
            lastLevel = level;
            listeners = new ArrayList<>(stateListeners);
        }
        for (MessageListener listener : listeners) {
            listener.onVpnMessage(state, level);
        }
    }

    /** New totals of bytes in and out; listeners get the difference and the totals. */
    public static void updateByteCount(long in, long out) {
        ArrayList<TrafficListener> listeners;
        long diffIn;
        long diffOut;
        synchronized (StateListenerRegistry.class) {
            diffIn = in - totalIn;
            diffOut = out - totalOut;
            totalIn = in;
            totalOut = out;
            listeners = new ArrayList<>(trafficListeners);
        }
        for (TrafficListener listener : listeners) {
            listener.onTrafficUpdate(diffIn, diffOut, in, out);
        }
    }

    /** The connected profile was cleared. */
    public static void reset() {
        ArrayList<MessageListener> listeners;
        synchronized (StateListenerRegistry.class) {
            totalIn = 0L;
            totalOut = 0L;
            listeners = new ArrayList<>(stateListeners);
        }
        for (MessageListener listener : listeners) {
            listener.onVpnReset();
        }
    }
}
