package app.runnable;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.c2_2;
import androidx.appcompat.widget.n_2;
import androidx.drawerlayout.widget.DrawerLayout;

import app.openconnect.core.KeepAlive;
import app.openconnect.core.OpenVpnService;

import app.notification.NotificationHelper;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.textfield.TextInputLayout;
import com.fendetor.client.AccountChecker;
import com.fendetor.client.AppConfig;
import com.fendetor.client.ConnectionMonitor;
import com.fendetor.client.LoginActivity;
import com.fendetor.client.LoginCallback;
import com.fendetor.client.LoginClickListener;
import com.fendetor.client.LoginResultRunnable;
import com.fendetor.client.MainActivity;
import com.fendetor.client.R;
import com.fendetor.client.ServiceDialogListener;
import com.fendetor.client.SplashContinueRunnable;
import com.fendetor.client.SplashScreenActivity;
import com.fendetor.client.UpdatePromptRunnable;
import com.fendetor.client.Utils;
import com.fendetor.client.VpnKillerService;
import com.fendetor.client.mapproto.MapVpnService;
import com.fendetor.client.updater.UpdateActivity;

import app.util.DispatchHandler;

import app.runnable.c_2;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import p0.g_2;
import network.ConnectionHelper;
import compat.ForegroundStarter;
import v2ray.V2rayStatsHolder;

import s1.a0_2;
import s1.w_2;
import s1.y_2;

import t0.e_2;

import v0.f_2;

import x3.v_2;

