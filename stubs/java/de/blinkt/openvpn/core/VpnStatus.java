// Stand-in for ics-openvpn's de.blinkt.openvpn.core.VpnStatus (the library cannot be had here), as
// the other version's screens name it: its state listeners are told the states that
// OpenVPNService reports to vpncore.StateListenerRegistry (the program's name for VpnStatus), and
// mLastLevel follows the last one.
package de.blinkt.openvpn.core;

import java.util.HashMap;
import java.util.Map;

import vpncore.MessageListener;
import vpncore.StateListenerRegistry;

public final class VpnStatus {
    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level);

        void setConnectedVPN(String uuid);
    }

    public static ConnectionStatus mLastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;
    private static final Map<StateListener, MessageListener> listeners = new HashMap<>();

    static {
        StateListenerRegistry.addStateListener(listener(null));
    }

    private static MessageListener listener(StateListener target) {
        return new MessageListener() {
            @Override
            public void onVpnMessage(String message, ConnectionStatus level) {
                mLastLevel = level;
                if (target != null) {
                    target.updateState(message, message, 0, mLastLevel);
                }
            }

            @Override
            public void onVpnReset() {
            }
        };
    }

    /** Adds the listener, which is told the last state at once. */
    public static synchronized void addStateListener(StateListener sl) {
        if (!listeners.containsKey(sl)) {
            listeners.put(sl, listener(sl));
            StateListenerRegistry.addStateListener(listeners.get(sl));
        }
    }

    public static synchronized void removeStateListener(StateListener sl) {
        MessageListener registered = listeners.remove(sl);
        if (registered != null) {
            StateListenerRegistry.removeStateListener(registered);
        }
    }
}
