package helpers;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.view.View;

import com.fendetor.Activities.MainActivity;

import config.AppSettings;

import org.json.JSONObject;

import utils.PrefsHelper;

/**
 * The other version's main screen, mode 2: the connect button. The chosen service and server are
 * saved (LAST_SERVICE, LAST_COUNTRY, LAST_COUNTRY_FLAG), then the VPN consent is asked with
 * request 16386, whose result connects them (MainActivity.onActivityResult); with the consent
 * already given, that result comes at once.
 */
public final class ActivityClickListener implements View.OnClickListener {
    private final MainActivity activity;

    public ActivityClickListener(MainActivity activity, int mode) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        try {
            JSONObject server = AppSettings.serverList.getJSONArray(activity.selectedService)
                    .getJSONObject(activity.countriesSpinner.getSelectedItemPosition());
            PrefsHelper.putString(activity, "LAST_SERVICE", activity.selectedService);
            PrefsHelper.putString(activity, "LAST_COUNTRY", server.optString("ServerName"));
            PrefsHelper.putString(activity, "LAST_COUNTRY_FLAG", server.optString("Flag"));
        } catch (Exception e) {
            return;
        }
        Intent consent = VpnService.prepare(activity);
        if (consent != null) {
            activity.startActivityForResult(consent, 16386);
        } else {
            activity.onActivityResult(16386, Activity.RESULT_OK, null);
        }
    }
}
