/*
 * Runs the main VPN screen. It checks the stored login, builds the drawer settings and the per-app
 * list, and shows the selected service and server. It then starts or stops one of five tunnel back
 * ends, chosen by the service id held in AppConfig. startConnect and tryReconnect dispatch on that
 * id either to connectOpenVpn, connectV2ray, connectMap or connectIpsec, or to
 * ConnectionHelper.sendRequest; stopVpn tears down the same back end and resets the UI unless a
 * reconnect is under way. State is shared through AppConfig preferences (current service and
 * server, connection status, reconnect count, connect time, traffic totals) and the static
 * AppConfig.autoConnectThread. onResume binds services and registers receivers and listeners, and
 * onPause releases them, so the two must stay paired.
 */
package com.fendetor.client;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.drawerlayout.widget.DrawerLayout;

import app.openconnect.core.OpenVpnService;

import com.google.android.material.navigation.NavigationView;
import com.fendetor.client.CustomView.CustomBoxView;
import com.fendetor.client.CustomView.GlowingEffectView;
import com.fendetor.client.CustomView.LoadingSpinnerView;
import com.fendetor.client.CustomView.StartBtnView;
import com.fendetor.client.mapproto.MapVpnService;

import de.blinkt.openvpn.core.OpenVPNService;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import libv2ray.Libv2ray;

import org.json.JSONArray;
import org.json.JSONObject;
import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnProfileSource;
import org.strongswan.android.data.VpnType;
import org.strongswan.android.logic.CharonVpnService;
import org.strongswan.android.logic.VpnStateService;

import adapters.IconAdapter;
import compat.ForegroundStarter;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import network.ConnectionHelper;
import openconnect.ServiceConnector;
import app.net.UrlComposer;
import app.runnable.TaskRunnable;
import dev.dev7.lib.v2ray.utils.V2rayConstants.CONNECTION_STATES;
import v2ray.V2rayStatsHolder;
import v2rayconfig.V2rayOptions;
import v2raycore.AssetFileUtils;
import vpncore.MessageListener;
import de.blinkt.openvpn.core.ProfileManager;
import vpncore.StateListenerRegistry;
import de.blinkt.openvpn.core.ConnectionStatus;
import vpncore.TrafficListener;
import de.blinkt.openvpn.core.IOpenVPNServiceInternal;

/**
 * Receives traffic figures through onTrafficUpdate, status text through onVpnMessage, and IPsec
 * state changes through stateChanged, in addition to being the app's main Activity.
 */
public class MainActivity extends AppCompatActivity implements TrafficListener, MessageListener, ActivityMarker, VpnStateService.VpnStateListener {

    public static final int NO_FLAGS = 0;

    /**
     * Created lazily by ensureCurrentService and cleared and nulled by onPause. onResume calls
     * ensureCurrentService before posting to it, which is what keeps that post from hitting a null
     * handler.
     */
    public Handler uiHandler;

    public StartBtnView startButton;

    /**
     * Binder to the OpenVPN service. stopVpn calls stopVPN on it only when it is non-null.
     */
    public IOpenVPNServiceInternal tunnelBinder;

    /**
     * Kept from the bind in onResume until onPause unbinds it. Because it is nulled there, the
     * next onResume binds again.
     */
    public ServiceConnector openVpnConnection;

    public ImageView serviceIcon;

    public ImageView serverFlag;

    public TextView serviceName;

    public TextView serverTitle;

    public TextView connectionTime;

    public TextView powerStatus;

    public TextView downloadTraffic;

    public TextView uploadTraffic;

    /**
     * Filled in stopVpn by looking up the profile whose name equals the device model, then saved
     * back through the ProfileManager.
     */
    public de.blinkt.openvpn.VpnProfile deviceProfile;

    public de.blinkt.openvpn.VpnProfile profile;

    public ProfileManager ikeManager;

    /**
     * StatusReceiver in mode 0, registered for V2RAY_SERVICE_STATICS_INTENT in onResume. onPause
     * unregisters it and nulls it, so each resume creates and registers a fresh one.
     */
    public StatusReceiver statsReceiver;

    /**
     * StatusReceiver in mode 1 for the "marshvpn_broadcast" action, with the same
     * register-on-resume and release-on-pause cycle as statsReceiver.
     */
    public StatusReceiver broadcastReceiver;

    /**
     * A ConnectionTimer started by showConnectedState and cancelled by stopVpn and onPause.
     */
    public CountDownTimer uptimeTimer;

    /**
     * Uptime split into parts by computeUptime. stopVpn and onResume reset all three to zero.
     */
    public int seconds;
    public int minutes;
    public int hours;

    public String uptimeText;

    /**
     * Shows the icons that loadAppIcons collects for the apps excluded from the tunnel.
     */
    public GridView AppGrid;

    public DrawerLayout drawerLayout;

    public GlowingEffectView glowView;

    public CustomBoxView statusBox;

    public LoadingSpinnerView spinner;

    /**
     * Binding to MapVpnService made in onResume. stopVpn casts its service to MapVpnService to
     * stop it.
     */
    public ServiceConnector mapConnection;

    public AppConfig appConfig;

    /**
     * Profile store for the IKEv2 connection. connectIpsec reopens it on each call and onPause
     * closes it.
     */
    public VpnProfileSource profileSource;

    /**
     * Created anew in each onResume and bound as the last step of that method. onPause unbinds it
     * and unregisters this activity from vpnStateService.
     */
    public VpnServiceConnection vpnStateConnection;

    /**
     * Read by stateChanged and handleConnected. connectIpsec sends nothing when it is still null.
     */
    public VpnStateService vpnStateService;

    /**
     * Connection helper for service s_2. connectOpenVpn and onResume create it when it is null;
     * stopVpn and onPause unbind it and drop it.
     */
    public VpnStatusCallback reconnector = null;

    /**
     * Latest downBytes value from onTrafficUpdate, kept as text. saveTrafficStats adds it to the
     * stored total and then sets it back to "0".
     */
    public String downloadDelta = "0";

    public String uploadDelta = "0";

    /**
     * Makes handleConnected show the connected UI only once. stopVpn, onPause and onResume clear
     * it.
     */
    public Boolean autoConnectTriggered = Boolean.FALSE;

    /**
     * Epoch seconds of the last onResume, compared with the clock on the next resume. Zero means
     * no resume has happened yet.
     */
    public long lastResumeTime = 0L;


    /**
     * Pads one-digit values with a leading zero, for example 7 gives "07" and 12 gives "12".
     */
    public static String padTwoDigits(MainActivity c, int n) {
        if (n < 10) return "0" + n;
        else return String.valueOf(n);
    }

    public static void applyStatusColor(String cl) {
        switch (cl) {
            case "green":
                break;
            case "red":
                break;
        }
    }

