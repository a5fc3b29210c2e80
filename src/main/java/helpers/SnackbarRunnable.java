package helpers;

import com.fendetor.Activities.MainActivity;
import com.google.android.material.snackbar.Snackbar;

/**
 * The other version's work on the screen's thread (mode 6: a connection that could not be made on
 * MainActivity): the indefinite "cannot connect" snackbar its connect paths show.
 */
public final class SnackbarRunnable implements Runnable {
    private final int mode;
    private final Object target;

    public SnackbarRunnable(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public void run() {
        if (mode == 6) {
            MainActivity activity = (MainActivity) target;
            Snackbar.make(activity.disconnectCard, "عدم امکان ایجاد اتصال", Snackbar.LENGTH_INDEFINITE).setAction("بستن", new DismissListener()).show();
        }
    }
}
