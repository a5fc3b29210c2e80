/*
 * Handles the login button. It plays a short press animation, reads and trims both input fields
 * into LoginActivity, and requires both values to be non-empty. With both present, it saves them
 * to AppPrefs, posts a UI update, shows the loader, and one second later runs TaskRunnable 13 with
 * this listener. Otherwise focus moves to the first empty field.
 */
package com.fendetor.client;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;

import app.runnable.TaskRunnable;

public final class LoginButtonListener implements View.OnClickListener {

    @Override
    public final void onClick(View view) {
        // The view shrinks to 80% over 100 ms, and because the grow pair is chained after
        // shrinkScaleY, it grows back over a further 100 ms, so the press effect lasts 200 ms.
        ObjectAnimator shrinkScaleX = ObjectAnimator.ofFloat(view, "scaleX", 1f, 0.8f);
        ObjectAnimator shrinkScaleY = ObjectAnimator.ofFloat(view, "scaleY", 1f, 0.8f);
        ObjectAnimator expandScaleX = ObjectAnimator.ofFloat(view, "scaleX", 0.8f, 1f);
        ObjectAnimator expandScaleY = ObjectAnimator.ofFloat(view, "scaleY", 0.8f, 1f);

        shrinkScaleX.setDuration(100);
        shrinkScaleY.setDuration(100);
        expandScaleX.setDuration(100);
        expandScaleY.setDuration(100);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(shrinkScaleX).with(shrinkScaleY);
        animatorSet.play(expandScaleX).with(expandScaleY).after(shrinkScaleY);

        animatorSet.start();

        activity.username = usernameField.getText().toString();
        activity.password = passwordField.getText().toString();

        // Because of the trim, input made only of spaces counts as empty and is refused.
        activity.username = activity.username.trim();
        activity.password = activity.password.trim();

        if (!activity.username.isEmpty()) {
            if (!activity.password.isEmpty()) {

               // Saved under the keys that getUsername and getPassword read, which
               // SplashRetryRunnable checks later.
               AppConfig.getInstance(activity).prefs.edit().putString("username", activity.username).apply();
               AppConfig.getInstance(activity).prefs.edit().putString("password", activity.password).apply();

                // Posts UiThreadTask mode 6 with false. LoginResultRunnable posts the same mode
                // with true when the request ends.
                activity.runOnUiThread(new UiThreadTask(activity, 6, false));
                activity.loaderView.setVisibility(View.VISIBLE);
                // Handler() binds to the looper of the current thread, which inside onClick is the
                // UI thread.
                Handler handler = new Handler();
                handler.postDelayed(new TaskRunnable(13, this), 1000L);
            } else passwordField.requestFocus();
        } else usernameField.requestFocus();
    }

    public final LoginActivity activity;
    public final EditText usernameField;
    public final EditText passwordField;

    public LoginButtonListener(LoginActivity activity, EditText usernameField, EditText passwordField) {
        this.activity = activity;
        this.usernameField = usernameField;
        this.passwordField = passwordField;
    }


}