    /**
     * Looks up the launcher icon of each package in the disallowed-apps list. A package that is
     * not installed throws NameNotFoundException and is skipped, so the grid can hold fewer icons
     * than the list has entries. onCreate calls this, and so does onActivityResult for request
     * 9999.
     */
    public final void loadAppIcons() {
        ArrayList<Drawable> app_icons = new ArrayList<>();
        for (String packageName : appConfig.getDisallowedApps()) {
            try {
                Drawable appIcon = getPackageManager().getApplicationIcon(packageName);
                app_icons.add(appIcon);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        IconAdapter imga = new IconAdapter(MainActivity.this, app_icons);
        AppGrid.setAdapter(imga);
    }

    /**
     * Acts only when config_auto_connect is on, which is the default. A checker thread in state
     * NEW or TERMINATED counts as not running and is replaced.
     */
    public final void startAutoConnectChecker() {
        if (appConfig.prefs.getBoolean("config_auto_connect", true)) {
            // the checker counts as running while its thread is alive and not finished
            boolean running = false;
            Thread checker = AppConfig.autoConnectThread;
            if (checker != null) {
                Thread.State state = checker.getState();
                running = state == Thread.State.RUNNABLE || state == Thread.State.BLOCKED
                        || state == Thread.State.WAITING || state == Thread.State.TIMED_WAITING;
            }
            if (!running) {
                Log.d("acme_mainACtivity", "startAutoConnectChecker: Starting...");
                // The thread is kept in a static field shared by all instances. onPause interrupts
                // it only while no connection is started.
                AppConfig.autoConnectThread = new ConnectionMonitor(0, this);
                AppConfig.autoConnectThread.start();
            }
        }
    }

    public final void connectIpsec(String server) {
        server = server.replace("https://", "").replace("http://", "").trim();
        // Closes any store left open by an earlier call before opening a new one, so only one
        // handle is held at a time.
        if (profileSource != null)
            profileSource.close();
        profileSource = new VpnProfileSource(this);
        profileSource.open();

        // A fixed flags value that is written into the profile and also logged.
        Integer ipsecMode = 6;
        Log.d("acme_mainACtivity", "startIpsecService[Flags]: " + ipsecMode);
        // Looks the profile up under one fixed UUID. The first call inserts it and later calls
        // update it, and both branches write the same fields, so exactly one stored IKEv2 profile
        // is reused for every server.
        VpnProfile vpnProfile = profileSource.getVpnProfile(UUID.fromString("57632de2-3112-4061-9358-6b478ef6d092"));
        if (vpnProfile == null) {
            vpnProfile = new VpnProfile();
            vpnProfile.setName("acme_ikev2");
            vpnProfile.setUUID(UUID.fromString("57632de2-3112-4061-9358-6b478ef6d092"));
            vpnProfile.setGateway(server);
            vpnProfile.setVpnType(VpnType.IKEV2_EAP);
            vpnProfile.setUsername(appConfig.getUsername());
            vpnProfile.setPassword(appConfig.getPassword());
            vpnProfile.setFlags(ipsecMode);
            vpnProfile.setCertificateAlias(null);
            vpnProfile.setRemoteId("");
            vpnProfile.setLocalId("");
            vpnProfile.setMTU(null);
            vpnProfile.setPort(null);
            vpnProfile.setNATKeepAlive(null);
            profileSource.insertProfile(vpnProfile);
        } else {
            vpnProfile.setName("acme_ikev2");
            vpnProfile.setGateway(server);
            vpnProfile.setVpnType(VpnType.IKEV2_EAP);
            vpnProfile.setUsername(appConfig.getUsername());
            vpnProfile.setPassword(appConfig.getPassword());
            vpnProfile.setFlags(ipsecMode);
            vpnProfile.setCertificateAlias(null);
            vpnProfile.setRemoteId("");
            vpnProfile.setLocalId("");
            vpnProfile.setMTU(null);
            vpnProfile.setPort(null);
            vpnProfile.setNATKeepAlive(null);
            profileSource.updateVpnProfile(vpnProfile);
        }

        // The bundle carries the profile UUID, the credentials, the profile name, and
        // REQUIRES_PASSWORD, which is derived from whether the VPN type has the USER_PASS feature.
        Bundle bundle = new Bundle();
        bundle.putString("_uuid", vpnProfile.getUUID().toString());
        bundle.putString("username", vpnProfile.getUsername());
        bundle.putString("password", vpnProfile.getPassword());
        bundle.putBoolean("REQUIRES_PASSWORD", vpnProfile.getVpnType().has(VpnType.VpnTypeFeature.USER_PASS));
        bundle.putString("PROFILE_NAME", vpnProfile.getName());

        // If the state service is not bound yet, the profile is stored but no connection is
        // started.
        if (vpnStateService != null)
            vpnStateService.connect(bundle, true);
    }

    public final void connectMap(String server) {
        Intent intent = new Intent(this.getBaseContext(), MapVpnService.class);
        intent.putExtra("address", server.replace("https://", ""));
        intent.putExtra("username", "YOUR_MAP_USERNAME");
        intent.putExtra("password", "YOUR_MAP_PASSWORD");
        String map_fingerprint = appConfig.configPrefs.getString("fingerprint", "random");
        intent.putExtra("fingerprint", map_fingerprint);
        intent.setAction("START_SERVICE");

        // From API 26 on, the service goes through ForegroundStarter.startForegroundService; older
        // releases use a plain startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            ForegroundStarter.startForegroundService(MainActivity.this, intent);
        else startService(intent);
    }

    /**
     * Registers a profile for the server and starts the OpenConnect service with that profile's
     * UUID and the stored credentials.
     */
    public final void connectOpenVpn(String str) {
        app.openconnect.VpnProfile profile;

        // register a fresh profile for this server under the fixed profile id
        synchronized (UrlComposer.class) {
            // Counts up from 0 until makeProfileName gives a name not yet registered. Each new
            // profile, however, is stored under the same fixed key, so it replaces the previous
            // entry in UrlComposer.profiles.
            int index = 0;
            while (true) {
                String profileName = UrlComposer.makeProfileName(index, str);
                if (UrlComposer.getProfileByName(profileName) == null) {
                    SharedPreferences profilePrefs = UrlComposer.appContext.getSharedPreferences(
                            "profile-" + "b33489cf-347e-4374-9d07-26f4a1a4ba4d", Context.MODE_PRIVATE);
                    // Uses commit rather than apply so the address is on disk before the profile
                    // is built from the same preferences.
                    profilePrefs.edit().putString("server_address", str).commit();
                    profile = new app.openconnect.VpnProfile(profilePrefs, profileName);
                    UrlComposer.profiles.put("b33489cf-347e-4374-9d07-26f4a1a4ba4d", profile);
                    break;
                }
                index++;
            }
        }

        // While a reconnect is in progress the existing callback is kept. Otherwise one is created
        // only when none exists.
        if (!appConfig.prefs.getBoolean("is_reconnecting", false)) {
            if (reconnector == null)
                reconnector = new VpnStatusCallback(this, this);
        }

        Intent needper = VpnService.prepare(this);
        Intent intent = new Intent(this.getBaseContext(), OpenVpnService.class);
        intent.putExtra("app.openconnect.UUID", profile.uuid.toString());
        intent.putExtra("username", appConfig.getUsername());
        intent.putExtra("password", appConfig.getPassword());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            ForegroundStarter.startForegroundService(MainActivity.this, intent);
        else startService(intent);
    }

    /**
     * Builds a full config from a share link or a JSON config, stores it in the shared
     * AssetFileUtils.options, and starts the core only if parsing succeeded.
     */
    public final void connectV2ray(String ul) {
        CONNECTION_STATES level = V2rayStatsHolder.connectionState;

        // Proceeds only when the VPN is prepared and, on API 33 and later, notifications are
        // allowed. Anything else goes to requestVpnPermission, which asks for the missing consent.
        boolean app_level = !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED)
                && VpnService.prepare(this) == null;
        if (app_level) {
            Context execute = getApplicationContext();
            String inline = String.valueOf(ul);
            ArrayList<String> list = null;
            // perAppPackages stays null unless per-app mode is on, in which case it is the
            // disallowed-apps list.
            if (appConfig.isConfigPerApp()) list = appConfig.getDisallowedApps();

            V2rayOptions v2 = AssetFileUtils.options;
            v2.remarks = "Default";
            v2.perAppPackages = list;

            boolean parsed = false;
            try {
                // a share link is wrapped into a full config, anything else is taken as a JSON config
                JSONObject config = new JSONObject(Libv2ray.isXrayURI(inline)
                        ? "{\n  \"dns\": {\n    \"hosts\": {\n      \"domain:googleapis.cn\": \"googleapis.com\"\n    },\n    \"servers\": [\n      \"1.1.1.1\"\n    ]\n  },\n  \"inbounds\": [\n    {\n      \"listen\": \"127.0.0.1\",\n      \"port\": 10808,\n      \"protocol\": \"socks\",\n      \"settings\": {\n        \"auth\": \"noauth\",\n        \"udp\": true,\n        \"userLevel\": 8\n      },\n      \"sniffing\": {\n        \"destOverride\": [],\n        \"enabled\": false\n      },\n      \"tag\": \"socks\"\n    },\n    {\n      \"listen\": \"127.0.0.1\",\n      \"port\": 10809,\n      \"protocol\": \"http\",\n      \"settings\": {\n        \"userLevel\": 8\n      },\n      \"tag\": \"http\"\n    }\n  ],\n  \"log\": {\n    \"loglevel\": \"error\"\n  },\n  \"outbounds\": [\n    CONFIG_PROXY_OUT_OUTBOUND_PLACE,\n    {\n      \"protocol\": \"freedom\",\n      \"settings\": {},\n      \"tag\": \"direct\"\n    },\n    {\n      \"protocol\": \"blackhole\",\n      \"settings\": {\n        \"response\": {\n          \"type\": \"http\"\n        }\n      },\n      \"tag\": \"block\"\n    }\n  ],\n  \"remarks\": \"test\",\n  \"routing\": {\n    \"domainStrategy\": \"IPIfNonMatch\",\n    \"rules\": [\n      {\n        \"ip\": [\n          \"1.1.1.1\"\n        ],\n        \"outboundTag\": \"PROXY_OUT\",\n        \"port\": \"53\",\n        \"type\": \"field\"\n      }\n    ]\n  }\n}"
                        .replace("CONFIG_PROXY_OUT_OUTBOUND_PLACE", Libv2ray.getXrayOutboundFromURI(inline))
                        : inline);

                // Scans every inbound and copies the socks port into localSocksPort. An error
                // inside one entry only skips that entry, so inboundsFound is false only when
                // "inbounds" itself is missing or is not an array.
                boolean inboundsFound;
                try {
                    JSONArray jSONArray = config.getJSONArray("inbounds");
                    int x = 0;
                    while (x < jSONArray.length()) {
                        try {
                            String protocol = jSONArray.getJSONObject(x).getString("protocol");
                            if (protocol.equals("socks")) {
                                v2.localSocksPort = jSONArray.getJSONObject(x).getInt("port");
                            }
                        } catch (Exception ignored) {
                        }
                        try {
                            String protocol2 = jSONArray.getJSONObject(x).getString("protocol");
                            if (protocol2.equals("http")) {
                                jSONArray.getJSONObject(x).getInt("port");
                            }
                        } catch (Exception ignored) {
                        }
                        x += 1;
                    }
                    inboundsFound = true;
                } catch (Exception e) {
                    inboundsFound = false;
                }

                if (!inboundsFound) {
                    Log.w(AssetFileUtils.class.getSimpleName(), "startCore warn => can`t find inbound port of socks5 or http.");
                } else {
                    try {
                        // Reads the server from the first outbound's settings.vnext[0]. If that
                        // fails it reads settings.servers[0]. If both are missing, the exception
                        // reaches the outer catch and parsed stays false, so the core is not
                        // started.
                        v2.serverAddress = config.getJSONArray("outbounds").getJSONObject(0).getJSONObject("settings").getJSONArray("vnext").getJSONObject(0).getString("address");
                        v2.serverPort = config.getJSONArray("outbounds").getJSONObject(0).getJSONObject("settings").getJSONArray("vnext").getJSONObject(0).getInt("port");
                    } catch (Exception e) {
                        v2.serverAddress = config.getJSONArray("outbounds").getJSONObject(0).getJSONObject("settings").getJSONArray("servers").getJSONObject(0).getString("address");
                        v2.serverPort = config.getJSONArray("outbounds").getJSONObject(0).getJSONObject("settings").getJSONArray("servers").getJSONObject(0).getInt("port");
                    }

                    // Drops any policy and stats sections the config brings along, so the only
                    // ones present are those added below.
                    try {
                        if (config.has("policy")) config.remove("policy");
                        if (config.has("stats")) config.remove("stats");
                    } catch (Exception ignored) {
                    }

                    // The level key "8" matches the userLevel 8 of the template's inbounds. If
                    // building these sections fails, traffic stats are switched off instead of the
                    // connect being aborted.
                    if (v2.enableTrafficStats) {
                        try {
                            JSONObject policy = new JSONObject();
                            JSONObject levels = new JSONObject();
                            JSONObject system = null;

                            levels.put("8", new JSONObject().put("connIdle", 300).put("downlinkOnly", 1).put("handshake", 4).put("uplinkOnly", 1));
                            system = new JSONObject().put("statsOutboundUplink", true).put("statsOutboundDownlink", true);

                            policy.put("levels", levels);
                            policy.put("system", system);

                            config.put("policy", policy);
                            config.put("stats", new JSONObject());
                        } catch (Exception e) {
                            Log.e("log is here", e.toString());
                            v2.enableTrafficStats = false;
                        }
                    }

                    // parsed becomes true only after the config string has been stored, which is
                    // what allows startCore to run.
                    v2.config = config.toString();
                    parsed = true;
                }
            } catch (Exception e) {
                Log.e(AssetFileUtils.class.getSimpleName(), "parseV2rayJsonFile failed => ", e);
            }

            if (parsed) {
                V2rayStatsHolder.startCore(execute);
            }
        } else {
            requestVpnPermission();
        }
    }

    /**
     * Tears down the back end of the current service id. Ids s_1, s_2, s_5, s_6 and s_7 each have
     * their own branch. Any other id stops nothing but still goes through the reset below.
     */
    public final void stopVpn() {
        Log.d("acme_mainACtivity", "stopVpn: " + appConfig.getCurrentService());
        if (appConfig.getCurrentService().equals("s_5")) {
            V2rayStatsHolder.stopCore(this);
        } else if (appConfig.getCurrentService().equals("s_1")) {
            // Marks the connected OpenVPN profile as disconnected before asking the service to
            // stop.
            ProfileManager.setConntectedVpnProfileDisconnected(this);
            final IOpenVPNServiceInternal ts = tunnelBinder;
            if (ts != null) {
                // Safe disconnect
                try {
                    ts.stopVPN(false);
                } catch (RemoteException ignored) {
                }

                try {
                    ikeManager = ProfileManager.getInstance(MainActivity.this);
                    deviceProfile = ikeManager.getProfileByName(android.os.Build.MODEL);
                    ikeManager.saveProfile(MainActivity.this, deviceProfile);
                } catch (Exception ignored) {
                }
            }
        } else if (appConfig.getCurrentService().equals("s_2")) {
            try {
                // If reconnector is null here, the resulting exception is caught and logged, and
                // the UI reset still runs.
                reconnector.service.stop();
                reconnector.unbind();
                reconnector = null;
            } catch (Exception e) {
                Log.d("acme_mainACtivity", "stopVpn: " + e);
            }
        } else if (appConfig.getCurrentService().equals("s_6")) {
            Log.d("acme_mainACtivity", "stop map: ok");
            try {
                if (mapConnection != null) {
                    MapVpnService mtr = (MapVpnService) mapConnection.service;
                    mtr.stopAllProcess();
                }
            } catch (Exception mapError) {
                Log.d("acme_mainACtivity", "mapError: " + mapError);
            }
        } else if (appConfig.getCurrentService().equals("s_7")) {
            try {
                vpnStateService.disconnect();
            } catch (Exception ignored) {
            }
        }

        // reconnection
        if (appConfig.prefs.getBoolean("is_reconnecting", false)) {
            saveTrafficStats();
            return;
        }

        // UI updates goes here
        connectionTime.setText("00:00:00");
        glowView.setShadow("red");
        startButton.setColors(getResources().getColor(R.color.start_btn_disconnected));
        spinner.setColors(getResources().getColor(R.color.start_btn_disconnected));
        spinner.spinAnimator.cancel();
        statusBox.setStatusColor(getResources().getColor(R.color.start_btn_disconnected));
        powerStatus.setText(getString(R.string.btn_status_value_diss));
        powerStatus.setTextColor(getResources().getColor(R.color.marshal_status_disconnect));
        applyStatusColor("red");
        saveTrafficStats();

        // Status 0 is what startConnect treats as not connecting. startConnect sets 1 while
        // connecting and handleConnected sets 2.
        appConfig.setConnectionStatus(0);
        autoConnectTriggered = false;
        appConfig.setStarted(false);

        try {
            uptimeTimer.cancel();
        } catch (Exception ignored) {
        }

        appConfig.setTimeHolder(0L);
        seconds = 0;
        minutes = 0;
        hours = 0;

        // Shows the stored totals, which saveTrafficStats has just updated with the last deltas.
        downloadTraffic.setText(OpenVpnService.formatBytes(Long.valueOf(appConfig.configPrefs.getString("TRAFFIC_DOWN", "0"))));
        uploadTraffic.setText(OpenVpnService.formatBytes(Long.valueOf(appConfig.configPrefs.getString("TRAFFIC_UP", "0"))));
    }

    /**
     * Gives up once the stored count exceeds 10. Because the count rises after every attempt and
     * handleConnected resets it to 0, that allows attempts at counts 0 through 10, which is eleven
     * tries, before the checker thread is interrupted and the started flag cleared.
     */
    public final void tryReconnect() {
        Log.d("acme_mainACtivity", "tryingReconnect: " + appConfig.getLastReconnectCount());

        if (appConfig.getLastReconnectCount() > 10) {
            AppConfig.autoConnectThread.interrupt();
            appConfig.setStarted(false);
            return;
        }

        // The reconnecting flag is raised before stopVpn runs.
        appConfig.setReconnecting(true);
        stopVpn();

        Log.d("acme_mainACtivity", "tryingReconnect start...");

        VpnService.prepare(this);

        String connectType = appConfig.getCurrentService();
        String server = appConfig.prefs.getString("current_server", null);

        if (connectType.equals("s_2")) {
            //cisco
            connectOpenVpn(server);
        } else if (connectType.equals("s_1")) {
            //open_vpn
            String profileName = appConfig.prefs.getString("last_open_vpn_profile", "");
            appConfig.prefs.edit().putString("last_open_vpn_profile", profileName).apply();
            runOnUiThread(new MainActivityTask(this, profileName, 2));
        } else if (connectType.equals("s_5")) {
            //v2ray
            connectV2ray(Utils.decodeData(appConfig.configPrefs.getString("cache_last_p2p_config", "")));
        } else if (connectType.equals("s_6")) {
            //map
            connectMap(server);
        } else if (connectType.equals("s_7")) {
            //ipsec
            connectIpsec(server);
        }

        // The count rises after every attempt, whatever the service id.
        int r_counter = appConfig.getLastReconnectCount();
        appConfig.setLastReconnectCount(r_counter + 1);
    }

    /**
     * Folds the latest deltas into the stored totals. For example, a stored TRAFFIC_UP of "1000"
     * and an upload delta of "250" give "1250". Nothing is saved if either delta is empty or "0".
     * The deltas are reset afterwards so the same figures are not added twice.
     */
    public final void saveTrafficStats() {
        try {
            if (downloadDelta.isEmpty() || uploadDelta.isEmpty() || downloadDelta.equals("0") || uploadDelta.equals("0")) {
                return;
            }

            Long total_up = Long.valueOf(appConfig.configPrefs.getString("TRAFFIC_UP", "0"));
            Long last_up = Long.valueOf(uploadDelta);
            total_up += last_up;

            Long total_down = Long.valueOf(appConfig.configPrefs.getString("TRAFFIC_DOWN", "0"));
            Long last_down = Long.valueOf(downloadDelta);
            total_down += last_down;

            appConfig.configPrefs.edit().putString("TRAFFIC_DOWN", total_down.toString()).putString("TRAFFIC_UP", total_up.toString()).apply();

            downloadDelta = "0";
            uploadDelta = "0";
        } catch (Exception ignored) {
        }
    }

    @Override
    public final void onTrafficUpdate(long downBytes, long upBytes, long totalDownBytes, long totalUpBytes) {
        // Only the first two arguments are kept, converted to text for saveTrafficStats.
        downloadDelta = String.valueOf(downBytes);
        uploadDelta = String.valueOf(upBytes);
    }

    @Override
    public final void onVpnReset() {
    }

    @Override
    public final void onVpnMessage(String message, ConnectionStatus level) {
        // Hands the message to MainActivityTask in mode 1 on the UI thread, since the callback may
        // arrive on another thread.
        runOnUiThread(new MainActivityTask(this, message, 1));
    }

    @Override
    public final void onBackPressed() {
        // An open drawer is closed first, and only a later back press acts on the activity.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START, true);
            return;
        }
        // While a connection is started, the task is moved to the background instead of the
        // activity being finished.
        if (appConfig.isStart()) {
            moveTaskToBack(true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application reloads the managed configuration while the main screen is resumed.
        getLifecycle().addObserver((MyVPNApplication) getApplication());
        Log.d("acme_mainACtivity", "onCreate: calling");
        int layout = R.layout.activity_main;

        int flag = Utils.ZERO;

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        int height = metrics.heightPixels;

        // Chooses the layout by display height in pixels. A height of 1800 gets the small layout
        // and 2340 gets the normal one.
        if (height <= 1821) layout = R.layout.activity_small_main;
        setContentView(layout);

        // check login user
        appConfig = AppConfig.getInstance(this);
        // With an empty username or password, the splash screen opens in a cleared task and this
        // activity returns before any view is bound.
        if (appConfig.getUsername().isEmpty() || appConfig.getPassword().isEmpty()) {
            Intent intent = new Intent(this, SplashScreenActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finishAffinity();
            return;
        }

        // batteryState
        try {
            Intent mainIntent = new Intent();
            String packageName = getPackageName();
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);

            // Asks only once. batteryState is set before the system request is launched, so a
            // refusal does not prompt again. Any failure is ignored.
            if (!AppConfig.getInstance(this).configPrefs.getBoolean("batteryState", false)) {
                if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                    AppConfig.getInstance(this).configPrefs.edit().putBoolean("batteryState", true).apply();
                    mainIntent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    mainIntent.setData(Uri.parse("package:" + packageName));
                    startActivity(mainIntent);
                }
            }
        } catch (Exception e) {
        }

        // change theme
        Boolean nightState = appConfig.configPrefs.getBoolean("night_mode", false);
        AppCompatDelegate.setDefaultNightMode(nightState ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);

        // app services
        ensureCurrentService();

        // App Bar
        drawerLayout = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.nav_view);
        Menu drawerMenu = navigationView.getMenu();

        // The settings, per-app and social entries of the drawer menu host their controls in
        // action views.
        RelativeLayout perapp = (RelativeLayout) drawerMenu.findItem(R.id.perpapp_menu).getActionView();
        RelativeLayout settings = (RelativeLayout) drawerMenu.findItem(R.id.switch_menu).getActionView();
        RelativeLayout social_holder = (RelativeLayout) drawerMenu.findItem(R.id.social_menu).getActionView();

        Button choose_app = (Button) perapp.findViewById(R.id.choose_app);
        SwitchCompat auto_connect = (SwitchCompat) settings.findViewById(R.id.switch_auto_connect);
        SwitchCompat kill_switch = (SwitchCompat) settings.findViewById(R.id.switch_kill_switch);
        SwitchCompat change_lang = (SwitchCompat) settings.findViewById(R.id.switch_change_lang);
        SwitchCompat night_mode = (SwitchCompat) settings.findViewById(R.id.switch_nightmode);

        RelativeLayout instagram = (RelativeLayout) social_holder.findViewById(R.id.instagram_holder);
        RelativeLayout telegram = (RelativeLayout) social_holder.findViewById(R.id.telegram_holder);
        RelativeLayout youtube = (RelativeLayout) social_holder.findViewById(R.id.youtube_holder);
        RelativeLayout website = (RelativeLayout) social_holder.findViewById(R.id.website_holder);

        // Each social row gets the same listener class with its own index from 0 to 3.
        instagram.setOnClickListener(new SocialLinkClickListener(this, this, 0));
        telegram.setOnClickListener(new SocialLinkClickListener(this, this, 1));
        youtube.setOnClickListener(new SocialLinkClickListener(this, this, 2));
        website.setOnClickListener(new SocialLinkClickListener(this, this, 3));

        // The switches are set before their listeners are attached, so these initial values do not
        // fire the listeners.
        auto_connect.setChecked(appConfig.prefs.getBoolean("config_auto_connect", true));
        kill_switch.setChecked(appConfig.prefs.getBoolean("config_kill_switch", false));
        change_lang.setChecked(appConfig.isLanguageFa());
        night_mode.setChecked(appConfig.configPrefs.getBoolean("night_mode", false));

        // SettingsCheckListener mode 0 handles night mode, 1 the language, 2 auto-connect and 3
        // the kill switch.
        night_mode.setOnCheckedChangeListener(new SettingsCheckListener(this, 0));
        change_lang.setOnCheckedChangeListener(new SettingsCheckListener(this, 1));
        auto_connect.setOnCheckedChangeListener(new SettingsCheckListener(this, 2));
        kill_switch.setOnCheckedChangeListener(new SettingsCheckListener(this, 3));
        choose_app.setOnClickListener(new MainClickListener(this, 5));

        SwitchCompat perapp_switch = (SwitchCompat) perapp.findViewById(R.id.perapp_switch);
        AppGrid = (GridView) perapp.findViewById(R.id.gridView);
        AppGrid.setOnTouchListener(new ViewTouchListener(1, this));
        perapp_switch.setChecked(appConfig.isConfigPerApp());

        // With per-app mode off, only the grid is hidden. The app chooser button's visibility is
        // changed only when the mode is on.
        if (!appConfig.isConfigPerApp()) {
            AppGrid.setVisibility(View.GONE);
        } else {
            choose_app.setVisibility(View.VISIBLE);
            AppGrid.setVisibility(View.VISIBLE);
        }

        perapp_switch.setOnCheckedChangeListener(new PerAppSwitchListener(this, choose_app));
        loadAppIcons();

        Button logout = navigationView.findViewById(R.id.logout_btn);
        // MainClickListener's number picks the action: 0 is logout, 1 the drawer button, 2 and 3
        // the service and server rows, 4 the power button, and 5 the app chooser.
        logout.setOnClickListener(new MainClickListener(this, 0));

        ImageView appbar_menu = (ImageView) findViewById(R.id.drawerOpenMenu);
        appbar_menu.setOnClickListener(new MainClickListener(this, 1));

        LinearLayout choose_service_row = (LinearLayout) findViewById(R.id.choose_service_row);
        choose_service_row.setOnClickListener(new MainClickListener(this, 2));
        LinearLayout choose_server_row = (LinearLayout) findViewById(R.id.choose_server_row);
        choose_server_row.setOnClickListener(new MainClickListener(this, 3));

        // These four views must be bound before restoreLastService runs, because it writes the
        // service and server name, icon and flag into them.
        serviceIcon = (ImageView) findViewById(R.id.service_img);
        serverFlag = (ImageView) findViewById(R.id.server_img);
        serviceName = (TextView) findViewById(R.id.service_name);
        serverTitle = (TextView) findViewById(R.id.server_title);

        connectionTime = (TextView) findViewById(R.id.connectionTime);

        powerStatus = findViewById(R.id.powerBtnStatus);
        applyStatusColor("red");

        downloadTraffic = findViewById(R.id.downloadTraffic);
        uploadTraffic = findViewById(R.id.uploadTraffic);

        View navMenu = navigationView.getHeaderView(0);
        TextView profileUserName = (TextView) navMenu.findViewById(R.id.profile_username);
        TextView profileExpireDate = (TextView) navMenu.findViewById(R.id.profile_expire_date);
        TextView profileDaysRemain = (TextView) navMenu.findViewById(R.id.profile_days_remaining);

        profileUserName.setText(appConfig.getUsername());
        profileExpireDate.setText(getString(R.string.expireDate, appConfig.prefs.getString("expire_data_persian", "Unknown")));

        // The false argument asks for display text. onResume passes true and parses the result as
        // a day count.
        String exp_rem = Utils.formatRemainingTime(this, appConfig.prefs.getString("expire_data", "Unknown"), false);
        profileDaysRemain.setText(exp_rem);

        downloadTraffic.setText(OpenVpnService.formatBytes(Long.valueOf(appConfig.configPrefs.getString("TRAFFIC_DOWN", "0"))));
        uploadTraffic.setText(OpenVpnService.formatBytes(Long.valueOf(appConfig.configPrefs.getString("TRAFFIC_UP", "0"))));

        // last services
        restoreLastService();

        startButton = (StartBtnView) findViewById(R.id.powerOnOff);
        spinner = (LoadingSpinnerView) findViewById(R.id.spinner);
        statusBox = (CustomBoxView) findViewById(R.id.customviewHolder);
        glowView = (GlowingEffectView) findViewById(R.id.neonGlow);
        // The power button starts in the disconnected look. A later state callback switches it to
        // connected.
        glowView.setShadow("red");
        startButton.setColors(getResources().getColor(R.color.start_btn_disconnected));
        spinner.spinAnimator.cancel();
        startButton.setOnClickListener(new MainClickListener(this, 4));
        // handleConnected reads this flag. onPause clears it.
        appConfig.setUserInMain(true);
    }

