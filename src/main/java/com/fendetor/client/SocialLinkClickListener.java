/*
 * Opens one of the app's social links: index 0 instagram, 1 telegram, 2 youtube, and any other
 * index website. The link is taken from appConfig.getSocialLinks() and passed to Utils.openUrl
 * with the stored context, not the clicked view.
 */
package com.fendetor.client;

import android.content.Context;
import android.view.View;

public final class SocialLinkClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final Context context;
    public final int index;

    public SocialLinkClickListener(MainActivity activity, Context context, int index) {
        super();
        this.index = index;
        this.activity = activity;
        this.context = context;
    }

    @Override
    public void onClick(View view) {
        switch (this.index) {
            case 0:
                Utils.openUrl(this.context, (String) this.activity.appConfig.getSocialLinks().get("instagram"));
                break;
            case 1:
                Utils.openUrl(this.context, (String) this.activity.appConfig.getSocialLinks().get("telegram"));
                break;
            case 2:
                Utils.openUrl(this.context, (String) this.activity.appConfig.getSocialLinks().get("youtube"));
                break;
            default:
                Utils.openUrl(this.context, (String) this.activity.appConfig.getSocialLinks().get("website"));
        }
    }
}
