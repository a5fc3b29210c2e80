/*
 * A background thread whose work is chosen by mode. In mode 0 it watches a MainActivity: while a
 * connection is started, the user is off the main screen, no VPN network is up and the service
 * isn't V2ray, it posts TaskRunnable mode 15 to the UI thread at most once every 15 seconds. In
 * mode 1 it waits on a ShellSession for the session's timeout and, if the session is still open,
 * stops the current ShellManager and terminates the session. Any other mode wakes every thread
 * waiting on a ShellManager's shells list. Mode 1 starts a mode-2 instance, so the two coordinate
 * through the stopping flag and the lock of that list.
 */
package com.fendetor.client;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.util.Log;

import logging.DebugLog;
import app.runnable.TaskRunnable;
import shell.ShellManager;
import shell.ShellSession;

import java.io.IOException;
import java.util.ArrayList;

public final class ConnectionMonitor extends Thread {
    /**
     * Cast in run according to mode: MainActivity for 0, ShellSession for 1, ShellManager
     * otherwise. A mismatched pairing throws ClassCastException when the thread runs.
     */
    public final Object target;
    public int mode;

    /**
     * A ShellSession alone always gets mode 1, the timeout watcher.
     */
    public ConnectionMonitor(ShellSession target) {
        this(1, target);
    }

    public ConnectionMonitor(int mode, Object target) {
        super();
        this.mode = mode;
        this.target = target;
    }

    @Override
    public void run() {
        switch (this.mode) {
            case 0:
                MainActivity activity = (MainActivity) this.target;

                try {
                    // The loop tests the interrupt flag of the shared AppConfig.autoConnectThread,
                    // not necessarily this thread's. An interrupt during a sleep throws and ends
                    // the loop through the catch below.
                    while (!AppConfig.autoConnectThread.isInterrupted()) {
                        // Only checks while a connection is started and the user is off the main
                        // screen; otherwise it polls every 500 ms.
                        if (!activity.appConfig.isUserInMain() && activity.appConfig.isStart()) {
                            Thread.sleep(2000L);
                            NetworkInfo vpnInfo = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_VPN);
                            boolean isVpn = vpnInfo != null && vpnInfo.isConnectedOrConnecting();
                            if (!isVpn && activity.appConfig.isStart() && !activity.appConfig.getCurrentService().equals("V2ray")) {
                                long nowSec = Utils.currentTimeSeconds();
                                long lastRecheckTime = activity.appConfig.getLastRecheckTime();
                                long timeSinceLastCheck = nowSec - lastRecheckTime;
                                // With lastRecheckTime 100 and now 110 the gap is 10, so the
                                // attempt is skipped; at 116 the gap is 16 and it proceeds. A
                                // lastRecheckTime of 0 makes the gap equal nowSec, so the first
                                // drop is handled at once.
                                if (timeSinceLastCheck <= 15L) {
                                    continue;
                                }

                                // For example, a count of 2 with the last check at 100 and now at
                                // 140 gives a gap of 40, so the count restarts at 0. A gap of 20
                                // retries but keeps the count.
                                if (activity.appConfig.getLastReconnectCount() > 0 && activity.appConfig.getLastRecheckTime() > 0L && timeSinceLastCheck >= 30L) {
                                    activity.appConfig.setLastReconnectCount(0);
                                }

                                // The time is recorded before the internet check, so a drop with
                                // no network also waits another 15 seconds before the next try.
                                activity.appConfig.setLastRecheckTime(nowSec);
                                Log.d("marshal_mainACtivity", "autoConnect[" + Thread.currentThread().getId() + "]: reconnecting start...");
                                boolean hasInternet = false;
                                ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                                if (cm != null) {
                                    Network network = cm.getActiveNetwork();
                                    if (network != null) {
                                        NetworkCapabilities caps = cm.getNetworkCapabilities(network);
                                        // Only Wi-Fi or cellular transport counts; any other
                                        // transport leaves hasInternet false and only logs.
                                        if (caps != null && (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))) {
                                            hasInternet = true;
                                        }
                                    }
                                }

                                if (hasInternet) {
                                    activity.runOnUiThread(new TaskRunnable(15, this));
                                } else {
                                    Log.d("marshal_mainACtivity", "autoConnect[" + Thread.currentThread().getId() + "]: internet isnt available...");
                                }
                                continue;
                            }

                            // Reached when a VPN is up or the service is V2ray; the loop then
                            // repeats after the next 2 second sleep.
                            Log.d("marshal_mainACtivity", "autoConnect[" + Thread.currentThread().getId() + "]: isReconnecting: working");
                        } else {
                            Thread.sleep(500L);
                        }
                    }
                } catch (Exception e) {
                    // Any exception ends the loop, and with it this thread.
                    Log.d("marshal_mainACtivity", "Thread: isVPN?: error" + e.toString());
                }
                break;
            case 1:
                while (true) {
                    if (((ShellSession) this.target).closed) {
                        return;
                    }

                    synchronized (this.target) {
                        try {
                            // A notify on the session and the timeout elapsing both return here,
                            // as can a spurious wakeup. Only the closed flag decides whether this
                            // counts as a timeout. A timeout of 0 waits until notified.
                            this.target.wait(((ShellSession) this.target).timeout);
                        } catch (InterruptedException ignored) {
                        }
                    }

                    if (!((ShellSession) this.target).closed) {
                        DebugLog.log("Timeout Exception has occurred.");

                        try {
                            // ShellManager.current is cleared first so that later timeouts find it
                            // null and don't stop the same manager twice.
                            ShellManager current = ShellManager.current;
                            if (current != null) {
                                ShellManager.current = null;
                                ArrayList shells = current.shells;
                                synchronized (shells) {
                                    // The flag is set under the shells lock. The mode-2 thread
                                    // needs the same lock to call notifyAll, so it wakes waiters
                                    // only after this block has released it.
                                    current.stopping = true;
                                    (new ConnectionMonitor(2, current)).start();
                                }
                            }

                            // An IOException from terminate is ignored; the loop then returns on
                            // its next pass once the session reports closed.
                            DebugLog.log("Terminating all shells.");
                            ((ShellSession) this.target).terminate("Timeout Exception");
                        } catch (IOException ignored) {
                        }
                    }
                }
            default:
                // Mode 2 and any other value: wakes all threads waiting on the manager's shells
                // list, so they can see stopping.
                ShellManager manager = (ShellManager) this.target;

                synchronized (manager.shells) {
                    manager.shells.notifyAll();
                }
        }
    }
}