    @Override
    public final void onPause() {
        Log.d("acme_mainACtivity", "onPause: calling");
        if (profileSource != null)
            profileSource.close();

        try {
            if (vpnStateConnection != null) {
                this.unbindService(vpnStateConnection);
                vpnStateService.unregisterListener(this);
                vpnStateConnection = null;
            }
        } catch (Exception ignored) {
        }

        // The auto-connect checker is stopped only when no connection is started, so an active
        // connection keeps its monitor while the screen is away.
        if (!appConfig.isStart()) {
            try {
                if (AppConfig.autoConnectThread != null) {
                    AppConfig.autoConnectThread.interrupt();
                    AppConfig.autoConnectThread = null;
                }
            } catch (Exception e) {
                AppConfig.autoConnectThread = null;
            }
        }

        autoConnectTriggered = false;

        try {
            ActivityRegistry.getInstance().listeners.remove(this);
        } catch (Exception ignored) {
        }

        appConfig.setUserInMain(false);

        try {
            if (mapConnection != null) {
                this.unbindService(mapConnection);
                mapConnection = null;
            }
        } catch (Exception ignored) {
            mapConnection = null;
        }

        try {
            if (openVpnConnection != null) {
                this.unbindService(openVpnConnection);
                openVpnConnection = null;
            }
        } catch (Exception ignored) {
            openVpnConnection = null;
        }

        saveTrafficStats();

        try {
            // unregisterReceiver throws for a receiver that is not registered. That exception is
            // swallowed, and the field is nulled either way, so onResume builds a new one.
            this.unregisterReceiver(this.statsReceiver);
        } catch (Exception ignored) {
        }
        statsReceiver = null;

        try {
            this.unregisterReceiver(this.broadcastReceiver);
        } catch (Exception ignored) {
        }

        broadcastReceiver = null;

        if (uptimeTimer != null) {
            try {
                uptimeTimer.cancel();
            } catch (Exception ignored) {
            }

            uptimeTimer = null;
        }

        try {
            // Drops every pending post, including the TaskRunnable posted by onResume.
            // ensureCurrentService recreates the handler later.
            uiHandler.removeCallbacksAndMessages(null);
            uiHandler = null;
        } catch (Exception ignored) {
            uiHandler = null;
        }

        try {
            if (reconnector != null) {
                reconnector.unbind();
                reconnector = null;
            }
        } catch (Exception ignored) {
            reconnector = null;
        }

        // Deletes perf_img_scale.xml from shared_prefs, charon.log from the files directory and
        // update.apk, if each exists.
        String cache_path = getApplicationInfo().dataDir + "/shared_prefs/";
        String files_path = getApplicationInfo().dataDir + "/files/";
        File perf_img_scale = new File(cache_path, "perf_img_scale.xml");
        File charon_log = new File(files_path, "charon.log");
        if (perf_img_scale.exists()) perf_img_scale.delete();
        if (charon_log.exists()) charon_log.delete();
        File updateFile = new File(getFilesDir().getPath() + "/update.apk");
        if (updateFile.exists()) updateFile.delete();


        try {
            StateListenerRegistry.removeStateListener(this);
            // The traffic listener list is changed under the registry class lock.
            synchronized (StateListenerRegistry.class) {
                StateListenerRegistry.trafficListeners.remove(this);
            }
        } catch (Exception ignored) {
        }

        super.onPause();
    }

