// Stand-in for ics-openvpn's de.blinkt.openvpn.core.OpenVPNService. Started with a profile id it
// reports CONNECTING, resolves the profile's remote servers in order and, for the first that
// resolves, builds the TUN interface (the config's "ifconfig" address, else 10.8.0.2/24, and its
// DNS, else 1.1.1.1) and reports CONNECTED; with none it reports NOPROCESS. No OpenVPN process runs
// and no traffic moves. Bound with action "de.blinkt.openvpn.START_SERVICE" it hands out its
// IOpenVPNServiceInternal; stopVPN closes the interface and reports NOPROCESS. While up it watches
// the network (DeviceStateReceiver). States go to vpncore.StateListenerRegistry as ics-openvpn's
// VpnStatus does.
package de.blinkt.openvpn.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.VpnService;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Log;

import java.net.InetAddress;

import app.net.Subnet;
import app.notification.NotificationHelper;

import de.blinkt.openvpn.VpnProfile;
import vpncore.StateListenerRegistry;

/**
 * Starts a tunnel for the profile named by the intent's id, or for the last connected profile when
 * the id is absent; when neither is found it reports NOPROCESS and stops. A restart first closes
 * the old tunnel and interrupts the old worker. connect then runs on a new thread and takes the
 * first remote whose host part (the text before the first space) resolves. If establish fails, or
 * the thread was interrupted meanwhile, it reports NOPROCESS instead of CONNECTED. closeTunnel,
 * shared by restart, stopVpn and onDestroy, clears isRunning, unregisters the network receiver and
 * closes the descriptor. stopVpn with replaceConnection true closes the tunnel without reporting
 * or stopping the service.
 */
public class OpenVPNService extends VpnService {
    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";
    public static final String EXTRA_PROFILE_UUID = "de.blinkt.openvpn.profileUUID";
    private static final String CHANNEL_ID = "openvpn_newstat";
    private static final String TAG = "OpenVPNService";

    /** Whether a tunnel of this service is up. */
    public static volatile boolean isRunning;

    public VpnProfile profile;
    public ParcelFileDescriptor tunInterface;
    private Thread worker;
    private DeviceStateReceiver deviceStateReceiver;

    private final IOpenVPNServiceInternal.Stub binder = new IOpenVPNServiceInternal.Stub() {
        @Override
        public boolean stopVPN(boolean replaceConnection) throws RemoteException {
            return OpenVPNService.this.stopVpn(replaceConnection);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null && START_SERVICE.equals(intent.getAction())) {
            return binder;
        }
        return super.onBind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startInForeground();
        String uuid = intent == null ? null : intent.getStringExtra(EXTRA_PROFILE_UUID);
        VpnProfile start = uuid != null ? ProfileManager.get(this, uuid) : ProfileManager.getLastConnectedProfile(this);
        if (start == null) {
            StateListenerRegistry.updateState("NOPROCESS", ConnectionStatus.LEVEL_NOTCONNECTED);
            stopSelfQuietly();
            return START_NOT_STICKY;
        }
        if (worker != null) {
            closeTunnel();
            worker.interrupt();
        }
        profile = start;
        ProfileManager.setConnectedProfile(this, profile);
        StateListenerRegistry.updateState("CONNECTING", ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
        worker = new Thread(this::connect, "OpenVPNServiceThread");
        worker.start();
        return START_STICKY;
    }

    private void connect() {
        VpnProfile current = profile;
        String server = null;
        for (String remote : current.remotes) {
            String host = remote.split(" ")[0];
            try {
                InetAddress.getByName(host);
                server = remote;
                break;
            } catch (Exception e) {
                Log.d(TAG, "remote " + host + " does not resolve: " + e);
            }
        }
        if (server == null) {
            StateListenerRegistry.updateState("NOPROCESS", ConnectionStatus.LEVEL_NOTCONNECTED);
            stopSelfQuietly();
            return;
        }
        StateListenerRegistry.updateState("ASSIGN_IP", ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED);
        try {
            Builder builder = new Builder();
            builder.setSession(current.getName() + " (" + server + ")");
            String address = current.ifconfigAddress != null ? current.ifconfigAddress : "10.8.0.2";
            builder.addAddress(address, current.ifconfigNetmask == null ? 24 : Subnet.maskToPrefixLength(current.ifconfigNetmask));
            builder.addRoute("0.0.0.0", 0);
            if (current.dnsServers.isEmpty()) {
                builder.addDnsServer("1.1.1.1");
            } else {
                for (String dns : current.dnsServers) {
                    builder.addDnsServer(dns);
                }
            }
            for (String app : current.disallowedApps) {
                try {
                    builder.addDisallowedApplication(app);
                } catch (PackageManager.NameNotFoundException ignored) {
                }
            }
            tunInterface = builder.establish();
        } catch (RuntimeException e) {
            Log.e(TAG, "establish failed", e);
            tunInterface = null;
        }
        if (tunInterface == null || Thread.currentThread().isInterrupted()) {
            StateListenerRegistry.updateState("NOPROCESS", ConnectionStatus.LEVEL_NOTCONNECTED);
            stopSelfQuietly();
            return;
        }
        isRunning = true;
        StateListenerRegistry.updateState("CONNECTED", ConnectionStatus.LEVEL_CONNECTED);
        deviceStateReceiver = new DeviceStateReceiver();
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        if (Build.VERSION.SDK_INT >= 33) {
            NotificationHelper.registerOpenVpnReceiver(this, deviceStateReceiver, filter);
        } else {
            registerReceiver(deviceStateReceiver, filter);
        }
    }

    /** Stops the tunnel; true when one was running. */
    public boolean stopVpn(boolean replaceConnection) {
        boolean wasRunning = isRunning || worker != null;
        if (worker != null) {
            worker.interrupt();
            worker = null;
        }
        closeTunnel();
        if (!replaceConnection) {
            StateListenerRegistry.updateState("NOPROCESS", ConnectionStatus.LEVEL_NOTCONNECTED);
            stopSelfQuietly();
        }
        return wasRunning;
    }

    @Override
    public void onRevoke() {
        stopVpn(false);
    }

    @Override
    public void onDestroy() {
        closeTunnel();
        super.onDestroy();
    }

    private void closeTunnel() {
        isRunning = false;
        if (deviceStateReceiver != null) {
            try {
                unregisterReceiver(deviceStateReceiver);
            } catch (Exception ignored) {
            }
            deviceStateReceiver = null;
        }
        if (tunInterface != null) {
            try {
                tunInterface.close();
            } catch (Exception ignored) {
            }
            tunInterface = null;
        }
    }

    private void stopSelfQuietly() {
        try {
            stopForeground(true);
        } catch (Exception ignored) {
        }
        stopSelf();
    }

    private void startInForeground() {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(
                        new NotificationChannel(CHANNEL_ID, "OpenVPN status", NotificationManager.IMPORTANCE_LOW));
            }
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        int icon = getApplicationInfo().icon != 0 ? getApplicationInfo().icon : android.R.drawable.stat_sys_warning;
        builder.setSmallIcon(icon).setContentTitle("OpenVPN").setOngoing(true);
        startForeground(1, builder.build());
    }
}
