/*
 * Runs one of many unrelated tasks, chosen by kind, on the object held in target; each branch
 * casts target to the type its creator passed. Kinds 12 and 17 repost this same instance, every 10
 * s and every 5 s, so they repeat until their counter runs out or their handler drops them. Kinds
 * 19 and 18 work as a pair. Kind 19 posts a new TaskRunnable(18, this) to the UI thread. Kind 18
 * then reaches the splash activity again through that parent's target. Several kinds do nothing.
 */
package app.runnable;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import app.openconnect.core.KeepAlive;
import app.openconnect.core.OpenVpnService;

import app.notification.NotificationHelper;

import com.google.android.material.textfield.TextInputLayout;
import com.fendetor.client.AccountChecker;
import com.fendetor.client.AppConfig;
import com.fendetor.client.ConnectionMonitor;
import com.fendetor.client.LoginActivity;
import com.fendetor.client.LoginButtonListener;
import com.fendetor.client.LoginResultRunnable;
import com.fendetor.client.MainActivity;
import com.fendetor.client.R;
import com.fendetor.client.ServiceDialogListener;
import com.fendetor.client.SplashContinueRunnable;
import com.fendetor.client.SplashScreenActivity;
import com.fendetor.client.UpdatePromptRunnable;
import com.fendetor.client.Utils;
import com.fendetor.client.VpnKillerService;
import com.fendetor.client.VpnStatusCallback;
import com.fendetor.client.mapproto.MapVpnService;
import com.fendetor.client.updater.UpdateActivity;

import app.util.DispatchHandler;

import java.net.InetAddress;

import network.ConnectionHelper;
import compat.ForegroundStarter;
import v2ray.V2rayStatsHolder;

/**
 * One class serves every kind, so the fields are final and set once; no state is kept between runs
 * beyond what target itself holds.
 */
