package androidx.appcompat.widget;

import android.widget.LinearLayout;

import com.fendetor.client.AppConfig;
import com.fendetor.client.LoginActivity;
import com.fendetor.client.MainActivity;
import com.fendetor.client.MainActivityCallback;
import com.fendetor.client.R;
import com.fendetor.client.ServiceDialogListener;
import com.fendetor.client.Utils;

import app.util.DispatchHandler;

/**
 * The app's own UI-thread task (not an AppCompat class); kind picks the work, f and g hold what
 * it works on:
 * 5: f is the login request's ServiceDialogListener, g the account status that is neither OK nor
 *    FirstUse: the login screen shows the error alert for that status.
 * 6: f is the LoginActivity, g a Boolean: the login button is enabled (true, when the answer or the
 *    failure came back) or disabled (false, while the request runs).
 * 7: f is the MainActivityCallback that fetched the V2Ray config, g the config text: it is cached
 *    under cache_last_p2p_config (read again on reconnect) and the V2Ray core is started with it.
 */
public final class j_2 implements Runnable {
    public final int kind;
    public final Object f;
    public final Object g;

    public j_2(Object f, int kind, Object g) {
        this.kind = kind;
        this.f = f;
        this.g = g;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 5: {
                LoginActivity activity = (LoginActivity) ((ServiceDialogListener) this.f).context;
                String status = (String) this.g;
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
                LoginActivity activity = (LoginActivity) this.f;
                activity.loginButton.setEnabled((Boolean) this.g);
                return;
            }
            case 7: {
                MainActivity activity = ((MainActivityCallback) this.f).activity;
                String config = (String) this.g;
                AppConfig.getInstance(activity).configPrefs.edit().putString("cache_last_p2p_config", Utils.encodeData(config)).apply();
                activity.connectV2ray(config);
                return;
            }
            default:
                // other kinds (f a Context, g an openconnect KeepAlive) are run through
                // app.net.KeepAliveRunner, which reads f and g itself
                return;
        }
    }
}
