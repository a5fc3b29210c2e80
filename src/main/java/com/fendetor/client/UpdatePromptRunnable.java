/*
 * Hides the splash progress bar and shows the update dialog with the title, message and force flag
 * from updateInfo, linking to AppConfig.updateLink. DispatchHandler mode 17, with this runnable as
 * its target, is the dialog's callback.
 */
package com.fendetor.client;

import android.view.View;

import org.json.JSONObject;

import app.util.DispatchHandler;

public final class UpdatePromptRunnable implements Runnable {

    public final DispatchHandler owner;
    public final JSONObject updateInfo;
    public final String label;
    public final JSONObject dataA;
    public final JSONObject dataB;
    public final String flag;

    public UpdatePromptRunnable(DispatchHandler handler, JSONObject updateInfo, String label, JSONObject dataA, JSONObject dataB, String flag) {
        this.owner = handler;
        this.updateInfo = updateInfo;
        this.label = label;
        this.dataA = dataA;
        this.dataB = dataB;
        this.flag = flag;
    }

    @Override
    public final void run() {
        DispatchHandler handler = this.owner;
        JSONObject updateInfo = this.updateInfo;

        try {
            SplashContinueRunnable splash = (SplashContinueRunnable) handler.target;
            SplashScreenActivity activity = splash.activity;
            activity.progressBar.setVisibility(View.GONE);

            Utils.showUpdateDialog(splash.activity, AppConfig.updateLink,
                    updateInfo.getString("v2_update_title"),
                    updateInfo.getString("v2_update_message"),
                    updateInfo.getString("v2_force_update").equals("yes"),
                    new DispatchHandler(17, this));
        } catch (Exception e) {
            // A missing v2_ key throws JSONException after the progress bar is already hidden, and
            // the catch returns without showing a dialog.
            return;
        }
    }
}