    @Override
    public final void onResume() {
        Log.d("acme_mainACtivity", "onResume: calling");
        super.onResume();

        autoConnectTriggered = false;
        appConfig.setUserInMain(true);
        connectionTime.setText("00:00:00");
        powerStatus.setText(getString(R.string.btn_status_value_diss));
        glowView.setShadow("red");
        startButton.setColors(getResources().getColor(R.color.start_btn_disconnected));
        spinner.setColors(getResources().getColor(R.color.start_btn_disconnected));
        spinner.spinAnimator.cancel();
        statusBox.setStatusColor(getResources().getColor(R.color.start_btn_disconnected));
        powerStatus.setTextColor(getResources().getColor(R.color.marshal_status_disconnect));
        applyStatusColor("red");

        seconds = 0;
        minutes = 0;
        hours = 0;

        // Adds this activity to the registry only when it is missing, so repeated resumes do not
        // add duplicates.
        ArrayList registered = ActivityRegistry.getInstance().listeners;
        if (!registered.contains(this))
            registered.add(this);

        // make sure the selected service is still available
        ensureCurrentService();

        // stop the app if time of lastResumeTime more than now time
        if (lastResumeTime != 0L && lastResumeTime > Utils.currentTimeSeconds()) {
            finishAffinity();
            System.exit(0);
        }

        // set last app resume time
        lastResumeTime = Utils.currentTimeSeconds();

        // check user expiry date
        long user_expiry_date = appConfig.getReloadTime();
        // A nonzero reload time that has already passed sends the user back to the splash screen.
        if (user_expiry_date != 0L && Utils.currentTimeSeconds() > user_expiry_date) {
            Intent intent = new Intent(this, SplashScreenActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finishAffinity();
        }

        if (reconnector == null)
            reconnector = new VpnStatusCallback(this, this);

        vpnStateConnection = new VpnServiceConnection(this);

        if (statsReceiver == null)
            statsReceiver = new StatusReceiver(this, 0);

        // On API 33 and later, registration goes through ForegroundStarter.registerReceiver. Older
        // releases use the plain call.
        IntentFilter receiverFilter = new IntentFilter("V2RAY_SERVICE_STATICS_INTENT");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ForegroundStarter.registerReceiver(this, statsReceiver, receiverFilter);
        } else {
            this.registerReceiver(statsReceiver, receiverFilter);
        }

        if (broadcastReceiver == null)
            broadcastReceiver = new StatusReceiver(this, 1);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ForegroundStarter.registerReceiver(this, broadcastReceiver, new IntentFilter("marshvpn_broadcast"));
        } else {
            this.registerReceiver(this.broadcastReceiver, new IntentFilter("marshvpn_broadcast"));
        }

