/*
 * Runs the splash screen's follow-up to a failed or refused start, reaching the activity through
 * owner.target, which must be a SplashContinueRunnable. Mode 0 shows an app-locked error alert.
 * Any other mode shows a toast and moves on to the next host index. After the last host, it falls
 * back to the LAST_DATA snapshot in configPrefs. It opens the main screen when credentials and a
 * readable snapshot both exist, and otherwise shows an error alert whose dismissal closes the app.
 */
package com.fendetor.client;

import android.util.Log;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.util.DispatchHandler;

import org.json.JSONObject;

public final class SplashRetryRunnable implements Runnable {

    public final int mode;
    public final DispatchHandler owner;

    public SplashRetryRunnable(DispatchHandler handler, int mode) {
        this.mode = mode;
        this.owner = handler;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                // The application is locked
                Utils utils = new Utils();
                SplashScreenActivity app = ((SplashContinueRunnable) owner.target).activity;
                LinearLayout container = app.findViewById(R.id.alertDialog);

                SplashContinueRunnable splash = (SplashContinueRunnable) owner.target;
                String title = splash.activity.getString(R.string.alert_head_error);
                SplashScreenActivity activity = splash.activity;
                String message = activity.getString(R.string.app_locked);

                // DispatchHandler mode 15, targeting this runnable, is the callback of the locked
                // alert.
                DispatchHandler dismiss = new DispatchHandler(15, this);
                utils.showAlertDialog(app, container, "error", title, message, dismiss);
                return;
            }

            default: {
                Toast.makeText(((SplashContinueRunnable) owner.target).activity, "Trying...", Toast.LENGTH_SHORT).show();
                int total = AppConfig.hostList.size();
                Object target = owner.target;
                SplashContinueRunnable checker = (SplashContinueRunnable) target;
                // Same bound as the login retry: with three hosts, step 0 moves to 1, step 1 moves
                // to 2, and step 2 goes to the offline fallback below.
                if (total > checker.step + 1) {
                    int index = checker.step + 1;
                    SplashScreenActivity activity = checker.activity;

                    activity.startWithNetworkCheck(index);
                } else {
                    try {
                        AppConfig config = ((SplashContinueRunnable) target).activity.appConfig;
                        SplashScreenActivity splash = ((SplashContinueRunnable) target).activity;
                        JSONObject lastData = null;
                        try {
                            // An empty or undecodable snapshot leaves lastData null, and the
                            // exception is swallowed so the fallback continues.
                            String decoded = Utils.decodeData(
                                    AppConfig.getInstance(splash).configPrefs.getString("LAST_DATA", ""));
                            lastData = new JSONObject(decoded);
                        } catch (Exception e) {
                        }
                        // When lastData is null, setServerData throws on data.toString(). The
                        // outer catch then shows the host-not-responding alert with ExitOnDismiss
                        // mode 1.
                        config.setServerData(lastData);

                        // Both stored credentials must be non-empty. Without them the main screen
                        // is not opened, even if a snapshot exists.
                        if (!((SplashContinueRunnable) target).activity.appConfig.getUsername().isEmpty() &&
                                !((SplashContinueRunnable) target).activity.appConfig.getPassword().isEmpty()) {
                            SplashScreenActivity splash2 = ((SplashContinueRunnable) target).activity;
                            JSONObject savedData = null;
                            try {
                                // Decodes LAST_DATA a second time. A failure here leaves savedData
                                // null and leads to the error alert below.
                                String decoded = Utils.decodeData(
                                        AppConfig.getInstance(splash2).configPrefs.getString("LAST_DATA", ""));
                                savedData = new JSONObject(decoded);
                            } catch (Exception e) {
                            }
                            if (savedData != null) {
                                // Use the saved data and set the expiry time
                                ((SplashContinueRunnable) target).activity.appConfig.setExpireSec(6 * 3600);

                                // Navigate to main screen
                                ((SplashContinueRunnable) target).activity.openMainActivity();
                                return;
                            }
                        }

                        // No host responded: show an error that closes the app
                        Log.d("marshal_SplashScreenActivity", "onFailure: Trying: FH");
                        Utils utils2 = new Utils();
                        SplashScreenActivity app2 = ((SplashContinueRunnable) target).activity;
                        LinearLayout container2 = app2.findViewById(R.id.alertDialog);

                        String title2 = ((SplashContinueRunnable) target).activity.getString(R.string.alert_head_error);
                        String body2 = ((SplashContinueRunnable) target).activity.getString(R.string.alert_host_not_respond);

                        // Mode 0 here and mode 1 in the catch take the same steps: dismissing the
                        // alert exits the app.
                        ExitOnDismiss exit = new ExitOnDismiss(this, 0);
                        utils2.showAlertDialog(((SplashContinueRunnable) target).activity, container2, "error", title2, body2, exit);
                    } catch (Exception e) {
                        Utils utils3 = new Utils();
                        SplashScreenActivity app3 = ((SplashContinueRunnable) target).activity;
                        LinearLayout container3 = app3.findViewById(R.id.alertDialog);

                        String title3 = ((SplashContinueRunnable) target).activity.getString(R.string.alert_head_error);
                        String body3 = ((SplashContinueRunnable) target).activity.getString(R.string.alert_host_not_respond);

                        ExitOnDismiss exit2 = new ExitOnDismiss(this, 1);
                        utils3.showAlertDialog(app3, container3, "error", title3, body3, exit2);
                    }
                }
                return;
            }
        }
    }
}
