/*
 * Shows one check box per package in apps and keeps the unchecked packages in step with
 * AppConfig's disallowed apps. The list is read once in the constructor; each toggle edits that
 * same list and writes it back whole through saveUncheckedPackages, so the stored list always
 * matches the boxes shown.
 */
package helpers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.fendetor.client.AppConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * The other version's per-app list: one check box per installed app, checked unless the app is
 * left out of the VPN. The unchecked packages are the program's disallowed apps (AppConfig), which
 * the VPN builders leave out.
 */
public final class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.Holder> {
    public final Context context;
    public final List<PackageInfo> apps;
    public ArrayList<String> uncheckedPackages;

    public AppListAdapter(Context context, List<PackageInfo> apps) {
        this.context = context;
        this.apps = apps;
        this.uncheckedPackages = AppConfig.getInstance(context).getDisallowedApps();
    }

    public void saveUncheckedPackages(ArrayList<String> packages) {
        AppConfig.getInstance(context).setDisallowedApps(packages);
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        CheckBox box = new CheckBox(parent.getContext());
        box.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new Holder(box);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        String packageName = apps.get(position).packageName;
        // The listener is cleared before setChecked so that a recycled box's old listener does not
        // fire for the previous package and rewrite the stored list.
        holder.box.setOnCheckedChangeListener(null);
        // A package without applicationInfo shows its package name in place of a label.
        holder.box.setText(apps.get(position).applicationInfo == null ? packageName
                : String.valueOf(context.getPackageManager().getApplicationLabel(apps.get(position).applicationInfo)));
        holder.box.setChecked(!uncheckedPackages.contains(packageName));
        holder.box.setOnCheckedChangeListener((view, checked) -> {
            // Removing first, then adding only when unchecked, keeps each package in the list at
            // most once.
            uncheckedPackages.remove(packageName);
            if (!checked) {
                uncheckedPackages.add(packageName);
            }
            saveUncheckedPackages(uncheckedPackages);
        });
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    public static final class Holder extends RecyclerView.ViewHolder {
        final CheckBox box;

        Holder(CheckBox box) {
            super(box);
            this.box = box;
        }
    }
}
