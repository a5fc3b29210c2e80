package connection;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * The other version's "socks5" connection, which its screens bind to read whether it is up and
 * to stop it. Nothing in either version starts a socks5 session, so it stays down; disconnect()
 * ends a session and tells the bound screen EVENT_NOTCONNECTED.
 */
public class ConnectionService extends Service {
    public ConnectionCallback callback;
    public boolean connected;
    public String sessionId;

    public class LocalBinder extends Binder {
        public ConnectionService getService() {
            return ConnectionService.this;
        }
    }

    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void disconnect() {
        connected = false;
        sessionId = null;
        if (callback != null) {
            callback.onVpnEvent("EVENT_NOTCONNECTED");
        }
    }
}
