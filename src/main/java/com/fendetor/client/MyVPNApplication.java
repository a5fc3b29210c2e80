/*
 * Application class that sets up shared VPN state when the process starts, installs itself as the
 * global uncaught-exception handler that sends crash reports, and reloads managed configuration on
 * resume. onCreate creates the database helper, the managed configuration service and both
 * certificate managers, stores the device ID and the static instance, and loads the native
 * libraries. refreshVpnConfig reloads the managed profiles and certificates, handing the previous
 * profile keys to a callback. On a crash, a new thread sends the report while the crashing thread
 * waits on crashLock until waitingForCrash is cleared, then the previous handler runs or the
 * process exits. onResume registers the restrictions receiver and onPause unregisters it, so the
 * two must stay paired.
 */
package com.fendetor.client;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.core.os.HandlerCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.strongswan.android.data.DatabaseHelper;
import org.strongswan.android.data.ManagedConfigurationService;
import org.strongswan.android.logic.ManagedTrustedCertificateManager;
import org.strongswan.android.logic.ManagedUserCertificateManager;

import restrictions.RestrictionsReceiver;
import app.net.UrlComposer;
import tasks.ConfigUpdateCallback;
import tasks.CrashReportSender;

public class MyVPNApplication extends com.fendetor.Application implements Thread.UncaughtExceptionHandler, DefaultLifecycleObserver {

    /**
     * Static so other code can reach the application context and instance without a Context. Both
     * are set in onCreate and are null before it runs.
     */
    public static Context appContext;
    public String deviceId = "";
    /**
     * Monitor the crashing thread waits on. Other code must set waitingForCrash to false and
     * notify on this lock, or the handler never reaches the default handler or exit.
     */
    public static final Object crashLock = new Object();
    public static MyVPNApplication instance;
    public static boolean waitingForCrash = true;
    public Thread.UncaughtExceptionHandler defaultHandler;
    public DatabaseHelper dbHelper;
    /**
     * Four worker threads, handed to the trusted certificate manager together with the main-looper
     * handler.
     */
    public final ExecutorService scheduler = Executors.newFixedThreadPool(4);
    public final Handler mainLoopHandler = HandlerCompat.createAsync(Looper.getMainLooper());
    public ManagedConfigurationService managedConfigurationService;
    public ManagedTrustedCertificateManager trustedCertificateManager;
    public ManagedUserCertificateManager userCertificateManager;
    public final RestrictionsReceiver configurationChangedReceiver = new RestrictionsReceiver(2, this);

    public void refreshVpnConfig() {
        // Snapshot of the profile keys, copied before the reload replaces them and handed to the
        // callback once certificates update.
        HashSet before = new HashSet<>(managedConfigurationService.getManagedProfiles().keySet());
        managedConfigurationService.loadConfiguration();
        managedConfigurationService.updateSettings();
        userCertificateManager.update();
        trustedCertificateManager.update(new ConfigUpdateCallback(this, 7, before));
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        try {
            String deviceModel = Build.MODEL;
            String deviceManufacturer = Build.MANUFACTURER;
            String osVersion = Build.VERSION.RELEASE;
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            String stackTrace = sw.toString();
            HashMap post_data = new HashMap();
            String extraInfo = String.format("network: %s", Utils.getNetworkType(this));
            String username = AppConfig.getInstance(getApplicationContext()).getUsername();
            // If AppConfig has no username, it falls back to the "app_config" preferences. A
            // failure there leaves the value null or empty.
            if (username == null || username.isEmpty()) {
                try {
                    username = getSharedPreferences("app_config", MODE_PRIVATE).getString("USERNAME", "");
                } catch (Exception ignored) {
                }
            }
            post_data.put("deviceId", this.deviceId);
            // The crash ID is the MD5 of the stack trace, so identical traces report the same
            // crashId.
            post_data.put("crashId", Utils.md5(stackTrace));
            post_data.put("deviceModel", deviceModel);
            post_data.put("deviceManufacturer", deviceManufacturer);
            post_data.put("osVersion", osVersion);
            post_data.put("appVersion", AppConfig.configVersion);
            post_data.put("appUsername", username);
            post_data.put("extraInfo", extraInfo);
            post_data.put("appId", AppConfig.checksum);
            post_data.put("stackTrace", stackTrace);
            Log.d("acme_CrashReportingService", "uncaughtException: " + post_data.toString());
            new Thread(new CrashReportSender(15, post_data)).start();
        } catch (Exception ex) {
            Log.e("acme_CrashReportingService", "Failed to report error", ex);
            // If building the report throws, the crash is passed on straight away without waiting
            // on crashLock.
            if (defaultHandler != null) {
                defaultHandler.uncaughtException(t, e);
            } else {
                System.exit(1);
            }
            return;
        }
        // The crashing thread blocks until the sender clears the flag and notifies. Interrupts are
        // swallowed, and the loop checks the flag again.
        synchronized (crashLock) {
            while (waitingForCrash) {
                try {
                    crashLock.wait();
                } catch (InterruptedException ex) {
                }
            }
        }
        Log.d("acme_CrashReportingService", "uncaughtException: done !");
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(t, e);
        } else {
            System.exit(1);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        instance = this;
        dbHelper = new DatabaseHelper(appContext);
        managedConfigurationService = new ManagedConfigurationService(appContext);
        trustedCertificateManager = new ManagedTrustedCertificateManager(appContext, scheduler, mainLoopHandler, managedConfigurationService, dbHelper);
        userCertificateManager = new ManagedUserCertificateManager(appContext, managedConfigurationService, dbHelper);
        deviceId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        // The previous handler is saved before this one replaces it, so crashes are still
        // forwarded to it after reporting.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        try {
            //Load client library
            System.loadLibrary("openconnect");
            System.loadLibrary("stoken");
            System.loadLibrary("androidbridge");
            UrlComposer.initialize(getApplicationContext());
        } catch (UnsatisfiedLinkError e) {
            // If any of the three native libraries fails to load, UrlComposer.initialize is
            // skipped and only a toast is shown.
            Toast.makeText(this, "Your Device Not Supported!", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onPause(LifecycleOwner owner) {
        // Must pair with the registration in onResume. Unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterReceiver(configurationChangedReceiver);
    }

    @Override
    public void onResume(LifecycleOwner owner) {
        refreshVpnConfig();
        IntentFilter intentFilter = new IntentFilter("android.intent.action.APPLICATION_RESTRICTIONS_CHANGED");
        registerReceiver(configurationChangedReceiver, intentFilter);
    }
}
