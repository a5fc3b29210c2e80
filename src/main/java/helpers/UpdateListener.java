package helpers;

import android.content.DialogInterface;

import com.fendetor.Activities.MainActivity;
import com.fendetor.client.Utils;

/** "Download" on the other version's update dialog: the update link opens; a forced update also closes the screen. */
public final class UpdateListener implements DialogInterface.OnClickListener {
    private final MainActivity activity;
    private final String url;
    private final Boolean forceUpdate;

    public UpdateListener(MainActivity activity, String url, Boolean forceUpdate) {
        this.activity = activity;
        this.url = url;
        this.forceUpdate = forceUpdate;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Utils.openUrl(activity, url);
        if (forceUpdate) {
            activity.finish();
        }
    }
}
