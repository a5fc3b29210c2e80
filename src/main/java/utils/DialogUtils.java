/*
 * Shows alert dialogs in the VPNProgressDialog style, and never for an activity that is already
 * finishing. showMessage posts its work to the UI thread, so it can be called from any thread.
 * showActionDialog and showDialog build the dialog on the calling thread, so they need to run on
 * the UI thread.
 */
package utils;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.fendetor.client.R;

/** The other version's dialogs: a message with OK, and a message with a title and one action. */
public final class DialogUtils {
    public static void showMessage(Activity activity, String message) {
        activity.runOnUiThread(() -> {
            // Checked inside the posted block, because the activity may begin finishing between
            // the post and the run.
            if (!activity.isFinishing()) {
                // A null listener makes OK just dismiss the dialog.
                new AlertDialog.Builder(activity, R.style.VPNProgressDialog).setMessage(message).setPositiveButton("OK", null).show();
            }
        });
    }

    public static void showActionDialog(Activity activity, String message, String title, String action,
                                        DialogInterface.OnClickListener listener, boolean cancelable) {
        if (!activity.isFinishing()) {
            new AlertDialog.Builder(activity, R.style.VPNProgressDialog).setTitle(title).setMessage(message)
                    .setPositiveButton(action, listener).setCancelable(cancelable).show();
        }
    }

    /** The connected screen's name for showActionDialog. */
    public static void showDialog(Activity activity, String message, String title, String action,
                                  DialogInterface.OnClickListener listener, boolean cancelable) {
        showActionDialog(activity, message, title, action, listener, cancelable);
    }
}