        uiHandler.post(new TaskRunnable(17, this));
        // Registers for state and traffic callbacks. onPause removes both.
        StateListenerRegistry.addStateListener(this);
        StateListenerRegistry.addTrafficListener(this);

        // Binds with BIND_AUTO_CREATE, and only when no connection is held from an earlier resume.
        if (openVpnConnection == null) {
            //check for opened service
            openVpnConnection = new ServiceConnector(this);
            Intent intent = new Intent(this, OpenVPNService.class);
            intent.setAction("de.blinkt.openvpn.START_SERVICE");

            this.bindService(intent, openVpnConnection, Context.BIND_AUTO_CREATE);
        }

        if (mapConnection == null) {
            mapConnection = new ServiceConnector();
            this.bindService(new Intent(this, MapVpnService.class), mapConnection, Context.BIND_AUTO_CREATE);
        }

        // check user expiration date
        try {
            String exp_rem = Utils.formatRemainingTime(this, appConfig.prefs.getString("expire_data", "Unknown"), true);

            // A negative expire_sec stops the VPN and shows the account-finished warning with
            // callback mode 3.
            if (appConfig.prefs.getInt("expire_sec", 0) < 0) {
                stopVpn();
                new Utils().showAlertDialog(this, null, "warning",
                        getString(R.string.alert_head_warning), getString(R.string.userAccountFinished), new MainActivityCallback(this, 3));
            }

            // A day count that is not a number throws here. The catch below then skips the
            // reminder.
            Integer remain_days = Integer.valueOf(exp_rem);

            // remind once a day when 4 days or fewer remain
            Long last_remaining_day = appConfig.configPrefs.getLong("expire_reminder_day", 0L);
            Long last_remaining_diff = Utils.currentTimeSeconds() - last_remaining_day;
            // The reminder shows for any nonzero day count up to 4, negatives included, at most
            // once per 86400 seconds. For example, a last reminder at 100000 and a current time of
            // 190000 differ by 90000, so it shows and the time is stored.
            if (remain_days != 0 && remain_days <= 4) {
                if (last_remaining_diff >= 86400 || last_remaining_day == 0) {
                    appConfig.configPrefs.edit().putLong("expire_reminder_day", Utils.currentTimeSeconds()).apply();
                    new Utils().showAlertDialog(this, null, "warning",
                            getString(R.string.alert_head_warning), getString(R.string.userChargeAccount, remain_days), new MainActivityCallback(this, 4));
                }
            }
        } catch (Exception ignored) {
        }

