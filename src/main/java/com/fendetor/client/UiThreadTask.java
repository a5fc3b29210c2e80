package com.fendetor.client;

import android.widget.LinearLayout;

import app.util.DispatchHandler;

/**
 * The app's own UI-thread task; kind picks the work, owner and value hold what it works on:
 * 5: owner is the login request's ServiceDialogListener, value the account status that is neither
 *    OK nor FirstUse: the login screen shows the error alert for that status.
 * 6: owner is the LoginActivity, value a Boolean: the login button is enabled (true, when the
 *    answer or the failure came back) or disabled (false, while the request runs).
 * 7: owner is the MainActivityCallback that fetched the V2Ray config, value the config text: it is
 *    cached under cache_last_p2p_config (read again on reconnect) and the V2Ray core is started with
 *    it.
 */
public final class UiThreadTask implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object value;

    public UiThreadTask(Object owner, int kind, Object value) {
        this.kind = kind;
        this.owner = owner;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 5: {
                LoginActivity activity = (LoginActivity) ((ServiceDialogListener) this.owner).context;
                String status = (String) this.value;
                int message;
                if (status.equals("Expired")) {
                    message = R.string.userAccountFinished;
                } else if (status.equals("app_locked")) {
                    message = R.string.app_locked;
                } else if (status.equals("Locked")) {
                    message = R.string.alert_account_locked;
                } else {
                    message = R.string.alert_wrong_login;
                }
                new Utils().showAlertDialog(activity, (LinearLayout) activity.findViewById(R.id.alertDialog), "error",
                        activity.getString(R.string.alert_head_error), activity.getString(message), new DispatchHandler(11, this));
                return;
            }
            case 6: {
                LoginActivity activity = (LoginActivity) this.owner;
                activity.loginButton.setEnabled((Boolean) this.value);
                return;
            }
            case 7: {
                MainActivity activity = ((MainActivityCallback) this.owner).activity;
                String config = (String) this.value;
                AppConfig.getInstance(activity).configPrefs.edit().putString("cache_last_p2p_config", Utils.encodeData(config)).apply();
                activity.connectV2ray(config);
                return;
            }
            default:
                // other kinds (owner a Context, value an openconnect KeepAlive) are run through
                // app.net.KeepAliveRunner, which reads owner and value itself
                return;
        }
    }
}
