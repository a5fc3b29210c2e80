/*
 * Handles the outcome of a login-time device-info request made through ServiceDialogListener, with
 * mode choosing the outcome. Mode 0 posts a UI update and hides the loader. Mode 1 shows a success
 * alert and runs TaskRunnable 14 two seconds later. Mode 2 shows an error toast. Any other mode
 * tries the device-info request again against the next host index. owner.context must be the
 * LoginActivity, since every branch casts it.
 */
package com.fendetor.client;

import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.runnable.TaskRunnable;
import app.util.DispatchHandler;

public final class LoginResultRunnable implements Runnable {
    public final ServiceDialogListener owner;
    public final int mode;

    public LoginResultRunnable(ServiceDialogListener owner, int mode) {
        this.owner = owner;
        this.mode = mode;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                LoginActivity activity1 = (LoginActivity) owner.context;
                boolean isFlag = true;

                // Mode 6 with true is the counterpart of the false posted when the login button
                // started the request.
                activity1.runOnUiThread(new UiThreadTask(activity1, 6, isFlag));

                // Hide loading spinner
                LoginActivity activity2 = (LoginActivity) owner.context;
                activity2.loaderView.setVisibility(View.GONE);

                // Load animation
                Animation translate_anim_out = AnimationUtils.loadAnimation(activity2, R.anim.translate_anim_out);
                translate_anim_out.setAnimationListener(new EmptyAnimationListener());
                return;
            }

            case 1: {
                // Show success dialog
                Utils utils = new Utils();
                LoginActivity activity = (LoginActivity) owner.context;
                LinearLayout alertDialog = activity.findViewById(R.id.alertDialog);

                String title = ((LoginActivity) owner.context).getString(R.string.alert_head_success);
                String message = ((LoginActivity) owner.context).getString(R.string.alert_success_login);
                // DispatchHandler mode 10, targeting this runnable, is passed as the callback of
                // the success alert.
                DispatchHandler dismiss = new DispatchHandler(10, this);

                utils.showAlertDialog(activity, alertDialog, "success", title, message, dismiss);

                Handler handler = new Handler();
                // Posted on the current thread's looper two seconds later, whether or not the
                // alert has been closed.
                handler.postDelayed(new TaskRunnable(14, this), 2000L);
                return;
            }

            case 2: {
                // Show generic error toast
                LoginActivity toastOne = (LoginActivity) owner.context;
                Toast.makeText(toastOne, "Error...", Toast.LENGTH_SHORT).show();
                return;
            }

            default: {
                // Retry with next host or show error
                LoginActivity retryActivity = (LoginActivity) owner.context;
                Toast.makeText(retryActivity, "Error...", Toast.LENGTH_SHORT).show();

                // owner.attempt is the host index just tried, and the next index is used only
                // while it stays below hostList.size(). With the three listed hosts, attempt 0
                // retries with 1, attempt 1 retries with 2, and attempt 2 takes the else branch.
                int nextAttempt = owner.attempt;
                int hostCount = AppConfig.hostList.size();

                if (hostCount > nextAttempt + 1) {
                    LoginActivity activity = (LoginActivity) owner.context;
                    String url = Utils.buildDeviceInfoUrl(activity, nextAttempt + 1);
                    // The URL and the new listener are both built from the same incremented index.
                    network.JsonResponseCallback.requestJson(activity, url, new ServiceDialogListener(activity, nextAttempt + 1));
                } else {
                    LoginActivity activity = (LoginActivity) owner.context;
                    boolean isFail = true;

                    // Once every host has been tried, UI mode 6 runs with true, as on the mode 0
                    // path.
                    activity.runOnUiThread(new UiThreadTask(activity, 6, isFail));
                }
                return;
            }
        }
    }
}