        // handle messages
        try {
            String global_message = appConfig.prefs.getString("global_message", "");

            if (!global_message.isEmpty()) {
                // The message is JSON with rand_id, message_fa and message_en.
                JSONObject jso = new JSONObject(global_message);

                int rand_id = appConfig.configPrefs.getInt("global_rand_id", 0);
                Long savedTime = appConfig.configPrefs.getLong("glob_message_time", 0L);
                if (savedTime != 0)
                    savedTime = Utils.currentTimeSeconds() - savedTime;

                // A rand_id above the stored one counts as a new message and forces it to show. An
                // unchanged id shows again only after 86400 seconds. For example, a stored id of 3
                // seen 1000 seconds ago stays hidden for id 3 but shows for id 4, which then
                // becomes the stored id.
                if (jso.getInt("rand_id") > rand_id) savedTime = 0L;

                if (savedTime == 0 || savedTime >= 86400) {
                    Long currentTime = Utils.currentTimeSeconds();
                    if (jso.getInt("rand_id") > rand_id)
                        appConfig.configPrefs.edit().putInt("global_rand_id", jso.getInt("rand_id")).apply();

                    appConfig.configPrefs.edit().putLong("glob_message_time", currentTime).apply();
                    // The Persian text is used when present, otherwise the English text. When both
                    // are empty, no dialog appears, but the shown time is still stored.
                    String message = "";
                    if (!jso.getString("message_fa").isEmpty())
                        message = jso.getString("message_fa");
                    else if (!jso.getString("message_en").isEmpty())
                        message = jso.getString("message_en");

                    if (!message.isEmpty())
                        new Utils().showAlertDialog(this, null, "message",
                                getString(R.string.alert_head_warning), message, new MainActivityCallback(this, 1));
                }
            }
        } catch (Exception ignored) {
        }

