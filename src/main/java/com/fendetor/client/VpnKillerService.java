/*
 * Started by Utils.killVpnIfExpired, it posts a foreground notification and establishes a
 * throwaway VPN interface that takes all IPv4 traffic. It then closes that interface at once and
 * stops itself. Because Android allows one active VPN at a time, establishing this interface
 * displaces the previous one.
 */
package com.fendetor.client;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import compat.VpnCompat;

public class VpnKillerService extends VpnService {
    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {

        // On Android O and later the notification needs a channel, and startForeground must follow
        // soon after startForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = app.notification.NotificationHelper.createForegroundChannel();
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = app.notification.NotificationHelper.createForegroundBuilder(this);
        } else {
            builder = new Notification.Builder(this);
        }

        Notification notification = builder
                .setContentText(getString(R.string.accountChecker))
                .setSmallIcon(R.drawable.baseline_key_24)
                .build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            VpnCompat.startForeground(this, notification);
        } else {
            startForeground(1234, notification);
        }

        Log.d("VpnKillerService", "killVPN: start vpn killer");

        VpnService.Builder builder1 = new VpnService.Builder();
        builder1.setSession("VPN Killer");
        builder1.addAddress("10.0.0.0", 24);
        builder1.addRoute("0.0.0.0", 0);

        // establish returns null when VPN consent has not been granted. The close below then
        // throws, and the catch swallows the exception.
        ParcelFileDescriptor parcelD = builder1.establish();
        try {
            parcelD.close();
        } catch (Exception ex) {
            // skip
        }

        stopForeground(true);

        stopSelf();
        // The system does not restart the service if it is killed, since the work runs once per
        // start.
        return START_NOT_STICKY;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }
}
