// Stand-in for dev.dev7.lib.v2ray.services.V2rayVPNService (the V2Ray Android library): the VPN
// service that runs the V2Ray core. Started with action START_SERVICE it takes the config the app
// built (v2raycore.AssetFileUtils.options), reports CONNECTING, starts the core (which calls back
// setup -> startService to build the TUN interface) and reports CONNECTED, then a statistics
// broadcast each second; STOP_SERVICE stops the core and reports DISCONNECTED. Reports go out as
// the library's "V2RAY_SERVICE_STATICS_INTENT" broadcast (CONNECTION_STATE_EXTRA,
// SERVICE_DURATION_EXTRA, UPLOADED_TRAFFIC_EXTRA, DOWNLOADED_TRAFFIC_EXTRA). No tun2socks runs.
package dev.dev7.lib.v2ray.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import dev.dev7.lib.v2ray.core.V2rayCoreExecutor;
import dev.dev7.lib.v2ray.interfaces.V2rayServicesListener;
import dev.dev7.lib.v2ray.utils.V2rayConstants;
import dev.dev7.lib.v2ray.utils.V2rayConstants.CONNECTION_STATES;
import v2ray.V2rayStatsHolder;
import v2rayconfig.V2rayOptions;
import v2raycore.AssetFileUtils;

/**
 * A start with no intent counts as a stop, and a start with no config stops at once. A new start
 * detaches the old executor from this service before stopping its core, so that core's shutdown
 * callback has no service attached to stop, and then closes the old interface. CONNECTED is
 * reported only when the core is RUNNING and isRunning is set, which only startService does, after
 * establish succeeds; staticsTask then reposts itself every 1000 ms until isRunning is cleared.
 * stopAllProcess leaves stopService to the core's shutdown callback while the core runs, and calls
 * it directly otherwise. Traffic figures stay zero unless enableTrafficStats is set, and the
 * duration is whole seconds since startTime, so 2500 ms gives 2.
 */
public class V2rayVPNService extends VpnService implements V2rayServicesListener {
    public static final String ACTION_START = "START_SERVICE";
    public static final String ACTION_STOP = "STOP_SERVICE";
    public static final String STATICS_INTENT = "V2RAY_SERVICE_STATICS_INTENT";
    private static final String CHANNEL_ID = "V2RAY_SERVICE_CHANNEL";

    public V2rayCoreExecutor v2rayCoreExecutor;
    public ParcelFileDescriptor mInterface;
    public V2rayOptions currentConfig;
    public boolean isRunning;
    public long startTime;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable staticsTask = new Runnable() {
        @Override
        public void run() {
            if (!isRunning) {
                return;
            }
            sendStatics(CONNECTION_STATES.CONNECTED);
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? ACTION_STOP : intent.getAction();
        if (ACTION_STOP.equals(action)) {
            stopAllProcess();
            return START_NOT_STICKY;
        }
        startInForeground();
        currentConfig = AssetFileUtils.options;
        if (currentConfig == null || currentConfig.config == null || currentConfig.config.isEmpty()) {
            Log.e(V2rayVPNService.class.getSimpleName(), "onStartCommand => no config to start");
            stopAllProcess();
            return START_NOT_STICKY;
        }
        if (v2rayCoreExecutor != null) {
            // a new start replaces the running core without stopping the service
            v2rayCoreExecutor.v2rayServicesListener = null;
            v2rayCoreExecutor.stopCore();
            isRunning = false;
            handler.removeCallbacks(staticsTask);
            closeInterface();
        }
        sendStatics(CONNECTION_STATES.CONNECTING);
        v2rayCoreExecutor = new V2rayCoreExecutor(this);
        v2rayCoreExecutor.startCore(currentConfig);
        if (v2rayCoreExecutor.coreState == V2rayConstants.CORE_STATES.RUNNING && isRunning) {
            startTime = System.currentTimeMillis();
            sendStatics(CONNECTION_STATES.CONNECTED);
            handler.postDelayed(staticsTask, 1000);
        } else {
            stopAllProcess();
        }
        return START_STICKY;
    }

    @Override
    public void onRevoke() {
        stopAllProcess();
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(staticsTask);
        super.onDestroy();
    }

    /** Called back by the core's setup: builds and opens the TUN interface. */
    public void startService() {
        if (VpnService.prepare(this) != null) {
            throw new IllegalStateException("VPN permission not granted");
        }
        Builder builder = new Builder();
        builder.setSession(currentConfig.remarks == null ? "V2Ray" : currentConfig.remarks);
        builder.setMtu(1500);
        builder.addAddress("26.26.26.1", 30);
        builder.addRoute("0.0.0.0", 0);
        builder.addDnsServer("1.1.1.1");
        builder.addDnsServer("8.8.8.8");
        if (currentConfig.perAppPackages != null) {
            for (String app : currentConfig.perAppPackages) {
                try {
                    builder.addDisallowedApplication(app);
                } catch (PackageManager.NameNotFoundException ignored) {
                }
            }
        }
        try {
            mInterface = builder.establish();
        } catch (RuntimeException e) {
            Log.e(V2rayVPNService.class.getSimpleName(), "establish =>", e);
            mInterface = null;
        }
        if (mInterface == null) {
            throw new IllegalStateException("TUN interface not established");
        }
        isRunning = true;
    }

    /** Called back by the core's shutdown: closes the TUN interface and reports DISCONNECTED. */
    public void stopService() {
        isRunning = false;
        handler.removeCallbacks(staticsTask);
        closeInterface();
        sendStatics(CONNECTION_STATES.DISCONNECTED);
        try {
            stopForeground(true);
        } catch (Exception ignored) {
        }
        stopSelf();
    }

    private void closeInterface() {
        if (mInterface != null) {
            try {
                mInterface.close();
            } catch (Exception ignored) {
            }
            mInterface = null;
        }
    }

    public void stopAllProcess() {
        if (v2rayCoreExecutor != null && v2rayCoreExecutor.v2RayPoint.getIsRunning()) {
            // the core's shutdown callback calls stopService
            v2rayCoreExecutor.stopCore();
        } else {
            stopService();
        }
    }

    private void sendStatics(CONNECTION_STATES state) {
        V2rayStatsHolder.connectionState = state;
        long upload = 0L;
        long download = 0L;
        if (state == CONNECTION_STATES.CONNECTED && v2rayCoreExecutor != null && currentConfig != null
                && currentConfig.enableTrafficStats) {
            upload = v2rayCoreExecutor.getUploadSpeed();
            download = v2rayCoreExecutor.getDownloadSpeed();
        }
        Intent intent = new Intent(STATICS_INTENT);
        intent.setPackage(getPackageName());
        intent.putExtra("CONNECTION_STATE_EXTRA", state);
        intent.putExtra("SERVICE_DURATION_EXTRA",
                state == CONNECTION_STATES.CONNECTED ? (System.currentTimeMillis() - startTime) / 1000L : 0L);
        intent.putExtra("UPLOADED_TRAFFIC_EXTRA", String.valueOf(upload));
        intent.putExtra("DOWNLOADED_TRAFFIC_EXTRA", String.valueOf(download));
        sendBroadcast(intent);
    }

    private void startInForeground() {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(
                        new NotificationChannel(CHANNEL_ID, "V2Ray service", NotificationManager.IMPORTANCE_LOW));
            }
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        int icon = getApplicationInfo().icon != 0 ? getApplicationInfo().icon : android.R.drawable.stat_sys_warning;
        builder.setSmallIcon(icon).setContentTitle("V2Ray").setOngoing(true);
        startForeground(7, builder.build());
    }
}