        // An account marked expired goes back to the splash screen in a cleared task.
        if (appConfig.prefs.getBoolean("account_expired", false)) {
            Intent intent = new Intent(this, SplashScreenActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finishAffinity();
        }

        int remain_seconds = appConfig.prefs.getInt("expire_sec", 0);
        // AccountChecker starts only when between 1 and 864000 seconds (ten days) remain, and it
        // receives that count.
        if (remain_seconds > 0 && remain_seconds <= 86400 * 10) {
            Intent intent = new Intent(this.getBaseContext(), AccountChecker.class);
            intent.putExtra("expire_sec", appConfig.prefs.getInt("expire_sec", 0));
            intent.setAction("START_SERVICE");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ForegroundStarter.startForegroundService(MainActivity.this, intent);
            else startService(intent);
        }

        // The state service is bound last, after the receivers, listeners and other bindings are
        // in place.
        this.bindService(new Intent(this, VpnStateService.class), vpnStateConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Acts only in the CONNECTED state. The connected UI is shown once per autoConnectTriggered
     * cycle and only while the user is on this screen.
     */
    public final void handleConnected() {
        if (vpnStateService.getState().equals(VpnStateService.State.CONNECTED)) {

            if (!autoConnectTriggered && appConfig.isUserInMain()) {
                autoConnectTriggered = true;
                String action = CharonVpnService.DISCONNECT_ACTION;
                computeUptime();
                showConnectedState();
            }

            if (appConfig.getLastRecheckTime() > 0L) appConfig.setLastRecheckTime(0L);

            // If the connection is already marked started, only the reconnect count is cleared.
            // Otherwise it is marked started with status 2 and the reconnecting flag is cleared.
            if (appConfig.isStart()) {
                if (appConfig.getLastReconnectCount() > 0) appConfig.setLastReconnectCount(0);
            } else {
                appConfig.setLastReconnectCount(0);
                appConfig.setLastReconnectCount(0);
                appConfig.setReconnecting(false);
                appConfig.setConnectionStatus(2);
                appConfig.setStarted(true);
            }
        }
    }

    /**
     * Derives hours, minutes and seconds from the stored connect time. For example, a connection
     * made 3725 seconds ago gives 1, 2 and 5.
     */
    public final void computeUptime() {
        long last_connected_time = appConfig.prefs.getLong("time_holder", 0L);

        // When time_holder is zero, the copy under TIME_HOLDER in configPrefs is used and written
        // back through setTimeHolder.
        if (last_connected_time == 0L) {
            last_connected_time = appConfig.configPrefs.getLong("TIME_HOLDER", 0L);
            appConfig.setTimeHolder(last_connected_time);
        }

        if (last_connected_time > 0) {
            int uptime = (int) (Utils.currentTimeSeconds() - last_connected_time);
            hours = uptime / 3600;
            minutes = (uptime % 3600) / 60;
            seconds = uptime % 60;
        } else {
            hours = 0;
            minutes = 0;
            seconds = 0;
        }
    }

    /**
     * Switches the widgets to the connected colours and text and starts the uptime timer.
     */
    public final void showConnectedState() {
        connectionTime.setVisibility(View.VISIBLE);
        powerStatus.setText(getString(R.string.btn_status_value_on));
        powerStatus.setTextColor(getResources().getColor(R.color.marshal_status_connect));
        glowView.setShadow("green");
        startButton.setColors(getResources().getColor(R.color.start_btn_connected));
        spinner.setColors(getResources().getColor(R.color.start_btn_connected));
        spinner.spinAnimator.cancel();
        statusBox.setStatusColor(getResources().getColor(R.color.start_btn_connected));
        applyStatusColor("green");

        // Stamps the connect time only if none is stored, so a resume keeps the running uptime.
        // startConnect clears it, so a new connection restarts the count from zero.
        if (appConfig.prefs.getLong("time_holder", 0L) == 0L) {
            Long currentTime = Utils.currentTimeSeconds();
            appConfig.setTimeHolder(currentTime);
            appConfig.configPrefs.edit().putLong("TIME_HOLDER", currentTime).apply();
        }

        try {
            // Any running timer is cancelled and dropped first, so only one ConnectionTimer ticks.
            if (uptimeTimer != null) {
                uptimeTimer.cancel();
                uptimeTimer = null;
            }
        } catch (Exception ignored) {
        }

        if (uptimeTimer == null) {
            Log.d("acme_mainACtivity", "startTimer: start...");
            uptimeTimer = (new ConnectionTimer(this)).start();
        } else uptimeTimer.start();
    }

    /**
     * Restores the current service's last server, name, icon and flag from configPrefs.
     */
    public final void restoreLastService() {
        Log.d("acme_mainACtivity", "preSetLastServices: calling");
        String currentService = appConfig.getCurrentService();
        String lastAddress = appConfig.configPrefs.getString(currentService + "_LAST_SERVER_ADDRESS", "");

        Log.d("acme_mainACtivity", "preSetLastServices[service]: " + currentService);
        Log.d("acme_mainACtivity", "preSetLastServices[server]: " + lastAddress);

        appConfig.setCurrentServer(lastAddress);

        // Without a saved address, the first server listed under Services for the id is taken. s_2
        // and s_7 read its "Address" and the others its "ProfileUrl". The id "V2ray" is looked up
        // as s_5. Missing data is swallowed and leaves the server empty.
        if (lastAddress.isEmpty()) {
            try {
                String attrGateway = "Address";
                String serverName = currentService;
                if (currentService.equals("V2ray")) serverName = "s_5";
                if (currentService.equals("s_2") || currentService.equals("s_7"))
                    attrGateway = "Address";
                else attrGateway = "ProfileUrl";

                JSONObject firstServer = appConfig.getServerDataCache().getJSONObject("Services").getJSONArray(serverName).getJSONObject(0);
                lastAddress = firstServer.getString(attrGateway);

                appConfig.setCurrentServer(lastAddress);
                appConfig.configPrefs.edit().putString(currentService + "_LAST_SERVER_TITLE", firstServer.getString("ServerName"))
                    .putString(currentService + "_LAST_SERVER_ADDRESS", lastAddress)
                    .putString(currentService + "_LAST_SERVER_FLAG", firstServer.getString("Flag"))
                    .apply();
            } catch (Exception ignored) {
            }
        }

        LinkedHashMap<String, String> list = AppConfig.getInstance(this).getAvailableServices();
        // The display name comes from the available-services map, again reading "V2ray" as s_5.
        String last_service_name = currentService.equals("V2ray") ? list.get("s_5") : list.get(currentService);
        serviceName.setText(last_service_name);

        if (currentService.equals("s_2")) {
            serviceIcon.setImageResource(R.drawable.cisco);
        } else if (currentService.equals("s_1")) {
            serviceIcon.setImageResource(R.drawable.openvpn);
        } else if (currentService.equals("s_5")) {
            serviceIcon.setImageResource(R.drawable.v2ray);
        } else if (currentService.equals("s_6")) {
            serviceIcon.setImageResource(R.drawable.mapproto);
        } else if (currentService.equals("s_7")) {
            serviceIcon.setImageResource(R.drawable.ipsec);
        }

        String last_server_name = appConfig.configPrefs.getString(currentService + "_LAST_SERVER_TITLE", "");
        if (!last_server_name.isEmpty()) {
            serverTitle.setText(last_server_name);
            // The flag bitmap is loaded from assets as flags/<flag>.png.
            serverFlag.setImageBitmap(Utils.loadAssetBitmap(this, "flags/" + appConfig.configPrefs.getString(currentService + "_LAST_SERVER_FLAG", "") + ".png"));
        }
    }

    /**
     * Starts or stops a connection from the power button. It first makes sure the VPN consent and,
     * on API 33 and later, notification permission are in place.
     */
    public final void startConnect() {
        int result;

        boolean app_level = !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED);
        if (app_level && (VpnService.prepare(this) == null)) {
            result = 1;
        } else {
            result = 0;
        }

        if (result == 0) {
            requestVpnPermission();
            return;
        }

        // Clears the stored connect time so showConnectedState stamps a fresh one.
        appConfig.configPrefs.edit().putLong("TIME_HOLDER", 0L).apply();
        appConfig.setTimeHolder(0L);

        powerStatus.setText(getString(R.string.btn_status_value_connectig));
        powerStatus.setTextColor(getResources().getColor(R.color.marshal_text_gold));

        // Only status 1, which means connecting, leads to stopVpn here. Any other value starts a
        // new connection attempt.
        if (appConfig.prefs.getInt("connection_status", 0) == 1) {
            appConfig.setConnectionStatus(0);
            stopVpn();
        } else {
            appConfig.setConnectionStatus(1);
            glowView.setShadow("orange");
            startButton.setColors(getResources().getColor(R.color.start_btn_connecting));
            spinner.setColors(getResources().getColor(R.color.start_btn_connecting));
            spinner.spinAnimator.start();
            statusBox.setStatusColor(getResources().getColor(R.color.start_btn_connecting));
            // Leftover deltas go into the totals before the new session starts reporting.
            saveTrafficStats();

            startAutoConnectChecker();

            String server = appConfig.prefs.getString("current_server", null);
            String connectType = appConfig.getCurrentService();

            // "s_1" and "s_5" pass the server to ConnectionHelper.sendRequest with a
            // MainActivityCallback callback. The other ids connect directly.
            switch (connectType) {
                case "s_2":
                    //cisco
                    connectOpenVpn(server);
                    break;
                case "s_1":
                    //ovpn
                    ConnectionHelper.sendRequest(Boolean.FALSE, server, new MainActivityCallback(this, 2));
                    break;
                case "s_5":
                    //v2ray
                    ConnectionHelper.sendRequest(Boolean.FALSE, server, new MainActivityCallback(this, 0));
                    break;
                case "s_6":
                    //map
                    connectMap(server);
                    break;
                case "s_7":
                    //ipsec
                    connectIpsec(server);
                    break;
            }
        }
    }

    /**
     * Asks for the VPN consent first. The notification permission, with request code 101, is
     * requested only once the VPN is already prepared, or from the launcher's callback after
     * consent.
     */
    public final void requestVpnPermission() {
        Intent intent = VpnService.prepare(this);
        if (intent != null) {
            // launch the VPN permission request through the registered result launcher
            // The launcher must be registered before launching, otherwise IllegalStateException is
            // thrown.
            activityResultLauncher.launch(intent);
            return;
        }

        // VPN already prepared, ask for the notification permission if needed
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.POST_NOTIFICATIONS" }, 101);
            }
        }
    }

    /**
     * Makes sure a current service id is set and still offered, and copies three settings into
     * prefs.
     */
    public final void ensureCurrentService() {
        Log.d("acme_mainACtivity", "reDeclareVars: calling");

        // With no current id, LAST_SERVICE is used, and first_service when that is missing too.
        if (appConfig.getCurrentService() == null) {
            String defaultService = appConfig.configPrefs.getString("first_service", "");
            Log.d("acme_mainACtivity", "appConfig.getCurrentService() == null - [first service] " + defaultService);

            String currentService = appConfig.configPrefs.getString("LAST_SERVICE", defaultService);
            appConfig.setCurrentService(currentService);
            Log.d("acme_mainACtivity", "appConfig.getCurrentService() == null - [current service] " + currentService);
        }

        Log.d("acme_mainACtivity", "appConfig.getCurrentService() != null");

        LinkedHashMap<String, String> list = AppConfig.getInstance(this).getAvailableServices();
        Log.d("acme_mainACtivity", "appConfig.getCurrentService() != null [service list] " + list);

        String currentService = appConfig.getCurrentService();
        Log.d("acme_mainACtivity", "appConfig.getCurrentService() != null [current service] " + currentService);

        boolean serviceExists = false;
        for (Map.Entry<String, String> entry : list.entrySet()) {
            if (entry.getKey().equals(currentService)) {
                serviceExists = true;
                break;
            }
        }

        // If the id is no longer among the available services, first_service takes its place and
        // the title, address and flag saved under the removed id are cleared.
        if (!serviceExists) {
            Log.d("acme_mainACtivity", "appConfig.getCurrentService() != null [current service not found] " + currentService);
            appConfig.setCurrentService(appConfig.configPrefs.getString("first_service", ""));
            appConfig.setCurrentServer("");
            appConfig.configPrefs.edit().putString(currentService + "_LAST_SERVER_TITLE", "")
                .putString(currentService + "_LAST_SERVER_ADDRESS", "")
                .putString(currentService + "_LAST_SERVER_FLAG", "")
                .apply();
        } else {
            Log.d("acme_mainACtivity", "appConfig.getCurrentService() != null [current service found] " + currentService);
        }

        //check for settings configs
        boolean AUTO_CONNECT_STATE = appConfig.configPrefs.getBoolean("auto_connect", true);
        boolean KILL_SWITCH_STATE = appConfig.configPrefs.getBoolean("kill_switch", false);
        boolean PER_APP_STATE = appConfig.configPrefs.getBoolean("per_apps_enabled", false);

        appConfig.prefs.edit().putBoolean("config_auto_connect", AUTO_CONNECT_STATE).apply();
        appConfig.prefs.edit().putBoolean("config_kill_switch", KILL_SWITCH_STATE).apply();
        appConfig.prefs.edit().putBoolean("config_per_app", PER_APP_STATE).apply();

        // Created on the calling thread, which is the main thread in every caller here.
        if (uiHandler == null)
            uiHandler = new Handler();
    }

    /**
     * Registered in a field initializer, so registration happens when the activity is constructed,
     * before it starts, as registerForActivityResult requires.
     */
    public final ActivityResultLauncher<Intent> activityResultLauncher =
        registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                // Decides from a fresh VpnService.prepare check rather than from the result code.
                if (VpnService.prepare(this) == null) {
                    Log.d("acme_mainACtivity", "VPN permission is allowed");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        if (ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(this, new String[] { "android.permission.POST_NOTIFICATIONS" }, 101);
                        }
                    }
                } else {
                    Log.d("acme_mainACtivity", "You need to allow VPN permission");
                }
            });

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Service and server choices are applied only when the screen returned OK.
        if (resultCode == RESULT_OK) {
            // 123456 returns from the service chooser: the title is shown and restoreLastService
            // reloads the rest from the preferences. 123457 returns from the server chooser with
            // its title and flag.
            if (requestCode == 123456) {
                String service = data.getStringExtra("service");
                String title = data.getStringExtra("title");
                Log.d("acme_mainACtivity", "onActivityResult: " + title);
                serviceName.setText(title);
                restoreLastService();
            } else if (requestCode == 123457) {
                serverTitle.setText(data.getStringExtra("server_title"));
                serverFlag.setImageBitmap(Utils.loadAssetBitmap(this, "flags/" + data.getStringExtra("server_img") + ".png"));
            }
        }

        // Request 9999 reloads the app icons whatever the result code.
        if (requestCode == 9999) {
            loadAppIcons();
        }
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Uses a 32-bit window format and dithers the window background, which reduces colour
        // banding.
        getWindow().setFormat(PixelFormat.RGBA_8888);
        getWindow().getDecorView().getBackground().setDither(true);
    }

    @Override
    public final void onDestroy() {
        Log.d("acme_mainACtivity", "onDestroy: calling");
        super.onDestroy();
    }

    @Override
    public final void onRestart() {
        Log.d("acme_mainACtivity", "onRestart: calling");
        super.onRestart();
    }

    @Override
    public final void onStart() {
        Log.d("acme_mainACtivity", "onStart: calling");
        super.onStart();

        // Checks the service id on every start, which also covers returns through onRestart.
        ensureCurrentService();
    }

    @Override
    public final void onStop() {
        Log.d("acme_mainACtivity", "onStop: calling");
        super.onStop();
    }

    @Override
    public final void stateChanged() {
        String status = "ipsec: ";
        Log.d("acme_mainACtivity", "[acme]stateChanged: " + vpnStateService.getErrorState());
        Log.d("acme_mainACtivity", "[acme]stateChanged: " + vpnStateService.getState());
        switch (vpnStateService.getState()) {
            case CONNECTED:
                handleConnected();
                status += "CONNECTED";
                break;
            case DISCONNECTING:
                status += "DISCONNECTED";
                break;
            case CONNECTING:
                status += "CONNECTING";
                break;
            default:
                return;
        }

        Log.d("acme_mainACtivity", status);
    }
}
