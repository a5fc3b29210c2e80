// Stand-in for ics-openconnect's app.openconnect.core.OpenVpnService (the OpenConnect engine and
// its native libopenconnect cannot be had here). Started with the profile id
// ("app.openconnect.UUID"), "username" and "password", it goes through the engine's states
// (1 connecting, 2 authenticating, 4 authenticated, 5 connected, 6 disconnected) and reports each
// one the way the real service does: TaskRunnable kind 8 broadcasts "app.openconnect.VPN_STATUS"
// with the state and starts the KeepAlive once connected. Without a server to talk to, the outcome
// is worked out from what it is given: the profile must exist and name a server, and the user name
// and password must not be empty; otherwise the connection ends in state 6. Once authenticated it
// builds the TUN interface (192.168.10.2/24, as no server pushes one), closed when disconnected.
// The short field and method names (s, k, f, i, g, g()) are the ones the app's code uses.
package app.openconnect.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.net.OpenVpnReceiver;
import app.net.UrlComposer;
import app.runnable.TaskRunnable;
import app.openconnect.VpnProfile;

public class OpenVpnService extends VpnService {
    private static final String TAG = "OpenConnect";

    public static final String START_SERVICE = "app.openconnect.START_SERVICE";
    public static final String ACTION_VPN_STATUS = "app.openconnect.VPN_STATUS";
    public static final String EXTRA_UUID = "app.openconnect.UUID";

    public static final int STATE_CONNECTING = 1;
    public static final int STATE_AUTHENTICATING = 2;
    public static final int STATE_AUTHENTICATED = 4;
    public static final int STATE_CONNECTED = 5;
    public static final int STATE_DISCONNECTED = 6;

    private static final String CHANNEL = "openconnect";
    private static final int NOTIFICATION_ID = 2000;

    /** What the server pushed for the tunnel. */
    public static class IPInfo {
        public String addr;
        public final List<String> DNS = new ArrayList<>();
        public final Map<String, String> CSTPOptions = new HashMap<>();
    }

    public class LocalBinder extends Binder {
        public OpenVpnService getService() {
            return OpenVpnService.this;
        }
    }

    /** Connection state (STATE_*). */
    public int s = STATE_DISCONNECTED;
    /** Id of the profile in use. */
    public String k;
    /** Tunnel settings, null until connected. */
    public IPInfo f;
    /** Keepalive, made by TaskRunnable kind 8 once connected. */
    public KeepAlive i;
    /** Device state (network, screen) receiver; the stand-in watches none, so it stays null. */
    public OpenVpnReceiver g;
    /** The TUN interface while connected. */
    public ParcelFileDescriptor tun;
    /** State names, by state. */
    private final String[] stateNames = { "NONE", "CONNECTING", "AUTHENTICATING", "USER_PROMPT", "AUTHENTICATED", "CONNECTED", "DISCONNECTED" };

    private final IBinder binder = new LocalBinder();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Bumped on each start and stop so steps of an older connection are dropped. */
    private int generation;

    @Override
    public IBinder onBind(Intent intent) {
        if (START_SERVICE.equals(intent.getAction())) {
            return binder;
        }
        return super.onBind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || intent.getStringExtra(EXTRA_UUID) == null) {
            return START_NOT_STICKY;
        }
        if (s != STATE_DISCONNECTED) {
            shutdown();
        }
        final int run = ++generation;
        final String uuid = intent.getStringExtra(EXTRA_UUID);
        final String username = intent.getStringExtra("username");
        final String password = intent.getStringExtra("password");
        k = uuid;

        setState(STATE_CONNECTING);
        handler.post(() -> {
            if (run != generation) {
                return;
            }
            VpnProfile profile = findProfile(uuid);
            String server = profile == null ? "" : profile.getServerAddress();
            if (server.isEmpty()) {
                Log.e(TAG, "no server for profile " + uuid);
                disconnected();
                return;
            }
            setState(STATE_AUTHENTICATING);
            if (username == null || username.isEmpty() || password == null || password.isEmpty()) {
                Log.e(TAG, "authentication to " + server + " failed: no credentials");
                disconnected();
                return;
            }
            setState(STATE_AUTHENTICATED);
            IPInfo info = new IPInfo();
            // the tunnel; with no server to push its settings, the address the stand-in gives
            info.addr = "192.168.10.2";
            info.DNS.add("1.1.1.1");
            try {
                tun = new Builder().setSession(server).addAddress(info.addr, 24).addRoute("0.0.0.0", 0)
                        .addDnsServer(info.DNS.get(0)).establish();
            } catch (RuntimeException e) {
                Log.e(TAG, "establish failed", e);
            }
            if (tun == null) {
                disconnected();
                return;
            }
            synchronized (OpenVpnService.this) {
                f = info;
            }
            setState(STATE_CONNECTED);
        });
        return START_NOT_STICKY;
    }

    public synchronized int getConnectionState() {
        return s;
    }

    public synchronized String getConnectionStateName() {
        return stateNames[s];
    }

    /** Would hand a question waiting for the user to the activity; the stand-in asks none. */
    public void startActiveDialog(Context context) {
    }

    /** Stops the connection (the real service's stopVPN). */
    public void stop() {
        generation++;
        if (s != STATE_DISCONNECTED) {
            disconnected();
        }
        stopSelf();
    }

    /** The other version's name for stop() (its fork takes whether the user asked for it). */
    public void stopVPN(boolean userRequested) {
        stop();
    }

    @Override
    public void onDestroy() {
        generation++;
        shutdown();
        super.onDestroy();
    }

    @Override
    public void onRevoke() {
        stop();
    }

    /** Shows the state in the foreground notification, removes it once disconnected. */
    public void g() {
        if (s == STATE_DISCONNECTED) {
            stopForeground(true);
            return;
        }
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "OpenConnect", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(android.R.drawable.ic_lock_lock).setContentTitle("OpenConnect").setContentText(stateNames[s]).setOngoing(true);
        startForeground(NOTIFICATION_ID, builder.build());
    }

    /** For example 512 gives "512 B" and 1536 gives "1.5 KB". */
    public static String formatBytes(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        int exp = (int) (Math.log(bytes) / Math.log(1024));
        char unit = "KMGTPE".charAt(exp - 1);
        return String.format(Locale.getDefault(), "%.1f %sB", bytes / Math.pow(1024, exp), unit);
    }

    private VpnProfile findProfile(String uuid) {
        synchronized (UrlComposer.class) {
            for (VpnProfile candidate : UrlComposer.profiles.values()) {
                if (candidate.uuid.toString().equals(uuid)) {
                    return candidate;
                }
            }
            return null;
        }
    }

    private void setState(int state) {
        synchronized (this) {
            s = state;
        }
        handler.post(new TaskRunnable(8, this));
    }

    private void disconnected() {
        shutdown();
        setState(STATE_DISCONNECTED);
    }

    /** Drops the keepalive and the tunnel settings. */
    private synchronized void shutdown() {
        if (i != null) {
            i.stop(this);
            try {
                unregisterReceiver(i);
            } catch (IllegalArgumentException ignored) {
            }
            i = null;
        }
        f = null;
        if (tun != null) {
            try {
                tun.close();
            } catch (Exception ignored) {
            }
            tun = null;
        }
    }
}
