/*
 * Foreground service that takes an expiry time in seconds from the "expire_sec" extra and runs a
 * countdown task on a handler one second after it starts. The first start that carries the extra
 * stores the value, schedules the task and moves the service to the foreground with a
 * notification. Later starts are ignored while expireSeconds is positive. onDestroy removes the
 * pending task so it cannot run after the service is gone.
 */
package com.fendetor.client;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import compat.VpnCompat;

import app.notification.NotificationHelper;
import app.runnable.TaskRunnable;

public class AccountChecker extends Service {

    public int expireSeconds;
    public final Handler handler;
    public final TaskRunnable countdownTask;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // While a countdown is active (remaining seconds above zero), repeat start requests return
        // at once, so the running countdown is neither rescheduled nor reset.
        if (this.expireSeconds > 0) {
            return START_NOT_STICKY;
        }
        this.handler.removeCallbacks(this.countdownTask);
        // Without the extra there is nothing to count down, so the service stops itself.
        // START_NOT_STICKY keeps the system from recreating it with a null intent.
        if (intent == null || !intent.hasExtra("expire_sec")) {
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }
        this.expireSeconds = intent.getIntExtra("expire_sec", 0);
        Log.d("acme_AccountChecker", "onStartCommand: " + this.expireSeconds);
        this.handler.postDelayed(this.countdownTask, 1000L);
        // On API 26 and above, the channel must exist before a notification built on it is posted.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = NotificationHelper.createForegroundChannel();
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26 ? NotificationHelper.createForegroundBuilder(this) : new Notification.Builder(this);
        builder.setContentText(getString(R.string.accountChecker)).setSmallIcon(R.mipmap.ic_launcher);
        if (Build.VERSION.SDK_INT >= 29) {
            VpnCompat.startForeground(this, builder.build());
        } else {
            startForeground(1234, builder.build());
        }
        return START_NOT_STICKY;
    }

    public AccountChecker() {
        new Intent("com.acme.vpn.countdown_br");
        this.handler = new Handler();
        this.expireSeconds = 0;
        this.countdownTask = new TaskRunnable(12, this);
    }

    @Override
    public void onDestroy() {
        this.handler.removeCallbacks(this.countdownTask);
        super.onDestroy();
    }
}
