/*
 * Main screen of a multi-protocol VPN client: the user picks a service and server, and the chosen
 * service name sends the server details to one of several backends (OpenVPN, strongSwan IKEv2, an
 * openconnect profile, the proxy service's stunnel and speed-plus modes, or v2ray). Any backend's
 * success report leads to openConnectedScreen, which starts ConnectedActivity and finishes this
 * one. onResume binds every backend service and registers the listeners and receiver, and onPause
 * undoes that, so callbacks only arrive while the screen is in front. The connecting flag is set
 * when a backend reports an in-progress state, and a later failure report for the last-used
 * service then stops every backend and resets the UI.
 */
package com.fendetor.Activities;

import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import adapters.ServiceAdapter;

import app.openconnect.VpnProfile;
import app.openconnect.api.GrantPermissionsActivity;
import app.openconnect.core.ProfileManager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.fendetor.Services.ProxyVPNService;
import com.fendetor.Services.WatchGuard;
import com.fendetor.client.R;
import com.v2ray.ang.dto.ServerConfig;
import com.v2ray.ang.service.V2RayServiceManager;
import com.v2ray.ang.util.AngConfigManager;
import com.v2ray.ang.util.MmkvManager;
import com.v2ray.ang.util.Utils;

import config.AppSettings;

import connection.ConnectionCallback;
import connection.ConnectionService;
import connection.CredentialBundle;
import connection.NetworkWatcher;
import connection.ProxyServiceCallback;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.VpnStatus;

import helpers.ActivityClickListener;
import helpers.ApiResponseCallback;
import helpers.DismissListener;
import helpers.IndexedClickListener;
import com.fendetor.client.DismissOnClickListener;
import helpers.ServiceSelectionListener;
import helpers.UiRunnable;
import helpers.UpdateListener;
import helpers.VpnController;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import utils.LocaleWrapper;

import de.blinkt.openvpn.core.ConnectionStatus;


import navigation.NavigationItemListener;

import network.ApiFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.strongswan.android.logic.VpnStateService;

import utils.DialogUtils;
import utils.PrefsHelper;

/**
 * Receives events from the proxy service and the connection service through onConnectionEvent and
 * onVpnEvent, which share the same handling: "EVENT_SUCCESS" opens the connected screen and
 * "EVENT_ERROR" shows a message.
 */
public class MainActivity extends AppCompatActivity implements ProxyServiceCallback, ConnectionCallback {

    /**
     * Filled from the binder in openVpnConnection and set back to null on disconnect, so
     * stopAllVpn checks for null before calling stopVPN.
     */
    public IOpenVPNServiceInternal openVpnService;
    /**
     * Rebuilt on every onResume, and onPause reads and unbinds it, so it relies on onResume having
     * run before each onPause.
     */
    public VpnController vpnController;
    public VpnStateService strongSwanService;
    /**
     * The position of countriesSpinner is used as the index into the selected service's server
     * array in onActivityResult.
     */
    public AppCompatSpinner servicesSpinner, countriesSpinner;
    public CardView disconnectCard;
    public ConnectionService connectionService;
    /**
     * Used in onActivityResult as the key into AppSettings.serverList to find the server array.
     */
    public String selectedService;

    public ProgressDialog progressDialog;

    public ProxyVPNService proxyService;

    /**
     * Static, so it is shared by every instance of this activity; resetTimer replaces it because a
     * cancelled java.util.Timer cannot schedule new tasks.
     */
    public static Timer connectTimer = new Timer();
    /**
     * Set only when a backend reports an in-progress state and cleared on success or teardown; the
     * failure branches of both VPN listeners act only while it is true.
     */
    public boolean connecting = false;

