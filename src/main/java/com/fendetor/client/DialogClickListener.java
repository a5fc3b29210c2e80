/*
 * Dialog button listener whose action is chosen by mode, with target cast to the type that mode
 * needs. Mode 0 opens the renew_url stored in configPrefs, mode 1 dismisses the dialog and sends
 * the command cancell to a DispatchHandler, and any other mode finishes the LaunchVPN activity.
 */
package com.fendetor.client;

import android.content.DialogInterface;

import app.util.DispatchHandler;

import de.blinkt.openvpn.LaunchVPN;

public final class DialogClickListener implements DialogInterface.OnClickListener {

    public final int mode;
    /**
     * Must be a Context for mode 0, a DispatchHandler for mode 1, and a LaunchVPN for any other
     * mode. A target of the wrong type throws ClassCastException on click.
     */
    public final Object target;

    public DialogClickListener(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0:
                // Open renewal URL
                android.content.Context context = (android.content.Context) target;
                AppConfig config = AppConfig.getInstance(context);
                // Falls back to an empty string when no renewal link is stored.
                String renewUrl = config.configPrefs.getString("renew_url", "");
                Utils.openUrl(context, renewUrl);
                dialog.dismiss();
                break;

            case 1:
                // Dismiss dialog and report the cancellation
                dialog.dismiss();
                ActionCallback handler = (ActionCallback) target;
                ((DispatchHandler) handler).handleCommand("cancell");
                break;

            default:
                // Close the VPN launcher
                LaunchVPN launcher = (LaunchVPN) target;
                launcher.finish();
                break;

        }
    }
}
