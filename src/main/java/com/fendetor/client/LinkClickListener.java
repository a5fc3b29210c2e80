package com.fendetor.client;

import android.content.Context;
import android.view.View;

/**
 * Opens one of the links of the login screen. index 0 is forget-password, 1 is buy-account,
 * 2 instagram, 3 youtube, 4 website and any other value telegram. The links come from the
 * "socials_links" settings saved by the status request.
 */
public final class LinkClickListener implements View.OnClickListener {
    public final LoginActivity activity;
    public final Context context;
    public final int index;

    public LinkClickListener(LoginActivity activity, Context context, int index) {
        this.activity = activity;
        this.context = context;
        this.index = index;
    }

    @Override
    public void onClick(View view) {
        String key;
        switch (this.index) {
            case 0:
                key = "forget_password";
                break;
            case 1:
                key = "buy_account";
                break;
            case 2:
                key = "instagram";
                break;
            case 3:
                key = "youtube";
                break;
            case 4:
                key = "website";
                break;
            default:
                key = "telegram";
                break;
        }
        String url = (String) AppConfig.getInstance(this.activity).getSocialLinks().get(key);
        // Nothing to open when the link was not sent by the server yet.
        if (url == null || url.isEmpty()) {
            return;
        }
        Utils.openUrl(this.context, url);
    }
}
