package helpers;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.fendetor.Activities.LoginActivity;
import com.fendetor.Activities.MainActivity;
import com.fendetor.client.AppConfig;
import com.fendetor.client.R;

/**
 * The other version's screens. Mode 0, logout (main screen): every tunnel stops, the saved password
 * is cleared where the program keeps it and the login screen opens. Mode 1: the drawer opens.
 */
public final class IndexedClickListener implements View.OnClickListener {
    private final Activity activity;
    private final int mode;

    public IndexedClickListener(Activity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void onClick(View v) {
        if (mode == 1) {
            ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
            return;
        }
        ((MainActivity) activity).stopAllVpn();
        AppConfig config = AppConfig.getInstance(activity);
        config.configPrefs.edit().putString("PASSWORD", "").apply();
        config.prefs.edit().putString("password", "").apply();
        Intent login = new Intent(activity, LoginActivity.class);
        login.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(login);
        activity.finish();
    }
}
