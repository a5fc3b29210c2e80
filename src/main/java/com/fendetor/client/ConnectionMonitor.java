package com.fendetor.client;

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
    public final Object target;
    public int mode;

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
                    while (!AppConfig.autoConnectThread.isInterrupted()) {
                        if (!((MainActivity) activity).appConfig.isUserInMain() && ((MainActivity) activity).appConfig.isStart()) {
                            Thread.sleep(2000L);
                            // 17: ConnectivityManager.TYPE_VPN
                            NetworkInfo vpnInfo = ((ConnectivityManager) ((MainActivity) activity).getSystemService("connectivity")).getNetworkInfo(17);
                            boolean isVpn = vpnInfo != null && vpnInfo.isConnectedOrConnecting();
                            if (!isVpn && ((MainActivity) activity).appConfig.isStart() && !((MainActivity) activity).appConfig.getCurrentService().equals("V2ray")) {
                                long nowSec = Utils.currentTimeSeconds();
                                long lastRecheckTime = ((MainActivity) activity).appConfig.getLastRecheckTime();
                                long timeSinceLastCheck = nowSec - lastRecheckTime;
                                if (timeSinceLastCheck <= 15L) {
                                    continue;
                                }

                                if (((MainActivity) activity).appConfig.getLastReconnectCount() > 0 && ((MainActivity) activity).appConfig.getLastRecheckTime() > 0L && timeSinceLastCheck >= 30L) {
                                    ((MainActivity) activity).appConfig.setLastReconnectCount(0);
                                }

                                ((MainActivity) activity).appConfig.setLastRecheckTime(nowSec);
                                Log.d("marshal_mainACtivity", "autoConnect[" + Thread.currentThread().getId() + "]: reconnecting start...");
                                boolean hasInternet = false;
                                ConnectivityManager cm = (ConnectivityManager) ((MainActivity) activity).getSystemService("connectivity");
                                if (cm != null) {
                                    Network network = cm.getActiveNetwork();
                                    if (network != null) {
                                        NetworkCapabilities caps = cm.getNetworkCapabilities(network);
                                        // 1: TRANSPORT_WIFI, 0: TRANSPORT_CELLULAR
                                        if (caps != null && (caps.hasTransport(1) || caps.hasTransport(0))) {
                                            hasInternet = true;
                                        }
                                    }
                                }

                                if (hasInternet) {
                                    ((MainActivity) activity).runOnUiThread(new TaskRunnable(15, this));
                                } else {
                                    Log.d("marshal_mainACtivity", "autoConnect[" + Thread.currentThread().getId() + "]: internet isnt available...");
                                }
                                continue;
                            }

                            Log.d("marshal_mainACtivity", "autoConnect[" + Thread.currentThread().getId() + "]: isReconnecting: working");
                        } else {
                            Thread.sleep(500L);
                        }
                    }
                } catch (Exception e) {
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
                            this.target.wait(((ShellSession) this.target).timeout);
                        } catch (InterruptedException ignored) {
                        }
                    }

                    if (!((ShellSession) this.target).closed) {
                        DebugLog.log("Timeout Exception has occurred.");

                        try {
                            ShellManager current = ShellManager.current;
                            if (current != null) {
                                ShellManager.current = null;
                                ArrayList shells = current.shells;
                                synchronized (shells) {
                                    current.stopping = true;
                                    (new ConnectionMonitor(2, current)).start();
                                }
                            }

                            DebugLog.log("Terminating all shells.");
                            ((ShellSession) this.target).terminate("Timeout Exception");
                        } catch (IOException ignored) {
                        }
                    }
                }
            default:
                ShellManager manager = (ShellManager) this.target;

                synchronized (manager.shells) {
                    manager.shells.notifyAll();
                }
        }
    }
}
