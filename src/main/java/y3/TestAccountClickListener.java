/*
 * Opens the URL stored under "GiftBackend" in AppSettings.config. If reading or opening it throws,
 * the tap falls back to the login button's own click.
 */
package y3;

import android.view.View;
import android.widget.Button;

import com.fendetor.Activities.LoginActivity;
import com.fendetor.client.Utils;

import g3.AppSettings;

/** The other version's free-trial button (shown only with a "GiftBackend" setting): opens that backend. */
public final class TestAccountClickListener implements View.OnClickListener {
    private final LoginActivity activity;
    private final Button loginButton;

    public TestAccountClickListener(LoginActivity activity, Button loginButton) {
        this.activity = activity;
        this.loginButton = loginButton;
    }

    @Override
    public void onClick(View v) {
        try {
            Utils.openUrl(activity, AppSettings.config.getString("GiftBackend"));
        } catch (Exception e) {
            // performClick runs the login button's listener just as a user tap would.
            loginButton.performClick();
        }
    }
}
