/*
 * Lets the user choose which installed non-system apps are kept out of the VPN. onCreate lists
 * those apps, putting the ones already in AppConfig's disallowed list first and the rest, minus
 * this app itself, after them. It gives the adapter that list and the current selection, and wires
 * the search field and save button to helper classes built with this activity. Going back stores
 * the adapter's selection in AppConfig and as the "per_apps" preference, which MapVpnService reads
 * when per-app mode is on.
 */
package com.fendetor.client.perApp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import com.fendetor.client.ScreenHolder;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import apps.AppInfo;
import apps.AppListAdapter;
import apps.SearchListener;

import base.ClickDispatcher;
import androidx.appcompat.app.AppCompatActivity;

import com.fendetor.client.AppConfig;
import com.fendetor.client.R;

import network.ConnectionHelper;

import java.util.ArrayList;

import org.json.JSONArray;

public class PerAppActivity extends AppCompatActivity {
    public static final int DEFAULT_VALUE=0;
    public AppListAdapter adapter;
    public ArrayList<AppInfo> apps;
    public final JSONArray jsonApps=new JSONArray();
    public String targetPackage;
    public TextView notFoundView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_per_app);

        LinearLayout saveData=(LinearLayout) findViewById(R.id.perpAppSaveData);

        notFoundView=(TextView) findViewById(R.id.notfound);

        saveData.setOnClickListener(new ClickDispatcher(4,this));
        SearchView searchView=(SearchView) findViewById(R.id.filter_rows);
        searchView.setOnQueryTextListener(new SearchListener(this));

        RecyclerView list=(RecyclerView) findViewById(R.id.perAppView);
        list.setLayoutManager(new LinearLayoutManager(this));
        ArrayList<AppInfo> filteredApps=new ArrayList<>();
        ScreenHolder contextHolder=new ScreenHolder(this);
        ArrayList<AppInfo> installedApps=new ArrayList<>();
        PackageManager packageManager=((Context) contextHolder.context).getPackageManager();
        for(PackageInfo info : packageManager.getInstalledPackages(0)){
            ApplicationInfo applicationInfo=info.applicationInfo;
            // only apps that are not system apps
            if((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM)==0){
                AppInfo app=new AppInfo();
                app.packageName=info.packageName;
                app.name=packageManager.getApplicationLabel(applicationInfo).toString();
                app.icon=packageManager.getApplicationIcon(info.applicationInfo);
                installedApps.add(app);
            }
        }
        apps=installedApps;
        // This app's own package is left out of the unselected part of the list, so it is never
        // offered as a new choice.
        targetPackage=getPackageName();
        ArrayList<String> selectedItems =AppConfig.getInstance(this).getDisallowedApps();
        // First pass: apps already disallowed, kept in installed-package order, so they appear at
        // the top.
        for(int i=0;i<apps.size();i++){
            if(selectedItems.contains(apps.get(i).packageName)){
                filteredApps.add(apps.get(i));
            }
        }
        // Second pass: every remaining app except this one; no app is added twice because selected
        // ones are skipped here.
        for(int i=0;i<apps.size();i++){
            if(targetPackage.equals(apps.get(i).packageName)){
                continue;
            }
            if(selectedItems.contains(apps.get(i).packageName)){
                continue;
            }
            filteredApps.add(apps.get(i));
        }
        adapter=new AppListAdapter(this,filteredApps,selectedItems,new SearchListener(this));
        list.setAdapter(adapter);

    }

    public void saveSelectedApps(){
        AppConfig.getInstance(this).setDisallowedApps(adapter.selected);
        // The same selection is also written as its list text, for example "[pkg.one, pkg.two]".
        AppConfig.getInstance(this).configPrefs.edit().putString("per_apps", adapter.selected.toString()).apply();
    }
    @Override
    protected void attachBaseContext(Context context) {

        if (context != null) {
            // The locale is applied before super so resources load in the chosen language, Persian
            // when isLanguageFa is set.
            context = ConnectionHelper.applyLocale(context,AppConfig.getInstance(context).isLanguageFa());
        }

        super.attachBaseContext(context);
    }
    @Override
    public void onBackPressed() {
        // The result is set before super finishes the activity, or it would not reach the caller.
        setResult(Activity.RESULT_OK,new Intent());
        super.onBackPressed();

        // The selection is saved after super has already started finishing, from the adapter's
        // current state.
        saveSelectedApps();

        finish();

        // Sets a slide-out animation for this exit.
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
    }
}
