/*
 * Opens one social or account link, chosen by mode, when a view is clicked. Modes 0 to 4 map to
 * forget_password, buy_account, instagram, youtube and website, and any other value maps to
 * telegram. Each click reads the socials_links map again from AppConfig, so a stored change takes
 * effect on the next click. A missing key passes null to Utils.openUrl.
 */
package com.fendetor.client;

import android.content.Context;
import android.view.View;

public final class LoginClickListener implements View.OnClickListener {
    public final LoginActivity activity;
    /**
     * The context used to open the link. activity is used only to reach AppConfig.
     */
    public final Context context;
    public final int mode;

    public LoginClickListener(LoginActivity activity, Context context, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.context = context;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0:
                Utils.openUrl(context, (String) AppConfig.getInstance(activity).getSocialLinks().get("forget_password"));
                break;
            case 1:
                Utils.openUrl(context, (String) AppConfig.getInstance(activity).getSocialLinks().get("buy_account"));
                break;
            case 2:
                Utils.openUrl(context, (String) AppConfig.getInstance(activity).getSocialLinks().get("instagram"));
                break;
            case 3:
                Utils.openUrl(context, (String) AppConfig.getInstance(activity).getSocialLinks().get("youtube"));
                break;
            case 4:
                Utils.openUrl(context, (String) AppConfig.getInstance(activity).getSocialLinks().get("website"));
                break;
            default:
                Utils.openUrl(context, (String) AppConfig.getInstance(activity).getSocialLinks().get("telegram"));
                break;

        }
    }
}
