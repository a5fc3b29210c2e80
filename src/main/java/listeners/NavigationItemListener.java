package listeners;

import android.view.MenuItem;

import com.fendetor.Activities.ConnectedActivity;
import com.google.android.material.navigation.NavigationView;

/** The other version's connected screen's name for navigation.NavigationItemListener. */
public final class NavigationItemListener implements NavigationView.OnNavigationItemSelectedListener {
    private final navigation.NavigationItemListener drawer;

    public NavigationItemListener(ConnectedActivity activity) {
        this.drawer = new navigation.NavigationItemListener(activity);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        return drawer.onNavigationItemSelected(item);
    }
}
