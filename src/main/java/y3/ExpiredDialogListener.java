/*
 * Finishes the splash screen whenever the expired-account dialog it is set on is dismissed,
 * whatever closed it.
 */
package y3;

import android.content.DialogInterface;

import com.fendetor.Activities.SplashScreen;

/** The expired-account dialog closed: the splash screen ends. */
public final class ExpiredDialogListener implements DialogInterface.OnDismissListener {
    private final SplashScreen activity;

    public ExpiredDialogListener(SplashScreen activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        activity.finish();
    }
}
