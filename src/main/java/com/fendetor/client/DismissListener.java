/*
 * Forwards a dialog's dismissal to a LoginNavigator, so navigateToLogin runs however the dialog
 * was closed.
 */
package com.fendetor.client;

import android.content.DialogInterface;

public final class DismissListener implements DialogInterface.OnDismissListener {
    public final LoginNavigator callback;

    public DismissListener(LoginNavigator callback) {
        this.callback = callback;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        callback.navigateToLogin();
    }
}
