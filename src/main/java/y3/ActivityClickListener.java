package y3;

import android.app.Activity;
import android.view.View;

import com.fendetor.client.AppConfig;
import com.fendetor.client.Utils;

/** The other version's screens: mode 1 opens the program's buy-account link; other modes close the screen. */
public final class ActivityClickListener implements View.OnClickListener {
    private final Activity activity;
    private final int mode;

    public ActivityClickListener(Activity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void onClick(View v) {
        if (mode == 1) {
            Utils.openUrl(activity, (String) AppConfig.getInstance(activity).getSocialLinks().get("buy_account"));
        } else {
            activity.finish();
        }
    }
}
