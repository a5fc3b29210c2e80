// Stand-in for strongSwan's org.strongswan.android.logic.CharonVpnService (the strongSwan Android
// frontend and its charon IKEv2 daemon cannot be had here). VpnStateService starts it with the
// profile bundle to connect and with DISCONNECT_ACTION to stop; it runs in the foreground while a
// profile is active, with a TUN interface. The connection outcome itself is reported by the
// VpnStateService stand-in.
package org.strongswan.android.logic;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;

public class CharonVpnService extends VpnService {
    public static final String DISCONNECT_ACTION = "org.strongswan.android.CharonVpnService.DISCONNECT";
    private static final String CHANNEL = "org.strongswan.android.charon";
    private static final int NOTIFICATION_ID = 1000;

    /** The TUN interface while a profile is active. */
    public ParcelFileDescriptor tun;
    /** The id of the profile being connected, null when none. */
    public String activeProfile;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || DISCONNECT_ACTION.equals(intent.getAction())) {
            activeProfile = null;
            closeTun();
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }
        activeProfile = intent.getStringExtra(VpnStateService.KEY_UUID);
        String name = intent.getStringExtra("PROFILE_NAME");
        startForeground(NOTIFICATION_ID, buildNotification(name == null ? "IKEv2" : name));
        // the TUN interface, with the virtual address the stand-in gives (no gateway assigns one)
        closeTun();
        tun = new Builder().setSession(name == null ? "IKEv2" : name).addAddress("10.10.10.2", 32)
                .addRoute("0.0.0.0", 0).addDnsServer("1.1.1.1").establish();
        return START_NOT_STICKY;
    }

    private void closeTun() {
        if (tun != null) {
            try {
                tun.close();
            } catch (Exception ignored) {
            }
            tun = null;
        }
    }

    private Notification buildNotification(String profileName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "VPN", NotificationManager.IMPORTANCE_LOW));
            return new Notification.Builder(this, CHANNEL)
                    .setSmallIcon(android.R.drawable.ic_lock_lock)
                    .setContentTitle(profileName)
                    .build();
        }
        return new Notification.Builder(this)
                .setSmallIcon(android.R.drawable.ic_lock_lock)
                .setContentTitle(profileName)
                .build();
    }
}
