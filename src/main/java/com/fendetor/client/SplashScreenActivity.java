/*
 * Launch screen that prepares app state, then sends the user to the main screen or through a
 * network check. onCreate copies the geo data assets and re-registers the V2Ray stats receiver. It
 * then checks whether a VPN is up with one of the app's own VPN services running. Next it settles
 * language, night mode, excluded apps and device ID from the config preferences. It finally either
 * opens MainActivity directly or calls startWithNetworkCheck. That method shows an error dialog
 * when neither Wi-Fi nor mobile data is connected, and otherwise posts SplashContinueRunnable with
 * the given status. config and appConfig point to the same AppConfig instance.
 */
package com.fendetor.client;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import app.openconnect.core.OpenVpnService;

import com.fendetor.client.mapproto.MapVpnService;

import de.blinkt.openvpn.core.OpenVPNService;

import dev.dev7.lib.v2ray.services.V2rayVPNService;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.strongswan.android.logic.CharonVpnService;

import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import compat.ForegroundStarter;
import v2raycore.AssetFileUtils;
import result.ResultHandler;
import state.StateReceiver;
import v2ray.V2rayStatsHolder;
import app.util.DispatchHandler;

public class SplashScreenActivity extends AppCompatActivity {

    public AppConfig config, appConfig;
    public ProgressBar progressBar;
    public static final int INITIAL_STATE = 0;

    /**
     * Clearing the top and finishing the splash screen keeps Back from returning to it.
     */
    public static void openLoginActivity(SplashScreenActivity activity) {
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
        activity.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        //Init v2 objects
        StateReceiver v2rayBroadcastReceiver = V2rayStatsHolder.receiver;
        String assetPath = AssetFileUtils.getUserAssetPath(this);

        // copy the geo data files out of the assets
        try {
            String[] assets = getAssets().list("");
            Objects.requireNonNull(assets);
            for (String asset : assets) {
                // Containment test against the comma-joined names, so geosite.dat and geoip.dat
                // are copied into the user asset path. An exception on any asset ends the loop and
                // is only logged.
                if ("geosite.dat,geoip.dat".contains(asset)) {
                    InputStream stream = getAssets().open(asset);
                    AssetFileUtils.copyFile(new File(assetPath, asset), stream);
                }
            }
        } catch (Exception e) {
            Log.e(AssetFileUtils.class.getSimpleName(), "copyAssets failed=>", e);
        }

        // register activity with the connection status and v2
        try {
            // Unregistering first keeps the shared receiver from being registered twice. The
            // exception thrown when it was not registered is ignored.
            unregisterReceiver(v2rayBroadcastReceiver);
        } catch (Exception e) {
            // do nothing
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ForegroundStarter.registerReceiver(this, v2rayBroadcastReceiver, new IntentFilter("V2RAY_SERVICE_STATICS_INTENT"));
        } else {
            registerReceiver(v2rayBroadcastReceiver, new IntentFilter("V2RAY_SERVICE_STATICS_INTENT"));
        }

        ActivityResultContracts.StartActivityForResult launcher = new ActivityResultContracts.StartActivityForResult();
        registerForActivityResult(launcher, new ResultHandler(5, this));
        appConfig = config = AppConfig.getInstance(SplashScreenActivity.this);

        int netStatus = Utils.ZERO;
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_VPN);
        boolean isVpnConnected = networkInfo != null && networkInfo.isConnectedOrConnecting();
        // With a VPN network up, state is restored as started with status 2 only if one of the
        // five listed service classes is running. A VPN from elsewhere leaves config untouched.
        // Without a VPN, the session preferences in prefs are cleared and marked not started.
        if (isVpnConnected) {
            boolean isRunning = false;
            try {
                ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                List<ActivityManager.RunningServiceInfo> runningServices = manager.getRunningServices(Integer.MAX_VALUE);
                String openvpn = OpenVpnService.class.getName();
                String openconnect = OpenVPNService.class.getName();
                String v2ray = V2rayVPNService.class.getName();
                String mapproto = MapVpnService.class.getName();
                String strongswan = CharonVpnService.class.getName();
                for (ActivityManager.RunningServiceInfo runningServiceInfo : runningServices) {
                    String serviceClassName = runningServiceInfo.service.getClassName();
                    if (serviceClassName.equals(openconnect) || serviceClassName.equals(openvpn) || serviceClassName.equals(v2ray) || serviceClassName.equals(mapproto) || serviceClassName.equals(strongswan)) {
                        isRunning = true;
                        break;
                    }
                }
            } catch (Exception e) {
            }
            if (isRunning) {
                config.setStarted(true);
                config.setConnectionStatus(2);
            }
        } else {
            Log.d("acme_AppConfig", "resetData: ok");
            config.prefs.edit().clear().apply();
            config.setStarted(false);
        }

