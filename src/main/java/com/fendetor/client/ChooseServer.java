/*
 * Activity that lists the servers of the currently selected service from the cached server data,
 * with a search box for filtering them. onCreate reads the "Services" object of the cache and
 * picks the array for the current service. It turns each entry into a ServerEntry, hands the list
 * to a ServerListAdapter, and scrolls to the saved "server_pos". The search listener and the
 * adapter callback both receive this activity, so they can reach the servers, adapter and
 * notFoundView fields.
 */
package com.fendetor.client;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.appcompat.app.AppCompatActivity;
import network.ConnectionHelper;
import app.util.DispatchHandler;

public class ChooseServer extends AppCompatActivity {

    public static final int INITIAL_INDEX = 0;
    public ArrayList servers;
    public ServerListAdapter adapter;
    public TextView notFoundView;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_server);
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        RecyclerView.LayoutManager mLayoutManager =
                new LinearLayoutManager(getApplicationContext(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);
        SearchView filterRow = findViewById(R.id.filter_rows);
        notFoundView = findViewById(R.id.notfound);
        int currentIndex = AppConfig.getInstance(ChooseServer.this).configPrefs
                .getInt("server_pos", INITIAL_INDEX);
        filterRow.setOnQueryTextListener(new DispatchHandler(7, this));
        servers = new ArrayList();
        try {
            // The service key "V2ray" is stored under the array name "s_5", and every other
            // service name is used directly as the array key. If the cache lacks "Services" or
            // that array, the JSONException skips the whole list and no adapter is set.
            JSONArray tmpServers = AppConfig.getInstance(this).getServerDataCache().getJSONObject("Services").getJSONArray((AppConfig.getInstance(this).getCurrentService().equals("V2ray")) ? "s_5" : AppConfig.getInstance(this).getCurrentService());
            String urlString = "ProfileUrl";
            // Services "s_2" and "s_7" keep their connection target in "Address" rather than
            // "ProfileUrl". The chosen field is read with getString, so one entry without it
            // aborts the loop and leaves the list unshown.
            if (AppConfig.getInstance(this).getCurrentService().equals("s_2") || AppConfig.getInstance(this).getCurrentService().equals("s_7")) {
                urlString = "Address";
            }
            String currentService = AppConfig.getInstance(this).getCurrentService();
            for (int i = 0; i < tmpServers.length(); i++) {
                JSONObject s = tmpServers.getJSONObject(i);
                String cdn = s.optString("cdn", "");
                String fingerPrint = s.optString("FingerPrint", "random");
                // A literal "null" text for cdn is treated like a missing field, which already
                // defaults to empty.
                if (cdn.equals("null")) {
                    cdn = "";
                }
                servers.add(new ServerEntry(s.getString("ServerName"), s.getString("Flag"), cdn, s.getString(urlString), fingerPrint));
            }
            adapter = new ServerListAdapter(this, servers, new ScreenHolder(this, currentService, 14));
            recyclerView.setAdapter(adapter);
            recyclerView.scrollToPosition(currentIndex);

        } catch (JSONException ignored) {

        }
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
