/*
 * Screen for choosing which installed apps are included, shown as a vertical list. onCreate sets
 * up the toolbar and list, shows a non-cancelable wait dialog, then queues
 * helpers.BackgroundRunnable with this activity on a background thread. appAdapter stays null
 * until something assigns it, so both menu actions check it first. The adapter keeps an exclusion
 * list, uncheckedPackages: "check all" empties it and "uncheck all" fills it with every other
 * installed package, and each action saves the list and redraws the rows.
 */
package com.fendetor.Activities;

import android.app.ProgressDialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fendetor.client.R;

import java.util.ArrayList;
import java.util.List;

import y3.ActivityClickListener;

import helpers.AppListAdapter;

public class PerAppActivity extends androidx.appcompat.app.AppCompatActivity {

    public static final int DEFAULT_STATE = 0;
    public ProgressDialog progressDialog;
    public RecyclerView appsRecycler;
    public AppListAdapter appAdapter;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_per_app_list);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(new ActivityClickListener(this, 3));

        appsRecycler = findViewById(R.id.recycler_apps);
        // Tells the RecyclerView that adapter content changes never alter its own size, so it can
        // skip relayout of itself.
        appsRecycler.setHasFixedSize(true);
        LinearLayoutManager manager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        appsRecycler.setLayoutManager(manager);

        progressDialog = new ProgressDialog(this, R.style.VPNProgress);
        progressDialog.setMessage("Please Wait ...");
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        // Shown before the work is queued, so the list fills in behind the dialog.
        progressDialog.show();

        // AsyncTask.execute runs the runnable on the shared serial executor, off the main thread.
        AsyncTask.execute(new helpers.BackgroundRunnable(6, this));
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.per_app_menu, menu);
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.nav_checkall:
                if (appAdapter != null) {

                    // An empty exclusion list means every row is checked; saving right after keeps
                    // the stored list in step with what the list shows.
                    appAdapter.uncheckedPackages.clear();
                    appAdapter.saveUncheckedPackages(appAdapter.uncheckedPackages);
                    appAdapter.notifyDataSetChanged();
                }
                break;

            case R.id.nav_uncheckall:
                if (appAdapter != null) {

                    ArrayList<String> allPackages = new ArrayList<>();

                    PackageManager pm = appAdapter.context.getPackageManager();
                    List<PackageInfo> infos = pm.getInstalledPackages(0);

                    for (int i = 0; i < infos.size(); i++) {
                        PackageInfo app = infos.get(i);
                        // Skips packages with no versionName and this app itself, so the app can
                        // never end up in its own exclusion list.
                        if (app.versionName == null || app.packageName.equals(appAdapter.context.getPackageName())) {
                            continue;
                        }
                        allPackages.add(app.packageName);
                    }
                    // Replaces the adapter's list object rather than editing it in place.
                    appAdapter.uncheckedPackages = allPackages;
                    appAdapter.saveUncheckedPackages(appAdapter.uncheckedPackages);
                    appAdapter.notifyDataSetChanged();
                }
                break;
        }
        // Both handled items still return the superclass result rather than true.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        // progressDialog is always assigned in onCreate, so it is non-null here; dismissing only a
        // showing dialog avoids a leaked window.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
