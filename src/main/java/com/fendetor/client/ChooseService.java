/*
 * Activity that lists the available services, showing for each how many servers the cached data
 * holds and which distinct flags they use. onCreate walks the ordered map from
 * getAvailableServices and looks up the matching array under "Services". From the key, display
 * value and an attribute map holding "count" and "flags", it builds a ServiceEntry. The entries go
 * to a ServiceAdapter together with the night-mode setting and a dispatch handler bound to this
 * activity.
 */
package com.fendetor.client;

import android.content.Context;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.appcompat.app.AppCompatActivity;
import network.ConnectionHelper;
import app.util.DispatchHandler;

public class ChooseService extends AppCompatActivity {
    public static final int INITIAL_INDEX = 0;
    public JSONObject servicesConfig;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_service);
        servicesConfig = AppConfig.getInstance(ChooseService.this).getServerDataCache();
        RecyclerView recyclerView = findViewById(R.id.serviceRecycleView);
        RecyclerView.LayoutManager mLayoutManager =
                new LinearLayoutManager(getApplicationContext(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);

        // A LinkedHashMap keeps insertion order, so the services appear in the order
        // getAvailableServices put them in.
        LinkedHashMap<String, String> services = AppConfig.getInstance(this).getAvailableServices();
        ArrayList data = new ArrayList();
        for (Map.Entry<String, String> entry : services.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            ArrayList flags = new ArrayList();
            HashMap attrs = new HashMap();
            try {
                JSONObject tmpServers = servicesConfig.getJSONObject("Services");
                // A service absent from the cache still gets an entry, with count 0 and an empty
                // flag list.
                if (tmpServers.has(key)) {
                    JSONArray tmpServerByType = tmpServers.getJSONArray(key);
                    attrs.put("count", tmpServerByType.length());
                    for (int i = 0; i < tmpServerByType.length(); i++) {
                        JSONObject service = tmpServerByType.getJSONObject(i);
                        // Flags are deduplicated in first-seen order. For example, entries flagged
                        // "de", "nl", "de" give count 3 and flags ["de", "nl"].
                        if (!flags.contains(service.getString("Flag"))) {
                            flags.add(service.getString("Flag"));
                        }
                    }
                } else {
                    attrs.put("count", 0);
                }
            } catch (JSONException ignored) {
            }
            // This line is also reached after a JSONException, so the entry is still added with
            // the flags collected so far. "count" is absent if "Services" itself could not be
            // read.
            attrs.put("flags", flags);
            data.add(new ServiceEntry(key, value, attrs));
        }
        ServiceAdapter adapter = new ServiceAdapter(this, AppConfig.getInstance(this).configPrefs.getBoolean("night_mode", false), data, new DispatchHandler(8, this));
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void attachBaseContext(Context newBase) {
        if (newBase != null) {
            newBase = ConnectionHelper.applyLocale(newBase, AppConfig.getInstance(newBase).isLanguageFa());
        }
        super.attachBaseContext(newBase);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
    }
}
