/*
 * Carries request results back to MainActivity, with mode choosing the reaction. An error in any
 * mode posts MainActivityTask mode 0 with the hostError string to the UI thread. A message in mode
 * 0 goes to UiThreadTask mode 7. In any other mode the message is stored as the last OpenVPN
 * profile and passed to MainActivityTask mode 2, which parses it as a config and starts OpenVPN.
 * navigateToLogin acts only in mode 3.
 */
package com.fendetor.client;

import android.content.Intent;

import org.json.JSONObject;

public final class MainActivityCallback implements ResponseCallback, LoginNavigator {
    public final MainActivity activity;
    public final int mode;

    public MainActivityCallback(MainActivity activity, int mode) {
        super();
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void navigateToLogin() {
        switch (this.mode) {
            case 3:
                MainActivity activity;
                // FLAG_ACTIVITY_CLEAR_TOP removes the activities above an existing LoginActivity
                // in the task. finish then closes this activity, so Back does not return to it.
                Intent intent = new Intent(activity = this.activity, LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
                this.activity.finish();
        }
    }

    @Override
    public void onResult(JSONObject response) {
    }

    @Override
    public void onError(Exception error) {
        switch (this.mode) {
            case 0:
                String message = this.activity.getString(R.string.hostError);
                int NO_FLAGS = MainActivity.NO_FLAGS;
                this.activity.runOnUiThread(new MainActivityTask(this.activity, message, 0));
                break;
            default:
                String errorMessage = this.activity.getString(R.string.hostError);
                int DEFAULT = MainActivity.NO_FLAGS;
                this.activity.runOnUiThread(new MainActivityTask(this.activity, errorMessage, 0));
        }
    }

    @Override
    public void onMessage(String message) {
        switch (this.mode) {
            case 0:
                this.activity.runOnUiThread(new UiThreadTask(this, 7, message));
                break;
            default:
                int NO_FLAGS = MainActivity.NO_FLAGS;
                // The raw config text is saved under last_open_vpn_profile before the UI task
                // parses it. The save is written asynchronously by apply.
                this.activity.appConfig.prefs.edit().putString("last_open_vpn_profile", message).apply();
                this.activity.runOnUiThread(new MainActivityTask(this.activity, message, 2));
        }
    }
}
