package y3;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.fendetor.Activities.LoginActivity;
import com.fendetor.client.AppConfig;
import com.fendetor.client.SplashScreenActivity;
import com.fendetor.client.Utils;

/**
 * The other version's login screen, mode 0: the login button. An empty field takes the focus back;
 * otherwise the pair is saved where the program keeps its account ("USERNAME"/"PASSWORD", and
 * "_USERNAME"/"_PASSWORD" for this screen's prefill) and the program's splash screen checks it
 * and opens the main screen or the login screen. Mode 1: forget-password opens the program's link.
 */
public final class ButtonClickListener implements View.OnClickListener {
    private final LoginActivity activity;
    private final int mode;

    public ButtonClickListener(LoginActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void onClick(View v) {
        if (mode == 1) {
            Utils.openUrl(activity, (String) AppConfig.getInstance(activity).getSocialLinks().get("forget_password"));
            return;
        }
        String username = String.valueOf(activity.usernameInput.getText()).trim();
        String password = String.valueOf(activity.passwordInput.getText()).trim();
        if (TextUtils.isEmpty(username)) {
            activity.usernameInput.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(password)) {
            activity.passwordInput.requestFocus();
            return;
        }
        activity.cachedUsername = username;
        activity.cachedPassword = password;
        activity.loginInProgress = true;
        AppConfig.getInstance(activity).configPrefs.edit().putString("USERNAME", username).putString("PASSWORD", password)
                .putString("_USERNAME", username).putString("_PASSWORD", password).commit();
        activity.startActivity(new Intent(activity, SplashScreenActivity.class));
        activity.finish();
    }
}
