/*
 * Runs on the UI thread one step chosen by mode. Mode 0 stops the VPN and shows an error alert
 * with the given text. Mode 1 treats the text as an OpenVPN state and, on CONNECTED, updates the
 * connected view and resets the reconnect fields that ConnectionMonitor mode 0 reads. Any other
 * mode parses the text as an OpenVPN config into activity.profile, fills in credentials and
 * per-app exclusions, registers the profile with ProfileManager and launches OpenVPN.
 */
package com.fendetor.client;

import android.os.Build;
import android.util.Log;
import android.widget.LinearLayout;

import de.blinkt.openvpn.core.VPNLaunchHelper;
import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ProfileManager;
import app.util.DispatchHandler;

import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.OpenVPNService;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.UUID;

public final class MainActivityTask implements Runnable {
    public final MainActivity activity;
    public final String text;
    public final int mode;

    public MainActivityTask(MainActivity activity, String text, int mode) {
        super();
        this.mode = mode;
        this.activity = activity;
        this.text = text;
    }

    @Override
    public void run() {
        String state;

        switch (this.mode) {
            case 0:
                int NO_FLAGS = MainActivity.NO_FLAGS;
                this.activity.stopVpn();
                // The alert's action is handled by DispatchHandler mode 13, which receives this
                // task.
                new Utils().showAlertDialog(this.activity, (LinearLayout) this.activity.findViewById(R.id.alertDialog), "error", this.activity.getString(R.string.alert_head_error), this.text, new DispatchHandler(13, this));
                break;
            case 1:
                state = this.text;
                Log.d("marshal_mainACtivity", "openvpn - state: " + state);
                if (state.equals("CONNECTED")) {
                    // autoConnectTriggered makes the uptime and connected view run once, and only
                    // when the user is on the main screen.
                    if (!this.activity.autoConnectTriggered && this.activity.appConfig.isUserInMain()) {
                        this.activity.autoConnectTriggered = true;
                        boolean isVpn = OpenVPNService.isRunning;
                        this.activity.computeUptime();
                        this.activity.showConnectedState();
                    }

                    // Zeroing lastRecheckTime makes ConnectionMonitor's next gap equal the current
                    // seconds, which is far over 15, so a later drop is retried on the first
                    // check.
                    if (this.activity.appConfig.getLastRecheckTime() > 0L) {
                        this.activity.appConfig.setLastRecheckTime(0L);
                    }

                    // On the first CONNECTED after a start, the connection is marked started with
                    // status 2. When it is already started, as after a reconnect, only the
                    // reconnect count is cleared.
                    if (!this.activity.appConfig.isStart()) {
                        this.activity.appConfig.setLastReconnectCount(0);
                        this.activity.appConfig.setLastRecheckTime(0L);
                        this.activity.appConfig.setReconnecting(false);
                        this.activity.appConfig.setStarted(true);
                        this.activity.appConfig.setConnectionStatus(2);
                    } else {
                        if (this.activity.appConfig.getLastReconnectCount() > 0) {
                            this.activity.appConfig.setLastReconnectCount(0);
                        }
                    }
                }
                break;
            default:
                ConfigParser parser = new ConfigParser();
                // Fallback profile named after the device model.
                this.activity.profile = new VpnProfile(Build.MODEL);

                // Parse the received config; on failure the empty profile is kept
                try {
                    state = this.text;
                    parser.parseConfig(new StringReader(state));
                    this.activity.profile = parser.convertProfile();
                    this.activity.profile.imported = true;
                } catch (Exception ignored) {
                }

                // Applied to whichever profile is left, parsed or fallback.
                this.activity.profile.model = Build.MODEL;
                this.activity.profile.username = this.activity.appConfig.getUsername();
                this.activity.profile.password = this.activity.appConfig.getPassword();
                // A fixed UUID means the put below always replaces the same map entry instead of
                // adding one per connect.
                this.activity.profile.uuid = UUID.fromString("ed504e0a-9380-4303-a326-e3031e8d6f62");
                // Each disallowed package name is added as is, with no duplicate check.
                if (this.activity.appConfig.isConfigPerApp()) {
                    ArrayList<String> temp = this.activity.appConfig.getDisallowedApps();

                    for (int i = 0; i < temp.size(); ++i) {
                        VpnProfile item = this.activity.profile;
                        Object appName = temp.get(i);

                        item.disallowedApps.add(((String) appName).toString());
                    }
                }

                try {
                    this.activity.ikeManager = ProfileManager.getInstance(this.activity);
                    VpnProfile entry = this.activity.profile;
                    // The manager's profile map is written while holding the manager's lock.
                    synchronized (this.activity.ikeManager) {
                        this.activity.ikeManager.profiles.put(entry.uuid.toString(), entry);
                    }

                    this.activity.ikeManager.load(this.activity);
                    ProfileManager.save(this.activity, this.activity.profile);
                    // The profile that gets launched is looked up by name, the device model, after
                    // save.
                    this.activity.profile = this.activity.ikeManager.getProfile(Build.MODEL);
                    // Any exception in registering or launching is swallowed; nothing starts and
                    // no error is shown.
                    VPNLaunchHelper.startOpenVpn(this.activity.profile, this.activity.getBaseContext(), "", true);
                } catch (Exception ignored) {
                }
        }

    }
}
