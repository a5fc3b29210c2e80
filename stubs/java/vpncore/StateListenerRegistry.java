// Stand-in for ics-openvpn's de.blinkt.openvpn.core.VpnStatus under the name the app uses: keeps
// the last state and passes each new one to the registered state listeners; a traffic listener is
// told zero bytes when added, as no traffic moves.
package vpncore;

import de.blinkt.openvpn.core.ConnectionStatus;

import java.util.ArrayList;
import java.util.LinkedList;

public final class StateListenerRegistry {
    public static final LinkedList<MessageListener> stateListeners = new LinkedList<>();
    public static final LinkedList<TrafficListener> trafficListeners = new LinkedList<>();

    public static String lastState = "NOPROCESS";
    public static ConnectionStatus lastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;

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
            listener.onTrafficUpdate(0L, 0L, 0L, 0L);
        }
    }

    /** A new state of the tunnel, told to every state listener. */
    public static void updateState(String state, ConnectionStatus level) {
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
}