public final class TaskRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public TaskRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // a library drawable's private visibility refresh, reached by no own code
                break;
            case 1:
                // a library widget's private drawable-state refresh, reached by no own code
                break;
            case 2:
                // Opens the toolbar's overflow menu as if its button had been pressed.
                Toolbar toolbar = (Toolbar) target;
                toolbar.showOverflowMenu();
                break;
            case 3:
                // AutoScrollHelper's private scroll-animation step (androidx.core), reached by
                // no own code
                break;
            case 4:
                // ViewDragHelper's private reset to the idle drag state, reached by no own
                // code
                break;
            case 5:
                // DrawerLayout's private drawer-peek step, reached by no own code
                break;
            case 7:
                // Ends the message loop of the thread this runs on, so that thread's Looper.loop()
                // returns; it must be posted to that thread's own handler.
                Looper.myLooper().quit();
                break;
            case 8:
                // Sends the current state s and id k as a broadcast that only receivers holding
                // ACCESS_NETWORK_STATE get; g() runs after it on every state change.
                Intent broadcastIntent = new Intent("app.openconnect.VPN_STATUS");
                broadcastIntent.putExtra("app.openconnect.connectionState", ((OpenVpnService) target).s);
                broadcastIntent.putExtra("app.openconnect.UUID", ((OpenVpnService) target).k);

                ((OpenVpnService) target).sendBroadcast(broadcastIntent, "android.permission.ACCESS_NETWORK_STATE");
                ((OpenVpnService) target).g();
                // A KeepAlive is made only at state 5 and only while i is still null, so later
                // runs in that state reuse the first one.
                if (((OpenVpnService) target).s == 5 && ((OpenVpnService) target).i == null) {
                    // The lock on the service keeps the null check and the assignment of i
                    // together as one step for code that also locks on it.
                    synchronized (((OpenVpnService) target)) {
                        String ip = "8.8.8.8"; // fallback DNS server
                        try {
                            // try to use the first DNS server provided
                            String givenIp = ((OpenVpnService) target).f.DNS.get(0);
                            // An empty DNS list throws IndexOutOfBoundsException and keeps the
                            // fallback; an entry that fails to resolve is logged by the second
                            // catch and also keeps it.
                            InetAddress triedName = InetAddress.getByName(givenIp);
                            if (triedName != null) {
                                ip = givenIp;
                            }
                        } catch (IndexOutOfBoundsException ex) {
                            // fall through to using 8.8.8.8
                        } catch (Exception ex) {
                            Log.i("acme_openconnect", "server DNS IP is bogus, falling back to " + ip + " for KeepAlive", ex);
                        }
                        int timeInSecs = 1800; // default to 30 mins
                        try {
                            timeInSecs = Integer.parseInt(((OpenVpnService) target).f.CSTPOptions.get("X-CSTP-Idle-Timeout"));
                            // Accepted range is 60 to 7200 seconds; a missing header or one that
                            // fails to parse also gives 1800.
                            if (timeInSecs < 60 || timeInSecs > 7200)
                                timeInSecs = 1800; // fallback
                        } catch (Exception ex) {
                            timeInSecs = 1800;
                        }
                        // Integer arithmetic rounds down: 1800 gives 720, 75 gives 30, and the
                        // range limits give 24 and 2880.
                        final int interval = (timeInSecs * 4 / 10); //set to 40% of the idle-timeout
                        Log.d("acme_openconnect", "calculated KeepAlive interval: " + interval + " seconds");
                        final IntentFilter filter = new IntentFilter("app.openconnect.KEEPALIVE_ALARM");
                        ((OpenVpnService) target).i = new KeepAlive(interval, ip, ((OpenVpnService) target).g);
                        // From API 26 on, registration goes through NotificationHelper; older
                        // versions register the receiver on the service directly.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            NotificationHelper.registerKeepAliveReceiver(((OpenVpnService) target), ((OpenVpnService) target).i, filter);
                        } else {
                            ((OpenVpnService) target).registerReceiver(((OpenVpnService) target).i, filter);
                        }
                        ((OpenVpnService) target).i.b(((OpenVpnService) target));
                    }
                }
                break;
            case 9:
                // Lottie's private result notification to its listeners, reached by no own
                // code
                break;
            case 10:
                // BottomSheetBehavior's private settling tracker, reached by no own code
                break;
            case 11:
                View toggleEndView = ((TextInputLayout) target).findViewById(com.google.android.material.R.id.text_input_end_icon);
                toggleEndView.performClick();
                toggleEndView.jumpDrawablesToCurrentState();
                break;
            case 12:
                AccountChecker accountChecker = (AccountChecker) target;
                // Runs every 10 s and takes 10 from expireSeconds each tick. For example, 25 goes
                // to 15, 5 and -5, and expiry happens on the fourth tick.
                if (accountChecker.expireSeconds > 0) {
                    accountChecker.expireSeconds -= 10;
                    accountChecker.handler.postDelayed(this, 10 * 1000);
                } else {
                    // apply() writes the flag in the background, so this call does not wait for
                    // the disk.
                    AppConfig.getInstance(accountChecker).prefs.edit().putBoolean("account_expired", true).apply();
                    AppConfig.getInstance(accountChecker).setStarted(false);

                    Intent killerIntent = new Intent(accountChecker, VpnKillerService.class);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // From API 26 on, ForegroundStarter starts the killer service as a
                        // foreground service; older versions use a plain startService.
                        ForegroundStarter.startForegroundService(accountChecker, killerIntent);
                    } else {
                        accountChecker.startService(killerIntent);
                    }
                    V2rayStatsHolder.reset(accountChecker);
                    //************ forced for account expired user ***************
                    Intent openVpnIntent = new Intent(accountChecker, MapVpnService.class);
                    openVpnIntent.setAction("STOP_SERVICE");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        ForegroundStarter.startForegroundService(accountChecker, openVpnIntent);
                    } else {
                        accountChecker.startService(openVpnIntent);
                    }
                    // When the user is on the main screen, the process is killed here, and the two
                    // stop calls below never run.
                    if (AppConfig.getInstance(accountChecker).isUserInMain()) {
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                    // Outside the main screen, this service leaves the foreground, drops its
                    // notification and stops, so no further ticks are posted.
                    accountChecker.stopForeground(true);
                    accountChecker.stopSelf();
                }
                break;
            case 13:
                LoginButtonListener loginClickListener = (LoginButtonListener) target;
                LoginActivity _this = loginClickListener.activity;
                // Sends the status request to host 0 and handles the reply in ServiceDialogListener.
                ConnectionHelper.sendRequest(Boolean.TRUE, Utils.buildDeviceInfoUrl(_this, 0), new ServiceDialogListener(_this, 0));
                break;
            case 14:
                LoginResultRunnable loginResultRunnable = (LoginResultRunnable) target;
                /* Redirect to Main: */
                Intent intent = new Intent((LoginActivity) loginResultRunnable.owner.context, MainActivity.class);
                // CLEAR_TOP drops any activities above an existing MainActivity; finishing the
                // login screen keeps Back from returning to it.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                ((LoginActivity) loginResultRunnable.owner.context).startActivity(intent);
                ((LoginActivity) loginResultRunnable.owner.context).overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
                ((LoginActivity) loginResultRunnable.owner.context).finish();
                break;
            case 15:
                try {
                    ((MainActivity) ((ConnectionMonitor) target).target).tryReconnect();
                } catch (Exception ex) {
                    // The failure is logged with the thread id and not rethrown, so one failed
                    // attempt does not end the posting thread.
                    Log.d("acme_mainACtivity", "reconnect[" + Thread.currentThread().getId() + "]: reconnecting Error: " + ex);
                    Thread.currentThread().isInterrupted();
                }
                break;
            case 16:
                // Shows a short toast in the activity held by the status callback.
                Toast.makeText(((VpnStatusCallback) target).activity, "open connect service error !", Toast.LENGTH_SHORT).show();
                break;
            case 17:
                MainActivity actMain = ((MainActivity) target);
                // Shown totals are the stored totals plus the current deltas, for example
                // TRAFFIC_UP "1000" and uploadDelta "24" show as 1024 bytes formatted.
                long uploadConfig = Long.valueOf(actMain.appConfig.configPrefs.getString("TRAFFIC_UP", "0"));
                // A non-numeric stored value or delta throws NumberFormatException out of run, and
                // then the 5 s repost below is not reached.
                Long uptraffic = uploadConfig + Long.parseLong(actMain.uploadDelta);
                long downloadConfig = Long.valueOf(actMain.appConfig.configPrefs.getString("TRAFFIC_DOWN", "0"));
                Long downtraffic = downloadConfig + Long.parseLong(actMain.downloadDelta);
                actMain.downloadTraffic.setText(OpenVpnService.formatBytes(downtraffic));
                actMain.uploadTraffic.setText(OpenVpnService.formatBytes(uptraffic));

                // The same instance reposts itself, so the counters refresh every 5 s while
                // uiHandler runs.
                actMain.uiHandler.postDelayed(this, 5000);
                break;
            case 18:
                Utils utils = new Utils();
                // Parent is the kind-19 runnable, whose target chain leads back to the splash
                // activity that hosts the alert layout.
                TaskRunnable parent = (TaskRunnable) target;
                // Shows the error alert with the app_locked message inside the activity's
                // alertDialog view; the dialog's handler is a DispatchHandler of kind 16 that
                // wraps this runnable.
                utils.showAlertDialog(((SplashContinueRunnable) ((UpdatePromptRunnable) ((DispatchHandler) parent.target).target).owner.target).activity,
                        (LinearLayout) ((SplashContinueRunnable) ((UpdatePromptRunnable) ((DispatchHandler) parent.target).target).owner.target).activity.findViewById(R.id.alertDialog),
                        "error", ((SplashContinueRunnable) ((UpdatePromptRunnable) ((DispatchHandler) parent.target).target).owner.target).activity.getString(R.string.alert_head_error),
                        ((SplashContinueRunnable) ((UpdatePromptRunnable) ((DispatchHandler) parent.target).target).owner.target).activity.getString(R.string.app_locked),
                        new DispatchHandler(16, this));
                break;
            case 19:
                try {
                    // The label chooses the path: OK and FirstUse store the data and open main,
                    // app_locked shows the alert, Expired, Locked and Wrong go to login, and any
                    // other label opens main.
                    if (((UpdatePromptRunnable) ((DispatchHandler) target).target).label.equals("OK") || ((UpdatePromptRunnable) ((DispatchHandler) target).target).label.equals("FirstUse")) {
                        // Only OK carries expiry data; FirstUse skips the expiry fields and stores
                        // only the server list.
                        if (((UpdatePromptRunnable) ((DispatchHandler) target).target).label.equals("OK")) {
                            ((SplashContinueRunnable) ((UpdatePromptRunnable) ((DispatchHandler) target).target).owner.target).activity.appConfig.setExpireData(((UpdatePromptRunnable) ((DispatchHandler) target).target).dataA.getString("ExpiryDate"));
                            ((SplashContinueRunnable) ((UpdatePromptRunnable) ((DispatchHandler) target).target).owner.target).activity.appConfig.setExpireDataPersian(((UpdatePromptRunnable) ((DispatchHandler) target).target).dataA.getString("ExpiryDatePersian"));
                            ((SplashContinueRunnable) ((UpdatePromptRunnable) ((DispatchHandler) target).target).owner.target).activity.appConfig.setExpireSec(((UpdatePromptRunnable) ((DispatchHandler) target).target).dataA.getInt("ExpireSec"));
                        }
                        ((SplashContinueRunnable) ((UpdatePromptRunnable) ((DispatchHandler) target).target).owner.target).activity.appConfig.setServerData(((UpdatePromptRunnable) ((DispatchHandler) target).target).dataB);
                        Utils.saveAvailableServices(((SplashContinueRunnable) ((UpdatePromptRunnable) ((DispatchHandler) target).target).owner.target).activity, ((SplashContinueRunnable) ((UpdatePromptRunnable) ((DispatchHandler) target).target).owner.target).activity.appConfig);
                        // Flag "0" clears the reload time; any other value sets it to now plus
                        // that many seconds, so "3600" gives current seconds plus 3600.
                        if (!((UpdatePromptRunnable) ((DispatchHandler) target).target).flag.equals("0"))
                            ((SplashContinueRunnable) ((UpdatePromptRunnable) ((DispatchHandler) target).target).owner.target).activity.appConfig.setReloadTime(Utils.currentTimeSeconds() + Integer.valueOf(((UpdatePromptRunnable) ((DispatchHandler) target).target).flag));
                        else
                            ((SplashContinueRunnable) ((UpdatePromptRunnable) ((DispatchHandler) target).target).owner.target).activity.appConfig.setReloadTime(0);
                        ((SplashContinueRunnable) ((UpdatePromptRunnable) ((DispatchHandler) target).target).owner.target).activity.openMainActivity();
                    } else if (((UpdatePromptRunnable) ((DispatchHandler) target).target).label.equals("app_locked"))
                        ((SplashContinueRunnable) ((UpdatePromptRunnable) ((DispatchHandler) target).target).owner.target).activity.runOnUiThread(new TaskRunnable(18, this));
                    else if (((UpdatePromptRunnable) ((DispatchHandler) target).target).label.equals("Expired") || ((UpdatePromptRunnable) ((DispatchHandler) target).target).label.equals("Locked") || ((UpdatePromptRunnable) ((DispatchHandler) target).target).label.equals("Wrong")) {
                        // Expired, locked or wrong accounts stop the VPN once the reload time has
                        // passed and are sent back to login.
                        Utils.killVpnIfExpired(((SplashContinueRunnable) ((UpdatePromptRunnable) ((DispatchHandler) target).target).owner.target).activity);
                        // A non-numeric flag throws inside this try; the catch drops it, so no
                        // screen is opened.
                        SplashScreenActivity.openLoginActivity(((SplashContinueRunnable) ((UpdatePromptRunnable) ((DispatchHandler) target).target).owner.target).activity);
                    } else
                        ((SplashContinueRunnable) ((UpdatePromptRunnable) ((DispatchHandler) target).target).owner.target).activity.openMainActivity();
                } catch (Exception ignored) {
                }
                break;
            case 20:
                try {
                    // Exceptions from starting the connection are logged and not rethrown, so they
                    // never reach the thread that runs this.
                    Log.d("AcmeVPN_service", "start Run vpn...");
                    ((MapVpnService) target).runVpnConnection();
                } catch (Exception ex) {
                    Log.d("AcmeVPN_service", "failure: " + ex);
                }
                break;
            case 21:
                DispatchHandler dispatchHandler = (DispatchHandler) target;
                // Restarts the download from updateSource, then hides the error view and shows the
                // progress view.
                UpdateActivity.startUpdate(((UpdateActivity) ((DispatchHandler) dispatchHandler).target), ((UpdateActivity) ((DispatchHandler) dispatchHandler).target).updateSource);
                ((UpdateActivity) ((DispatchHandler) dispatchHandler).target).errorView.setVisibility(View.GONE);
                ((UpdateActivity) ((DispatchHandler) dispatchHandler).target).progressView.setVisibility(View.VISIBLE);
                break;
            case 22:
                // ics-openvpn's private DeviceStateReceiver disconnect step, reached by no own
                // code
                break;
            default:
                // ics-openvpn's private management-thread proxy setup (kind 6), reached by no own
                // code
                break;
        }
    }
}
