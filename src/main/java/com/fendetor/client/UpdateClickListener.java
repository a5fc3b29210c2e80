/*
 * Button handler for an update dialog. It opens apkPath as a URL, dismisses the dialog, then sends
 * "install" to the callback. The callback must be a DispatchHandler, or the cast throws
 * ClassCastException.
 */
package com.fendetor.client;

import android.content.Context;
import android.content.DialogInterface;

import app.util.DispatchHandler;

public final class UpdateClickListener implements DialogInterface.OnClickListener {
    public final Context context;
    public final ActionCallback callback;
    public final String apkPath;

    public UpdateClickListener(SplashScreenActivity context, String apkPath, ActionCallback callback) {
        super();
        this.context = context;
        this.apkPath = apkPath;
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Utils.openUrl(this.context, this.apkPath);
        dialog.dismiss();
        ((DispatchHandler) this.callback).handleCommand("install");
    }
}
