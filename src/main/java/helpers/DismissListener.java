package helpers;

import android.view.View;

/** The "close" action of the other version's snackbars: the snackbar closes itself, nothing more. */
public final class DismissListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
    }
}