        String cachedDeviceId = config.configPrefs.getString("DEVICE_ID", "");
        boolean languageFa = config.configPrefs.getBoolean("locale_fa", false);
        // An empty stored device ID marks the first launch. The language then defaults to Persian
        // unless the device language is English: "de" yields Persian and "en" yields English.
        if (cachedDeviceId.isEmpty()) {
            String devLang = getResources().getConfiguration().locale.getLanguage();
            if (devLang.equals("en")) {
                languageFa = false;
            } else {
                languageFa = true;
            }
            config.configPrefs.edit().putBoolean("locale_fa", languageFa).apply();
        }
        AppCompatDelegate.setDefaultNightMode(!config.configPrefs.getBoolean("night_mode", false) ? AppCompatDelegate.MODE_NIGHT_NO : AppCompatDelegate.MODE_NIGHT_YES);
        // The language flag is copied into prefs on every launch, so it is present even after
        // prefs was cleared above.
        config.prefs.edit().putBoolean("language_fa", languageFa).apply();
        Utils.setAppLanguage(SplashScreenActivity.this, languageFa);
        Boolean canUpdate = Utils.amigod() == 1;
        ImageView splashLogo = findViewById(R.id.splash_logo);
        progressBar = findViewById(R.id.progressBar);
        Animation animFadeIn = AnimationUtils.loadAnimation(SplashScreenActivity.this, R.anim.fade_in_1000);
        splashLogo.startAnimation(animFadeIn);

        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            String pkgSignature = Utils.sha256Hex(packageInfo.signatures[0].toByteArray());
            ArrayList availableSignatures = AppConfig.hostList;
            String mySignature = Utils.decryptAes("aIPj3RVcyys6tRIXTaUufgdq9fmVvaEj8/PKsMXAu1biICg2v36PNd+pclZmsTv6f1FOFQ07Im7oNGuVg084iF0Hiz8uGnpOyRWRAIGuzOVFSvOwviCAPXk5oBmG6k4fAwJpuJx96Ie++9E4xr8Czg==");
            Boolean smatch = mySignature.equals(pkgSignature);
        } catch (PackageManager.NameNotFoundException e) {
        }

        // Load the list of apps to be excluded
        ArrayList<String> excludedApps = new ArrayList<String>();
        try {
            // "per_apps" holds a JSON array whose items are kept as strings with duplicates
            // dropped. A missing or unparsable value leaves the list empty.
            JSONArray tmpApps = new JSONArray(config.configPrefs.getString("per_apps", ""));
            for (int i = 0; i < tmpApps.length(); i++) {
                if (!excludedApps.contains(tmpApps.get(i).toString())) {
                    excludedApps.add(tmpApps.get(i).toString());
                }
            }
        } catch (JSONException e) {
        }
        config.setDisallowedApps(excludedApps);

        // Get or init deviceId
        if (cachedDeviceId.isEmpty()) {
            // First launch only: the service alert is shown and ANDROID_ID is saved in
            // configPrefs, so later launches skip this branch.
            Utils.showServiceAlert(this, 0);
            String device_id = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            config.configPrefs.edit().putString("DEVICE_ID", device_id).apply();
            cachedDeviceId = device_id;
        }

        // The device ID is copied into prefs on every launch, because prefs may have been cleared
        // above.
        config.prefs.edit().putString("device_id", cachedDeviceId).apply();

        if (config.isStart()) {
            // Take a started session with a reload time of 1000 and a current time of 1001: it
            // goes through the network check with status 0. With a reload time of 0, or before it
            // passes, the stored expiry strings are restored and MainActivity opens directly.
            if (config.getReloadTime() > 0 && Utils.currentTimeSeconds() > config.getReloadTime()) {
                startWithNetworkCheck(0);
            } else {
                config.setExpireData(config.configPrefs.getString("EXPIRE_DATE", ""));
                config.setExpireDataPersian(config.configPrefs.getString("EXPIRE_DATE_PERSIAN", ""));
                openMainActivity();
            }
        } else {
            // When not started, the cached credentials and device ID are copied from configPrefs
            // into prefs before the network check.
            String cachedUsername = config.configPrefs.getString("USERNAME", "");
            String cachedPass = config.configPrefs.getString("PASSWORD", "");
            config.prefs.edit().putString("username", cachedUsername).apply();
            config.prefs.edit().putString("password", cachedPass).apply();
            config.prefs.edit().putString("device_id", cachedDeviceId).apply();
            startWithNetworkCheck(0);
        }
    }

    public void openMainActivity() {
        Intent intent = new Intent(SplashScreenActivity.this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
        finish();
    }

    public void startWithNetworkCheck(int status) {
        int netStatus = Utils.ZERO;
        boolean haveConnectedWifi = false;
        boolean haveConnectedMobile = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

            // Only a connected Wi-Fi or mobile network counts. An exception while reading leaves
            // both flags false, which leads to the no-internet dialog.
            for (android.net.NetworkInfo ni : cm.getAllNetworkInfo()) {
                if (ni.getTypeName().equalsIgnoreCase("WIFI")) {
                    if (ni.isConnected()) {
                        haveConnectedWifi = true;
                    }
                }
                if (ni.getTypeName().equalsIgnoreCase("MOBILE")) {
                    if (ni.isConnected()) {
                        haveConnectedMobile = true;
                    }
                }
            }

        } catch (Exception e) {
        }
        if (!(haveConnectedWifi || haveConnectedMobile)) {
            Context context = this;
            LinearLayout alertContainer = ((LinearLayout) findViewById(R.id.alertDialog));
            new Utils().showAlertDialog(context, alertContainer, "error", getString(R.string.alert_head_error), getString(R.string.alert_check_internet), new DispatchHandler(14, this));
            return;
        }
        Handler handler = new Handler();
        // A zero delay still defers the runnable to a later message, so the current callback such
        // as onCreate finishes before it runs.
        handler.postDelayed(new SplashContinueRunnable(this, status), 0);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        Log.d("acme_SplashScreenActivity", "onRestart: ok");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("acme_SplashScreenActivity", "onResume: ok");
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("acme_SplashScreenActivity", "onStart: ok");
    }
}
