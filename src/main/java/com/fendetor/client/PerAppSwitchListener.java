/*
 * Handles the per-app switch. It stores the choice under two keys in two preference stores, then
 * shows or hides the per-app button and the app grid. If a connection is started, it warns with
 * perAppReload, whose action goes to DispatchHandler mode 12.
 */
package com.fendetor.client;

import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import app.util.DispatchHandler;

public final class PerAppSwitchListener implements CompoundButton.OnCheckedChangeListener {
    public final MainActivity activity;
    public final Button button;

    public PerAppSwitchListener(MainActivity activity, Button button) {
        super();
        this.activity = activity;
        this.button = button;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        this.activity.appConfig.configPrefs.edit().putBoolean("per_apps_enabled", isChecked).apply();
        this.activity.appConfig.prefs.edit().putBoolean("config_per_app", isChecked).apply();
        if (isChecked) {
            // Showing slides the button in and makes it visible at once.
            this.button.setAnimation(AnimationUtils.loadAnimation(this.activity, R.anim.anim_slide_in_right));
            this.button.setVisibility(View.VISIBLE);
            this.activity.AppGrid.setVisibility(View.VISIBLE);
        } else {
            // Hiding fades the button over 300 ms, and AnimationEndListener mode 11 handles the
            // end. The grid, by contrast, is hidden immediately below.
            this.button.animate()
                    .alpha(0.0F)
                    .setDuration(300L)
                    .setListener(new AnimationEndListener(11, this));
            this.activity.AppGrid.setVisibility(View.GONE);
        }

        if (this.activity.appConfig.isStart()) {
            (new Utils()).showAlertDialog(
                this.activity,
                (LinearLayout) this.activity.findViewById(R.id.alertDialog),
                "warning",
                this.activity.getString(R.string.alert_head_warning),
                this.activity.getString(R.string.perAppReload),
                    new DispatchHandler(12, this)
            );
        }
    }
}
