package helpers;

import android.content.pm.PackageInfo;

import com.fendetor.Activities.PerAppActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The other version's background work (mode 6: PerAppActivity's package list): the installed apps
 * that have a versionName, without this app, go into the list's adapter on the screen's thread,
 * and the progress dialog closes.
 */
public final class BackgroundRunnable implements Runnable {
    private final int mode;
    private final Object target;

    public BackgroundRunnable(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public void run() {
        if (mode == 6) {
            PerAppActivity activity = (PerAppActivity) target;
            List<PackageInfo> apps = new ArrayList<>();
            for (PackageInfo app : activity.getPackageManager().getInstalledPackages(0)) {
                if (app.versionName != null && !app.packageName.equals(activity.getPackageName())) {
                    apps.add(app);
                }
            }
            activity.runOnUiThread(() -> {
                activity.appAdapter = new AppListAdapter(activity, apps);
                activity.appsRecycler.setAdapter(activity.appAdapter);
                activity.progressDialog.dismiss();
            });
        }
    }
}