/**
 * Runs one of many unrelated tasks, chosen by kind, on the object in target. Each kind casts
 * target to its own type, so a target of the wrong type throws ClassCastException. Kind 6 and any
 * unknown kind fall through to the default branch.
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
                c_2 drawable = (c_2) target;
                drawable.a(true);
                drawable.invalidateSelf();
                break;
            case 1:
                c2_2 waveView = (c2_2) target;
                waveView.p = null;
                waveView.drawableStateChanged();
                break;
            case 2:
                Toolbar toolbar = (Toolbar) target;
                ActionMenuView actionMenuView = toolbar.e_3;
                if (actionMenuView != null) {
                    n_2 actionMenu = actionMenuView.x;
                    if (actionMenu != null) {
                        actionMenu.n();
                    }
                    break;
                }
                break;
            case 3:
                g_2 autoScroller = (g_2) target;
                if (autoScroller.s) {
                    if (autoScroller.q) {
                        autoScroller.q = false;
                        p0.a_2 scroller = autoScroller.e;
                        scroller.e = AnimationUtils.currentAnimationTimeMillis();
                        scroller.g = -1;
                        scroller.f = scroller.e;
                        scroller.h = 0.5f;
                    }
                    p0.a_2 scroller = autoScroller.e;
                    // Auto-scrolling stops when a positive end time g plus i milliseconds has
                    // passed, or when f() returns false.
                    boolean computeScrollOffset = ((scroller.g > 0) && (AnimationUtils.currentAnimationTimeMillis() > scroller.g + ((long) scroller.i))) || !autoScroller.f();
                    if (computeScrollOffset) {
                        autoScroller.s = false;
                    } else {
                        long eventTime;
                        // When r is set, it is cleared and one ACTION_CANCEL event (action 3) goes
                        // to the view before scrolling starts.
                        if (autoScroller.r) {
                            autoScroller.r = false;
                            eventTime = SystemClock.uptimeMillis();
                            MotionEvent motionEvent = MotionEvent.obtain(eventTime, eventTime, 3, 0.0f, 0.0f, 0);
                            autoScroller.g.onTouchEvent(motionEvent);
                            motionEvent.recycle();
                        }
                        if (scroller.f == 0) {
                            throw new RuntimeException("Cannot compute scroll delta before calling start()");
                        }
                        eventTime = AnimationUtils.currentAnimationTimeMillis();
                        float clamp = scroller.a(eventTime);
                        long elapsed = eventTime - scroller.f;
                        scroller.f = eventTime;
                        // The factor 4c - 4c² is 0 at c = 0 and c = 1 and peaks at 1 when c = 0.5.
                        // For example, 16 ms elapsed with c = 0.5 and d = 2 scrolls by 32.
                        int scrollDelta = (int) (elapsed * (clamp * 4.0f + -4.0f * clamp * clamp) * scroller.d);
                        autoScroller.u.scrollListBy(scrollDelta);
                        View view = autoScroller.g;
                        // The task reposts itself every animation frame until s is cleared.
                        view.postOnAnimation(this);
                    }
                }
                break;
            case 4:
                ((e_2) target).p(0);
                break;
            case 5:
                f_2 dropdownMenu = (f_2) target;
                int offset = dropdownMenu.b.o;
                // Gravity 3 is left and 5 is right. Each drawer is moved so that only offset
                // pixels of it show.
                boolean leftGravity = dropdownMenu.a == 3;
                DrawerLayout drawerLayout = dropdownMenu.d;
                View view;
                int targetLeft;
                if (leftGravity) {
                    view = drawerLayout.d(3);
                    // For example, a 300 px drawer with offset 20 gets left = -280. On the right
                    // side, a 1080 px layout gives 1060.
                    targetLeft = (view != null ? -view.getWidth() : 0) + offset;
                } else {
                    view = drawerLayout.d(5);
                    targetLeft = drawerLayout.getWidth() - offset;
                }
                // The drawer is moved only if it is still outside the peek position and g()
                // returns 0 for it.
                if (view != null && (leftGravity && view.getLeft() < targetLeft || !leftGravity && view.getLeft() > targetLeft)
                        && drawerLayout.g(view) == 0) {
                    v0.d_2 layoutParams = (v0.d_2) view.getLayoutParams();
                    dropdownMenu.b.s(view, targetLeft, view.getTop());
                    layoutParams.c = true;
                    drawerLayout.invalidate();
                    // Any drawer on the opposite side is closed so that two drawers never peek at
                    // once.
                    int otherGravity = dropdownMenu.a == 3 ? 5 : 3;
                    view = drawerLayout.d(otherGravity);
                    if (view != null) {
                        drawerLayout.b(view, true);
                    }
                    // The flag v makes the cancel event go to all children only once, so touches
                    // already in progress are dropped.
                    if (!drawerLayout.v) {
                        long uptimeMillis = SystemClock.uptimeMillis();
                        MotionEvent obtain = MotionEvent.obtain(uptimeMillis, uptimeMillis, 3, 0.0f, 0.0f, 0);
                        int childCount = drawerLayout.getChildCount();
                        for (int index = 0; index < childCount; index++) {
                            drawerLayout.getChildAt(index).dispatchTouchEvent(obtain);
                        }
                        obtain.recycle();
                        drawerLayout.v = true;
                    }
                }
                return;
            case 7:
                // This must run on a thread that has a Looper. Otherwise myLooper() returns null
                // and this line throws.
                Looper.myLooper().quit();
                break;
            case 8:
                Intent broadcastIntent = new Intent("app.openconnect.VPN_STATUS");
                broadcastIntent.putExtra("app.openconnect.connectionState", ((OpenVpnService) target).s);
                broadcastIntent.putExtra("app.openconnect.UUID", ((OpenVpnService) target).k);

                ((OpenVpnService) target).sendBroadcast(broadcastIntent, "android.permission.ACCESS_NETWORK_STATE");
                ((OpenVpnService) target).g();
                // A KeepAlive is created only in state 5 and only when none exists yet. The lock
                // stops a second one from being created.
                if (((OpenVpnService) target).s == 5 && ((OpenVpnService) target).i == null) {
                    synchronized (((OpenVpnService) target)) {
                        String ip = "8.8.8.8"; // fallback DNS server
                        try {
                            // try to use the first DNS server provided
                            String givenIp = ((OpenVpnService) target).f.DNS.get(0);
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
                            // A missing or non-numeric idle timeout throws and falls back to 1800.
                            // Values outside 60 to 7200 also reset to 1800.
                            timeInSecs = Integer.parseInt(((OpenVpnService) target).f.CSTPOptions.get("X-CSTP-Idle-Timeout"));
                            if (timeInSecs < 60 || timeInSecs > 7200)
                                timeInSecs = 1800; // fallback
                        } catch (Exception ex) {
                            timeInSecs = 1800;
                        }
                        // For example, 1800 s gives 720 s and 7200 s gives 2880 s. Integer
                        // division truncates.
                        final int interval = (timeInSecs * 4 / 10); //set to 40% of the idle-timeout
                        Log.d("acme_openconnect", "calculated KeepAlive interval: " + interval + " seconds");
                        final IntentFilter filter = new IntentFilter("app.openconnect.KEEPALIVE_ALARM");
                        ((OpenVpnService) target).i = new KeepAlive(interval, ip, ((OpenVpnService) target).g);
                        // From Android O on, the receiver is registered through the helper rather
                        // than directly.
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
                Object triedComposition = null;
                Throwable triedError = null;
                if (((a0_2) target).d != null) {
                    y_2 result = ((a0_2) target).d;
                    Object lottieComposition = result.a;
                    if (lottieComposition != null) {
                        triedComposition = lottieComposition;
                        synchronized (((a0_2) target)) {
                            // The listener lists are copied so callbacks can add or remove
                            // listeners while they are being iterated.
                            Iterator it = new ArrayList(((a0_2) target).a).iterator();
                            while (it.hasNext()) {
                                ((w_2) it.next()).a(triedComposition);
                            }
                        }
                    } else {
                        triedError = result.b;
                        synchronized (((a0_2) target)) {
                            ArrayList<w_2> filter = new ArrayList<>((((a0_2) target).b));
                            if (filter.isEmpty()) {
                                // The shared set records that this warning was already logged, so
                                // an error with no failure listeners is logged once per process.
                                HashSet keys = e2.a_2.a;
                                if (keys.contains("Lottie encountered an error but no failure listener was added:")) {
                                    break;
                                }
                                Log.w("LOTTIE", "Lottie encountered an error but no failure listener was added:", triedError);
                                keys.add("Lottie encountered an error but no failure listener was added:");
                                break;
                            } else {
                                Iterator it = filter.iterator();
                                while (it.hasNext()) {
                                    ((w_2) it.next()).a(triedError);
                                }
                            }
                        }
                    }
                }
                break;
            case 10:
                k2.d_2 tracker = (k2.d_2) target;
                tracker.c = false;
                e_2 helper = ((BottomSheetBehavior) tracker.e).Q;
                // While helper.g() is true, tracker.a is called with the same state. Otherwise a
                // sheet stuck in state 2 (settling) is set to tracker.b.
                if (helper != null && helper.g()) {
                    tracker.a(tracker.b);
                } else {
                    BottomSheetBehavior bottomSheetBehavior = (BottomSheetBehavior) tracker.e;
                    if (bottomSheetBehavior.P == 2) {
                        bottomSheetBehavior.I(tracker.b);
                    }
                }
                break;
            case 11:
                View toggleEndView = ((TextInputLayout) target).g.k;
                toggleEndView.performClick();
                // This skips the toggle icon's state-change animation after the programmatic
                // click.
                toggleEndView.jumpDrawablesToCurrentState();
                break;
            case 12:
                AccountChecker accountChecker = (AccountChecker) target;
                // Runs every 10 s and takes 10 from remainingTime each tick. For example, 25 goes
                // to 15, 5 and -5, and expiry happens on the fourth tick.
                if (accountChecker.remainingTime > 0) {
                    accountChecker.remainingTime -= 10;
                    accountChecker.handler.postDelayed(this, 10 * 1000);
                } else {
                    AppConfig.getInstance(accountChecker).prefs.edit().putBoolean("account_expired", true).apply();
                    AppConfig.getInstance(accountChecker).setStarted(false);

                    Intent killerIntent = new Intent(accountChecker, VpnKillerService.class);
                    // From Android O on, services are started through ForegroundStarter, not
                    // startService.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        ForegroundStarter.start(accountChecker, killerIntent);
                    } else {
                        accountChecker.startService(killerIntent);
                    }
                    V2rayStatsHolder.reset(accountChecker);
                    //************ forced for account expired user ***************
                    Intent openVpnIntent = new Intent(accountChecker, MapVpnService.class);
                    openVpnIntent.setAction("STOP_SERVICE");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        ForegroundStarter.start(accountChecker, openVpnIntent);
                    } else {
                        accountChecker.startService(openVpnIntent);
                    }
                    // When the user is in the main screen, the process is killed here, so the stop
                    // calls below are never reached.
                    if (AppConfig.getInstance(accountChecker).isUserInMain()) {
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                    accountChecker.stopForeground(true);
                    accountChecker.stopSelf();
                }
                break;
            case 13:
                LoginClickListener loginClickListener = (LoginClickListener) target;
                LoginActivity _this = loginClickListener.activity;
                // Sends request type 0 and handles the reply in LoginCallback.
                ConnectionHelper.sendRequest(_this, Utils.getRequestData(_this, 0), new LoginCallback(_this, 0));
                break;
            case 14:
                LoginResultRunnable loginResultRunnable = (LoginResultRunnable) target;
                /* Redirect to Main: */
                Intent intent = new Intent((LoginActivity) loginResultRunnable.owner.activity, MainActivity.class);
                // CLEAR_TOP and finish() remove the login screen, so Back does not return to it.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                ((LoginActivity) loginResultRunnable.owner.activity).startActivity(intent);
                ((LoginActivity) loginResultRunnable.owner.activity).overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
                ((LoginActivity) loginResultRunnable.owner.activity).finish();
                break;
            case 15:
                try {
                    ((MainActivity) ((ConnectionMonitor) target).target).tryReconnect();
                } catch (Exception ex) {
                    Log.d("acme_mainACtivity", "reconnect[" + Thread.currentThread().getId() + "]: reconnecting Error: " + ex);
                    Thread.currentThread().isInterrupted();
                }
                break;
            case 16:
                Toast.makeText(((ServiceDialogListener) target).context, "open connect service error !", Toast.LENGTH_SHORT).show();
                break;
            case 17:
                MainActivity actMain = ((MainActivity) target);
                // Totals are stored as strings. A non-numeric value throws NumberFormatException,
                // and then this repeating update stops.
                long uploadConfig = Long.valueOf(actMain.appConfig.configPrefs.getString("TRAFFIC_UP", "0"));
                Long uptraffic = uploadConfig + actMain.uploadDelta;
                long downloadConfig = Long.valueOf(actMain.appConfig.configPrefs.getString("TRAFFIC_DOWN", "0"));
                Long downtraffic = downloadConfig + actMain.downloadDelta;
                actMain.downloadTraffic.setText(OpenVpnService.b(downtraffic));
                actMain.uploadTraffic.setText(OpenVpnService.b(uptraffic));

                // Refreshes every 5 s until the task is removed from uiHandler.
                actMain.uiHandler.postDelayed(this, 5000);
                break;
            case 18:
                Utils utils = new Utils();
                // target is the kind 19 task that posted this one, so its target is the
                // DispatchHandler holding the update result.
                TaskRunnable parent = (TaskRunnable) target;
                utils.showAlert(((SplashContinueRunnable) ((UpdatePromptRunnable) ((DispatchHandler) parent.target).target).owner.target).activity,
                        (LinearLayout) ((SplashContinueRunnable) ((UpdatePromptRunnable) ((DispatchHandler) parent.target).target).owner.target).activity.findViewById(R.id.alertDialog),
                        "error", ((SplashContinueRunnable) ((UpdatePromptRunnable) ((DispatchHandler) parent.target).target).owner.target).activity.getString(R.string.alert_head_error),
                        ((SplashContinueRunnable) ((UpdatePromptRunnable) ((DispatchHandler) parent.target).target).owner.target).activity.getString(R.string.app_locked),
                        new DispatchHandler(16, this));
                break;
            case 19:
                try {
                    // "OK" stores expiry data and server data, while "FirstUse" stores only server
                    // data. Both then continue to the main screen.
                    if (((UpdatePromptRunnable) ((DispatchHandler) target).target).label.equals("OK") || ((UpdatePromptRunnable) ((DispatchHandler) target).target).label.equals("FirstUse")) {
                        if (((UpdatePromptRunnable) ((DispatchHandler) target).target).label.equals("OK")) {
                            ((SplashContinueRunnable) ((UpdatePromptRunnable) ((DispatchHandler) target).target).owner.target).activity.appConfig.setExpireData(((UpdatePromptRunnable) ((DispatchHandler) target).target).dataA.getString("ExpiryDate"));
                            ((SplashContinueRunnable) ((UpdatePromptRunnable) ((DispatchHandler) target).target).owner.target).activity.appConfig.setExpireDataPersian(((UpdatePromptRunnable) ((DispatchHandler) target).target).dataA.getString("ExpiryDatePersian"));
                            ((SplashContinueRunnable) ((UpdatePromptRunnable) ((DispatchHandler) target).target).owner.target).activity.appConfig.setExpireSec(((UpdatePromptRunnable) ((DispatchHandler) target).target).dataA.getInt("ExpireSec"));
                        }
                        ((SplashContinueRunnable) ((UpdatePromptRunnable) ((DispatchHandler) target).target).owner.target).activity.appConfig.setServerData(((UpdatePromptRunnable) ((DispatchHandler) target).target).dataB);
                        Utils.saveConfig(((SplashContinueRunnable) ((UpdatePromptRunnable) ((DispatchHandler) target).target).owner.target).activity, ((SplashContinueRunnable) ((UpdatePromptRunnable) ((DispatchHandler) target).target).owner.target).activity.appConfig);
                        // A nonzero flag sets the reload time to now plus flag seconds, for
                        // example now + 3600 for "3600". "0" stores 0.
                        if (!((UpdatePromptRunnable) ((DispatchHandler) target).target).flag.equals("0"))
                            ((SplashContinueRunnable) ((UpdatePromptRunnable) ((DispatchHandler) target).target).owner.target).activity.appConfig.setReloadTime(Utils.currentTimeSeconds() + Integer.valueOf(((UpdatePromptRunnable) ((DispatchHandler) target).target).flag));
                        else
                            ((SplashContinueRunnable) ((UpdatePromptRunnable) ((DispatchHandler) target).target).owner.target).activity.appConfig.setReloadTime(0);
                        ((SplashContinueRunnable) ((UpdatePromptRunnable) ((DispatchHandler) target).target).owner.target).activity.openMainActivity();
                    } else if (((UpdatePromptRunnable) ((DispatchHandler) target).target).label.equals("app_locked"))
                        ((SplashContinueRunnable) ((UpdatePromptRunnable) ((DispatchHandler) target).target).owner.target).activity.runOnUiThread(new TaskRunnable(18, this));
                    else if (((UpdatePromptRunnable) ((DispatchHandler) target).target).label.equals("Expired") || ((UpdatePromptRunnable) ((DispatchHandler) target).target).label.equals("Locked") || ((UpdatePromptRunnable) ((DispatchHandler) target).target).label.equals("Wrong")) {
                        // Expired, locked or wrong accounts lose their stored data and are sent
                        // back to login.
                        Utils.clearUserData(((SplashContinueRunnable) ((UpdatePromptRunnable) ((DispatchHandler) target).target).owner.target).activity);
                        SplashScreenActivity.openLoginActivity(((SplashContinueRunnable) ((UpdatePromptRunnable) ((DispatchHandler) target).target).owner.target).activity);
                    } else
                        ((SplashContinueRunnable) ((UpdatePromptRunnable) ((DispatchHandler) target).target).owner.target).activity.openMainActivity();
                } catch (Exception ignored) {
                }
                break;
            case 20:
                try {
                    Log.d("AcmeVPN_service", "start Run vpn...");
                    // Failures are only logged, and no status is changed here.
                    MapVpnService.runVpnConnection(((MapVpnService) target));
                } catch (Exception ex) {
                    Log.d("AcmeVPN_service", "failure: " + ex);
                }
                break;
            case 21:
                DispatchHandler dispatchHandler = (DispatchHandler) target;
                // The update starts first, then the error view is swapped for the progress view.
                UpdateActivity.startUpdate(((UpdateActivity) ((DispatchHandler) dispatchHandler).target), ((UpdateActivity) ((DispatchHandler) dispatchHandler).target).updateSource);
                ((UpdateActivity) ((DispatchHandler) dispatchHandler).target).errorView.setVisibility(View.GONE);
                ((UpdateActivity) ((DispatchHandler) dispatchHandler).target).progressView.setVisibility(View.VISIBLE);
                break;
            case 22:
                x3.f_2 vpnReceiver = (x3.f_2) target;
                // Acts only on a pending disconnect. It marks the state disconnected and applies
                // the same change to h if h was also pending.
                if (vpnReceiver.g == x3.e_2.PENDINGDISCONNECT) {
                    vpnReceiver.g = x3.e_2.DISCONNECTED;
                    if (vpnReceiver.h == x3.e_2.PENDINGDISCONNECT) vpnReceiver.h = vpnReceiver.g;
                    v_2 s = ((v_2) vpnReceiver.f);
                    x3.n_2 vpnStatus = vpnReceiver.a();
                    s.c(vpnStatus);
                }
                break;
            default:
                v_2 c = ((v_2) target);
                String portS = Integer.toString(9050);
                // Uses local port 9050 on loopback.
                c.k(3, "127.0.0.1", portS, false);
                // x3.x_2.d is created on first use and then reused.
                if (x3.x_2.d == null) {
                    x3.x_2.d = new x3.x_2();
                }
                x3.x_2.d.b(c.s);
                break;
        }
    }
}
