package navigation;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;

import androidx.drawerlayout.widget.DrawerLayout;

import com.fendetor.Activities.PerAppActivity;
import com.fendetor.client.AppConfig;
import com.fendetor.client.R;
import com.fendetor.client.Utils;
import com.google.android.material.navigation.NavigationView;

import helpers.IndexedClickListener;

/**
 * The other version's drawer: per-app settings opens its per-app screen, logout logs out as the
 * logout button does, change password opens the program's forget-password link; the drawer closes.
 */
public final class NavigationItemListener implements NavigationView.OnNavigationItemSelectedListener {
    private final Activity activity;

    public NavigationItemListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).closeDrawers();
        if (item.getItemId() == R.id.nav_per_app_settings) {
            activity.startActivity(new Intent(activity, PerAppActivity.class));
        } else if (item.getItemId() == R.id.nav_logout) {
            new IndexedClickListener(activity, 0).onClick(null);
        } else if (item.getItemId() == R.id.nav_change_password) {
            Utils.openUrl(activity, (String) AppConfig.getInstance(activity).getSocialLinks().get("forget_password"));
        }
        return true;
    }
}