    /**
     * Added in onResume and removed in onPause. The last-service check keeps an OpenVPN state
     * change from moving the screen or tearing anything down when a different backend was chosen.
     */
    public VpnStatus.StateListener openVpnStateListener = new VpnStatus.StateListener() {
        @Override
        public void updateState(final String state, final String logMessage, final int localizedResId, final ConnectionStatus level) {
            Log.e("OpenVPN", state);
            // The stored service name is lowercased first, so a saved "OpenVPN" still matches
            // "openvpn".
            if (level == ConnectionStatus.LEVEL_CONNECTED && getLastService(MainActivity.this).toLowerCase().equals("openvpn")) {
                openConnectedScreen();
            } else if (level == ConnectionStatus.LEVEL_NOTCONNECTED) {
                // A not-connected report that arrives before any connecting state (for example,
                // when the listener is first registered) leaves the UI alone, because connecting
                // is still false.
                if (MainActivity.this.connecting && getLastService(MainActivity.this).toLowerCase().equals("openvpn")) {
                    MainActivity.this.stopAllVpn();
                    MainActivity.this.resetUi();
                }
            } else if (level == ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET) {
                MainActivity.this.connecting = true;
            }

        }

        @Override
        public void setConnectedVPN(String uuid) {

        }
    };


    /**
     * Holds the AIDL interface of the bound OpenVPN service; stopAllVpn uses it to stop the
     * tunnel.
     */
    public ServiceConnection openVpnConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            openVpnService = IOpenVPNServiceInternal.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            openVpnService = null;
        }
    };

    /**
     * Registers this activity as the proxy service's callback once bound, so the service's events
     * reach onConnectionEvent or onVpnEvent.
     */
    public ServiceConnection proxyConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ProxyVPNService.LocalBinder binder = (ProxyVPNService.LocalBinder) service;
            proxyService = binder.getService();
            proxyService.registerCallback(MainActivity.this);
        }

        public void onServiceDisconnected(ComponentName name) {
            proxyService.unregisterCallback();
            proxyService = null;
        }
    };


    /**
     * On bind, the service's current state is replayed through onVpnEvent: an already-connected
     * service jumps straight to the connected screen, and "EVENT_NOTCONNECTED" matches no case
     * there, so it changes nothing.
     */
    public ServiceConnection connectionServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ConnectionService.LocalBinder binder = (ConnectionService.LocalBinder) service;
            connectionService = binder.getService();
            connectionService.callback = MainActivity.this;
            if (connectionService.connected) {
                String sessionId = String.valueOf(connectionService.sessionId);
                onVpnEvent("EVENT_SUCCESS");
            } else {
                onVpnEvent("EVENT_NOTCONNECTED");
            }

        }

        public void onServiceDisconnected(ComponentName name) {
            // The callback is cleared before the reference is dropped so the service no longer
            // calls into this activity.
            connectionService.callback = null;
            connectionService = null;
        }
    };

    /**
     * Registered in strongSwanConnection once the service is bound. Success needs both the
     * CONNECTED state and NO_ERROR; the listener removes itself before switching screens so later
     * state changes do not act on a finishing activity.
     */
    public VpnStateService.VpnStateListener strongSwanListener = new VpnStateService.VpnStateListener() {
        @Override
        public void stateChanged() {
            Log.d("Strongswan", String.format("%s:%s",
                    strongSwanService.getState().toString(),
                    strongSwanService.getErrorState().toString()));
            Log.d("Strongswan", strongSwanService.getProfile().getUUID().toString());
            if (strongSwanService.getState() == VpnStateService.State.CONNECTED && strongSwanService.getErrorState().equals(VpnStateService.ErrorState.NO_ERROR)) {
                strongSwanService.unregisterListener(strongSwanListener);
                openConnectedScreen();
            } else if (strongSwanService.getState() == VpnStateService.State.CONNECTING) {
                MainActivity.this.connecting = true;
            } else if (strongSwanService.getState() == VpnStateService.State.DISABLED) {
                // DISABLED only triggers teardown when a CONNECTING state was seen first and the
                // last service is "ikev2".
                if (MainActivity.this.connecting && getLastService(MainActivity.this).toLowerCase().equals("ikev2")) {
                    stopAllVpn();
                    resetUi();
                }
            }

        }
    };

    /**
     * If the tunnel is already up when the bind completes, the connected screen opens at once; the
     * listener is still registered afterwards to follow later changes.
     */
    public final ServiceConnection strongSwanConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            strongSwanService = ((VpnStateService.LocalBinder) service).getService();
            if (strongSwanService != null) {
                if (strongSwanService.getState().equals(VpnStateService.State.CONNECTED)) {
                    openConnectedScreen();
                }
                strongSwanService.registerListener(strongSwanListener);
            }
        }


        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Wrapped because unregistering can fail, for example when strongSwanService is
            // already null.
            try {
                strongSwanService.unregisterListener(strongSwanListener);
            } catch (Exception ignored) {
            }
            strongSwanService = null;
        }
    };

    /**
     * Fixed pool of ten threads, created with each activity instance.
     */
    public ExecutorService executor = Executors.newFixedThreadPool(10);

    /**
     * Returns "" when no service has been saved; callers lowercase the value before comparing it
     * with backend names.
     */
    public static String getLastService(MainActivity fragmentActivity) {
        return PrefsHelper.getString(fragmentActivity, "LAST_SERVICE", "");
    }

    /**
     * A back press first closes the navigation drawer if it is open, and only otherwise leaves the
     * activity.
     */
    @Override
    public final void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawers();
        } else {
            super.onBackPressed();
        }
    }


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_services);
        // Cleared on every creation so a leftover true value cannot trigger teardown on the first
        // failure report.
        connecting = false;
        servicesSpinner = findViewById(R.id.spn_services);
        countriesSpinner = findViewById(R.id.spn_countries);

        Button btnLogout = findViewById(R.id.btnLogout);

        btnLogout.setOnClickListener(new IndexedClickListener(this, 0));

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(new NavigationItemListener(this));

        // The kill-switch switch sits in the action view of a navigation menu item, so it is found
        // through the menu item rather than the layout.
        SwitchCompat killSwitchSwitch = (SwitchCompat) navigationView.getMenu()
                .findItem(R.id.nav_killswitch)
                .getActionView()
                .findViewById(R.id.sw_killswitch);

        // The switch mirrors the "SHOULD_ENABLE_KS" flag in the "PREF" file, and each toggle is
        // written back right away with apply; this class only stores the flag.
        SharedPreferences prefs = getSharedPreferences("PREF", MODE_PRIVATE);
        killSwitchSwitch.setChecked(prefs.getBoolean("SHOULD_ENABLE_KS", false));

        killSwitchSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            SharedPreferences.Editor editor = getSharedPreferences("PREF", MODE_PRIVATE).edit();
            editor.putBoolean("SHOULD_ENABLE_KS", isChecked);
            editor.apply();
        });


        disconnectCard = findViewById(R.id.btnDisconnect);

        ImageView imgMenu = findViewById(R.id.imgMenu);

        imgMenu.setOnClickListener(new IndexedClickListener(this, 1));


        // All three AppSettings values must be loaded; if any is null, control goes to
        // SplashScreen instead of building the screen.
        if (AppSettings.appConfig != null && AppSettings.serverList != null &&
                AppSettings.accountInfo != null) {

            disconnectCard.setOnClickListener(new ActivityClickListener(this, 2));

            // The app cannot run without the watchdog service
            Intent iService = new Intent(this, WatchGuard.class);
            iService.putExtra("Type", "OfflineMode");
            // startService returns null when the service cannot be found, and in that case the
            // whole process is ended.
            if (startService(iService) == null) {
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            }

            String packageName = this.getPackageName();
            PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
            boolean isIgnoringBatteryOptimizations = pm.isIgnoringBatteryOptimizations(packageName);

            // The inner check repeats the outer one, so inside this branch it is false and the
            // request dialog is used: the action is ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
            // with data "package:" plus the package name. Any failure to start it is ignored.
            if (!isIgnoringBatteryOptimizations) {
                try {
                    Intent intent = new Intent();
                    String packageName1 = getPackageName();
                    PowerManager pm1 = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    if (pm1.isIgnoringBatteryOptimizations(packageName1))
                        intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                    else {
                        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                        intent.setData(Uri.parse("package:" + packageName1));
                    }
                    startActivity(intent);
                } catch (Exception e) {

                }
            }

            String username = PrefsHelper.getString(this, "USERNAME", "N/A");
            // Usernames that begin with "test_" show a fixed label instead of the name.
            if (username.startsWith("test_"))
                ((TextView) findViewById(R.id.txtUsername)).setText("Free Account");
            else
                ((TextView) findViewById(R.id.txtUsername)).setText(username);

            try {
                // A "FirstUse" status, or a missing key that throws JSONException, both show "Not
                // Available".
                if (AppSettings.accountInfo.getString("Status").equals("FirstUse"))
                    ((TextView) findViewById(R.id.txtExpireDate)).setText("Not Available");
                else
                    ((TextView) findViewById(R.id.txtExpireDate)).setText(AppSettings.accountInfo.getString("ExpiryDate"));
            } catch (JSONException e) {
                ((TextView) findViewById(R.id.txtExpireDate)).setText("Not Available");
            }

            // The built-in version is compared with the server's AppVersion; for example, "402"
            // against 401 shows the dialog. A forced update makes the dialog non-cancellable, and
            // any parse error skips it silently.
            int currentVersion = 401;
            try {
                int version = Integer.valueOf(AppSettings.appConfig.getString("AppVersion"));
                String url = AppSettings.appConfig.getString("AppUrl");
                Boolean forceUpdate = Boolean.valueOf(AppSettings.appConfig.getString("ForceUpdate"));
                if (currentVersion < version)
                    DialogUtils.showActionDialog(MainActivity.this, "New Update is available , Download it now ", "New Update",
                            "Download", new UpdateListener(this, url, forceUpdate), !forceUpdate);
            } catch (Exception e) {

            }

            try {
                String lastService = PrefsHelper.getString(MainActivity.this, "LAST_SERVICE", "");
                // The service names are the keys of AppSettings.serverList, in the order the
                // iterator returns them.
                Iterator<String> keys = AppSettings.serverList.keys();
                ArrayList<String> servicesList = new ArrayList<>();
                while (keys.hasNext()) {
                    String key = keys.next();
                    servicesList.add(key);
                }
                // With no saved service, the first key is used; an empty list makes get(0) throw,
                // which falls to the catch and clears the adapter.
                if (lastService.isEmpty())
                    lastService = servicesList.get(0);
                ServiceAdapter adapter = new ServiceAdapter(1, servicesList);
                servicesSpinner.setOnItemSelectedListener(new ServiceSelectionListener(MainActivity.this));
                servicesSpinner.setAdapter(adapter);
                // If the saved service is no longer among the keys, the loop finds no match and
                // the spinner keeps its default selection.
                for (int i = 0; i < servicesList.size(); i++) {
                    if (servicesList.get(i).equals(lastService)) {
                        servicesSpinner.setSelection(i);
                        break;
                    }
                }
            } catch (Exception e) {
                servicesSpinner.setAdapter(null);
            }

            try {
                // The message shows only when "ShowMessage" is exactly "true";
                // "MessageCancellable" goes through parseBoolean, so any value other than a
                // case-insensitive "true" makes the dialog non-cancellable.
                if (AppSettings.appConfig.getString("ShowMessage").equals("true"))
                    DialogUtils.showActionDialog(MainActivity.this, AppSettings.appConfig.getString("MessageText"), AppSettings.appConfig.getString("MessageTitle"),
                            AppSettings.appConfig.getString("MessageAction"), new DismissOnClickListener(),
                            Boolean.parseBoolean(AppSettings.appConfig.getString("MessageCancellable")));
            } catch (Exception e) {

            }

        } else {
            Intent intent = new Intent(this, SplashScreen.class);
            // The new task and cleared stack keep this activity off the back stack, and finish
            // closes it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // unbindService throws IllegalArgumentException for a connection that is not bound, so
        // each unbind has its own try to let the later steps still run.
        try {
            if (proxyService != null) {
                proxyService.unregisterCallback();
            }
            unbindService(proxyConnection);
        } catch (Exception ex) {

        }

        try {
            unregisterReceiver(connectionReceiver);
        } catch (Exception ignored) {

        }

        try {
            // If connectionService is null, the NullPointerException skips the unbind too; the
            // callback is cleared before unbinding so no event reaches the paused activity.
            connectionService.callback = null;
            unbindService(connectionServiceConnection);
        } catch (Exception ex) {

        }

        if (vpnController.service != null) {
            Log.d("TAG", String.valueOf(vpnController.service.getConnectionState()));
        }
        vpnController.unbind();

        try {
            unbindService(openVpnConnection);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            VpnStatus.removeStateListener(openVpnStateListener);
        } catch (Exception ignored) {

        }

        try {
            strongSwanService.unregisterListener(strongSwanListener);
        } catch (Exception ignored) {

        }

        // Unbinds only once the service reference has arrived through strongSwanConnection.
        if (strongSwanService != null) {
            unbindService(strongSwanConnection);
        }

    }

    @Override
    public final void onResume() {
        super.onResume();
        // Each bind completes later, in its ServiceConnection, so the service fields stay null
        // until those callbacks run.
        Intent proxyIntent = new Intent(MainActivity.this, ProxyVPNService.class);
        bindService(proxyIntent, proxyConnection, Service.BIND_AUTO_CREATE);

        Intent connectionIntent = new Intent(MainActivity.this, ConnectionService.class);
        bindService(connectionIntent, connectionServiceConnection, Service.BIND_AUTO_CREATE);


        // A new controller is built on each resume to match the unbind in onPause.
        vpnController = new VpnController(this, this);
        VpnStatus.addStateListener(openVpnStateListener);
        Intent openVpnIntent = new Intent(this, OpenVPNService.class);
        openVpnIntent.setAction("de.blinkt.openvpn.START_SERVICE");
        bindService(openVpnIntent, openVpnConnection, Context.BIND_AUTO_CREATE);
        bindService(new Intent(this, VpnStateService.class),
                strongSwanConnection, Service.BIND_AUTO_CREATE);

        try {
            // Listens for the v2ray broadcast action; connectionReceiver handles it.
            IntentFilter iff = new IntentFilter("com.v2ray.ang.action.service.activity");
            compat.ReceiverCompat.register(this, connectionReceiver, iff);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A stored v2ray state of true means a tunnel is already up, so the connected screen opens
        // right away.
        if (MmkvManager.INSTANCE.getState()) {
            openConnectedScreen();
        }

    }

    /**
     * Builds an openconnect profile from the server address and starts GrantPermissionsActivity
     * with the profile UUID under the extra key "<package name>.UUID".
     */
    public final void openProfileGrant(String data) {
        showConnecting();
        VpnProfile profile = ProfileManager.create(data);

        String pkgName = this.getPackageName();
        Intent chooserIntent = new Intent(this, GrantPermissionsActivity.class);
        chooserIntent.putExtra(pkgName + ".UUID",
                profile.getUUID().toString());
        chooserIntent.setAction(Intent.ACTION_MAIN);
        startActivity(chooserIntent);


    }


    /**
     * Uses the stored username and password. If the strongSwan service is not bound yet, the
     * thrown exception takes the same path as any connect failure: the UI is reset and an
     * indefinite snackbar is shown.
     */
    public final void connectStrongSwan(String address) {
        try {
            String username = PrefsHelper.getString(this, "USERNAME", "");
            String password = PrefsHelper.getString(this, "PASSWORD", "");
            Bundle extras = CredentialBundle.build(this, username, password, address);
            if (strongSwanService != null) {
                strongSwanService.connect(extras, true);
                showConnecting();
            } else {
                throw new Exception("Unknown Service");
            }
        } catch (Exception e) {
            resetUi();
            Snackbar.make(disconnectCard, "عدم امکان ایجاد اتصال", Snackbar.LENGTH_INDEFINITE).setAction("بستن", new DismissListener()).show();
        }
    }

    /**
     * The shared ApiFactory.client is built once, with the request interceptor, on first use. The
     * call is queued asynchronously, and ApiResponseCallback handles the downloaded profile.
     */
    public final void fetchProfileAndConnect(String url) {
        showConnecting();
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        Request request = requestBuilder.build();
        if (ApiFactory.client == null) {
            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
            ApiFactory.RequestInterceptor interceptor = new ApiFactory.RequestInterceptor();
            clientBuilder.addInterceptor(interceptor);
            ApiFactory.client = clientBuilder.build();
        }
        OkHttpClient client = ApiFactory.client;
        client.newCall(request).enqueue(new ApiResponseCallback(this));
    }

    /**
     * Saves the start time with the pattern "yyyy-MM-dd HH:mm:ss" in Locale.ROOT, so the digits do
     * not depend on the device language. It then dispatches on the lowercased service name; an
     * unknown name records the time and does nothing else.
     */
    public final void connectServer(String service, JSONObject serverDetails) {
        NetworkWatcher.reset(MainActivity.this);
        PrefsHelper.putString(this, "CONNECTION_TIME", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date()));
        // A missing or wrongly typed key in serverDetails throws JSONException here, which resets
        // the UI and posts snackbar runnable 6.
        try {
            switch (service.toLowerCase()) {
                case "cisco":
                    openProfileGrant(serverDetails.getString("Address"));
                    break;
                case "openvpn":
                    fetchProfileAndConnect(serverDetails.getString("ProfileUrl"));
                    break;
                case "stunnel":
                    String address = serverDetails.getString("Address");
                    int port = serverDetails.getInt("Port");
                    connectStunnel(port, address);
                    break;
                case "ikev2":
                    connectStrongSwan(serverDetails.getString("Address"));
                    break;
                case "parsshadow":
                    connectSpeedPlus(serverDetails.getString("Address"), serverDetails.getInt("Port"), serverDetails.getString("Encryption"), serverDetails.getString("Password"), serverDetails.getString("Obfs"), serverDetails.getString("Protocol"));
                    break;
                // v2ray has its own try, so a bad "Data" value shows a config message instead of
                // the generic snackbar; "(1)" means the import returned null, and "(2)" means it
                // threw.
                case "v2ray":
                    showConnecting();
                    try {
                        String serverInfo = serverDetails.optString("Data");
                        ServerConfig config = AngConfigManager.INSTANCE.importConfig(serverInfo);
                        if (config == null) {
                            DialogUtils.showMessage(MainActivity.this, "invalid server configurations (1)");
                            resetUi();
                        } else {
                            V2RayServiceManager.INSTANCE.startV2Ray(this, config);
                        }
                    } catch (Exception ex) {
                        DialogUtils.showMessage(MainActivity.this, "invalid server configurations (2)");
                        resetUi();
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            resetUi();
            runOnUiThread(new helpers.SnackbarRunnable(6, this));
        }
    }

    /**
     * Cancels and purges the shared timer, then replaces it so later tasks can still be scheduled;
     * any failure is ignored.
     */
    public static void resetTimer() {
        try {
            if (connectTimer != null) {
                connectTimer.cancel();
                connectTimer.purge();
            }
            connectTimer = new Timer();
        } catch (Exception e) {

        }
    }

    /**
     * Posts UiRunnable 0 to the UI thread, so it can be called from service callbacks, listeners
     * or the receiver on any thread.
     */
    public final void resetUi() {
        runOnUiThread(new UiRunnable(this, 0));
    }

    /**
     * Clears the timer and the connecting flag before leaving, then starts ConnectedActivity with
     * the task cleared and finishes this activity.
     */
    public final void openConnectedScreen() {
        resetTimer();
        connecting = false;
        Intent intent = new Intent(this, ConnectedActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    public final void showConnecting() {
        runOnUiThread(new UiRunnable(this, 1));
    }


    /**
     * Stops every backend no matter which one is active. Each stop has its own try, so a backend
     * that is null or unbound does not keep the rest from stopping.
     */
    public final void stopAllVpn() {
        NetworkWatcher.reset(MainActivity.this);
        Utils.INSTANCE.stopVService(MainActivity.this);
        connecting = false;
        try {
            proxyService.killProcesses();
            proxyService.stopSelf();
        } catch (Exception e) {
        }

        try {
            connectionService.disconnect();
            connectionService.stopSelf();
            stopService(new Intent(MainActivity.this, ConnectionService.class));
        } catch (Exception e) {
        }

        try {
            // Stops the controller's service and then the controller itself; a null service throws
            // and is caught here.
            vpnController.service.stopVPN(true);
            vpnController.service.stopSelf();
            vpnController.stop();
        } catch (Exception e) {
        }

        try {
            if (openVpnService != null)
                openVpnService.stopVPN(false);
        } catch (Exception e) {
        }

        try {
            // Marks the connected OpenVPN profile as disconnected before asking OpenVPNService to
            // stop.
            de.blinkt.openvpn.core.ProfileManager.setConntectedVpnProfileDisconnected(MainActivity.this);
            Intent disconnectVPN = new Intent(MainActivity.this, OpenVPNService.class);
            disconnectVPN.setAction("de.blinkt.openvpn.DISCONNECT_VPN");
            stopService(disconnectVPN);
        } catch (Exception e) {
        }

        if (strongSwanService != null) {
            strongSwanService.disconnect();
        }
    }

    @Override
    public final void attachBaseContext(Context newBase) {
        // Wraps the base context so this activity uses the locale chosen by LocaleWrapper.
        super.attachBaseContext(LocaleWrapper.wrap(newBase));
    }

    @Override
    public final void onConnectionEvent(String event) {
        // Events other than success and error are ignored.
        switch (event) {
            case "EVENT_SUCCESS":
                openConnectedScreen();
                break;
            case "EVENT_ERROR":
                DialogUtils.showMessage(MainActivity.this, "عدم امکان ایجاد اتصال");
                break;
        }

    }

    @Override
    public final void onVpnEvent(String event) {
        switch (event) {
            case "EVENT_SUCCESS":
                openConnectedScreen();
                break;
            case "EVENT_ERROR":
                DialogUtils.showMessage(MainActivity.this, "عدم امکان ایجاد اتصال");
                break;
        }

    }


    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the OK result for request 16386 resumes a connection: it clears the connecting
        // state and connects to the server at the current countries-spinner position within the
        // selectedService array. An out-of-range position throws JSONException, which is only
        // logged.
        if (resultCode == RESULT_OK) {
            if (requestCode == 16386) {
                MainActivity.this.connecting = false;
                MainActivity.resetTimer();
                try {
                    JSONArray servers = AppSettings.serverList.getJSONArray(selectedService);
                    JSONObject server = servers.getJSONObject(countriesSpinner.getSelectedItemPosition());
                    connectServer(selectedService, server);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // The dialog is dismissed before the reference is cleared.
        if (progressDialog != null)
            progressDialog.dismiss();
        progressDialog = null;
        // All four unbinds share one try, so the first connection that is not bound skips the
        // rest.
        try {
            unbindService(strongSwanConnection);
            unbindService(proxyConnection);
            unbindService(connectionServiceConnection);
            unbindService(openVpnConnection);
        } catch (Exception ex) {

        }
    }

    /**
     * Sends the server settings to ProxyVPNService as extras on a "CONNECT" intent; the obfs and
     * protocol parameters are always sent as empty strings.
     */
    public final void connectSpeedPlus(String address, int port, String encryption, String password, String obfs, String protocol) {
        showConnecting();
        Intent intent = new Intent(MainActivity.this, ProxyVPNService.class);
        intent.putExtra("EVENT_KEY", "CONNECT");
        intent.putExtra("MODE_KEY", "CONNECT_SPEEDPLUS");
        intent.putExtra("REMOTE_SERVER", address);
        intent.putExtra("REMOTE_PORT", port);
        intent.putExtra("REMOTE_ENCRYPTION", encryption);
        intent.putExtra("REMOTE_PASSWORD", password);
        intent.putExtra("REMOTE_PROTOCOL", protocol);
        intent.putExtra("REMOTE_OBFS", obfs);
        intent.putExtra("REMOTE_OBFS_PARAM", "");
        intent.putExtra("REMOTE_PROTOCOL_PARAM", "");
        showConnecting();
        startService(intent);
    }


    /**
     * The same "CONNECT" intent in stunnel mode, carrying the stored username and password as the
     * local credentials.
     */
    public final void connectStunnel(int port, String server) {
        showConnecting();
        Intent intent = new Intent(MainActivity.this, ProxyVPNService.class);
        intent.putExtra("EVENT_KEY", "CONNECT");
        intent.putExtra("MODE_KEY", "CONNECT_STUNNEL");
        intent.putExtra("REMOTE_SERVER", server);
        intent.putExtra("REMOTE_PORT", port);
        intent.putExtra("LOCAL_USERNAME", PrefsHelper.getString(this, "USERNAME", ""));
        intent.putExtra("LOCAL_PASSWORD", PrefsHelper.getString(this, "PASSWORD", ""));
        showConnecting();
        startService(intent);
    }


    /**
     * Registered in onResume and unregistered in onPause. It reads the int extra "key", which
     * defaults to 0 and matches no case. Key 31 stores the v2ray state as true and opens the
     * connected screen, and key 41 resets the UI.
     */
    public final BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            int key = intent.getIntExtra("key", 0);
            switch (key) {
                case 31:
                    MmkvManager.INSTANCE.setState(true);
                    openConnectedScreen();
                    break;

                case 41:
                    resetUi();
                    break;
            }
        }
    };

}
