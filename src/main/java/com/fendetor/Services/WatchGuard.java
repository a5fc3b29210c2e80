/*
 * Schedules one connection check 3 s after each start command. Each check reads the stored
 * username and password, builds a client and request through ApiFactory for its base URL, and
 * queues the call with a ResultCallback that holds this service. A check is scheduled again only
 * when building or queuing throws.
 */
package com.fendetor.Services;

import a4.ResultCallback;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import b4.PrefsHelper;

import com.fendetor.Application;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.util.Timer;
import java.util.TimerTask;

import x3.ApiFactory;

public class WatchGuard extends Service {
    public Timer timer = new Timer();

    public static void checkConnection(WatchGuard postActivity, String url) {
        String mUsername = PrefsHelper.getString(Application.getContext(), "USERNAME", "");
        String mPassword = PrefsHelper.getString(Application.getContext(), "PASSWORD", "");

        OkHttpClient mClient = ApiFactory.createClient();
        Request mRequest = ApiFactory.createRequest(url, mUsername, mPassword);
        mClient.newCall(mRequest).enqueue(new ResultCallback(postActivity));
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        rescheduleCheck();
        return START_STICKY;
    }

    public final class CheckTask extends TimerTask {
        @Override
        public void run() {
            try {
                checkConnection(WatchGuard.this, ApiFactory.baseUrl);
            } catch (Exception e) {
                rescheduleCheck();
            }
        }
    }

    /**
     * A cancelled Timer cannot take new tasks, so a fresh one is made; cancelling first drops any
     * pending check, so only one stays queued.
     */
    public final void rescheduleCheck() {
        try {
            timer.cancel();
        } catch (Exception ignore) {
        }
        timer = new Timer();
        timer.schedule(new CheckTask(), 3000);
    }

    @Override
    public void onDestroy() {
        // No check runs against a destroyed service.
        timer.cancel();
        super.onDestroy();
    }
}
