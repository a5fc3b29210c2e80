/*
 * Works on MainActivity's shared progressDialog field: mode 0 dismisses it, and every other mode
 * shows it.
 */
package helpers;

import android.app.ProgressDialog;

import com.fendetor.Activities.MainActivity;
import com.fendetor.client.R;

/** The other version's main screen: mode 0 takes the "connecting" dialog away, mode 1 shows it. */
public final class UiRunnable implements Runnable {
    private final MainActivity activity;
    private final int mode;

    public UiRunnable(MainActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void run() {
        if (mode == 0) {
            if (activity.progressDialog != null) {
                activity.progressDialog.dismiss();
            }
        } else if (!activity.isFinishing()) {
            if (activity.progressDialog == null) {
                activity.progressDialog = new ProgressDialog(activity, R.style.VPNProgress);
                activity.progressDialog.setMessage("Connecting...");
                activity.progressDialog.setCancelable(false);
            }
            activity.progressDialog.show();
        }
    }
}
