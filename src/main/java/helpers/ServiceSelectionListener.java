package helpers;

import android.view.View;
import android.widget.AdapterView;

import adapters.ServiceAdapter;

import com.fendetor.Activities.MainActivity;

import config.AppSettings;

import java.util.ArrayList;

import org.json.JSONArray;

import utils.PrefsHelper;

/**
 * The other version's service spinner: the chosen service becomes selectedService and the server
 * spinner lists its servers (by ServerName, in their order), the last one used chosen again.
 */
public final class ServiceSelectionListener implements AdapterView.OnItemSelectedListener {
    private final MainActivity activity;

    public ServiceSelectionListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        activity.selectedService = (String) parent.getItemAtPosition(position);
        ArrayList<String> names = new ArrayList<>();
        try {
            JSONArray servers = AppSettings.serverList.getJSONArray(activity.selectedService);
            for (int i = 0; i < servers.length(); i++) {
                names.add(servers.getJSONObject(i).optString("ServerName"));
            }
        } catch (Exception e) {
            // a service without servers lists none
        }
        activity.countriesSpinner.setAdapter(new ServiceAdapter(0, names));
        int last = names.indexOf(PrefsHelper.getString(activity, "LAST_COUNTRY", ""));
        if (last >= 0) {
            activity.countriesSpinner.setSelection(last);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
