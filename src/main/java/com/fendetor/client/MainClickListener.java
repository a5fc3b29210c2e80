/*
 * Click handler for MainActivity, where action picks the effect. Action 0 logs out, 1 opens the
 * side drawer, 2 and 3 open the service and server pickers, 4 toggles the connection, and any
 * other value opens the per-app screen. Both pickers open only while no connection is started. The
 * request codes 123456, 123457 and 9999 identify which screen a result comes back from.
 */
package com.fendetor.client;

import android.content.Intent;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.fendetor.client.perApp.PerAppActivity;

import java.util.Map;
import java.util.Set;

public final class MainClickListener implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;

    public MainClickListener(MainActivity activity, int action) {
        super();
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        switch (this.action) {
            case 0:
                int NO_FLAGS = MainActivity.NO_FLAGS;
                // Logout stops the VPN and clears the chosen service and server. It then clears
                // each service's last-server keys, zeroes the traffic counters, stops
                // AccountChecker and blanks the password in both preference stores. The username
                // is kept.
                this.activity.stopVpn();
                this.activity.appConfig.setCurrentService("");
                this.activity.appConfig.setCurrentServer("");

                // For each available service key, such as V2ray, it blanks
                // V2ray_LAST_SERVER_TITLE, _ADDRESS and _FLAG.
                for (Map.Entry entry : (Set<Map.Entry>) this.activity.appConfig.getAvailableServices().entrySet()) {
                    String key = (String) entry.getKey();
                    this.activity.appConfig.configPrefs.edit().putString(key + "_LAST_SERVER_TITLE", "").putString(key + "_LAST_SERVER_ADDRESS", "").putString(key + "_LAST_SERVER_FLAG", "").apply();
                }

                this.activity.appConfig.configPrefs.edit().putString("TRAFFIC_UP", "0").putString("TRAFFIC_DOWN", "0").apply();
                this.activity.stopService(new Intent(this.activity, AccountChecker.class));
                this.activity.appConfig.configPrefs.edit().putString("PASSWORD", "").apply();
                this.activity.appConfig.prefs.edit().putString("password", "").apply();
                // CLEAR_TOP plus finish leaves LoginActivity on top with no path back to this
                // screen.
                Intent loginIntent = new Intent(this.activity, LoginActivity.class);
                loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                this.activity.startActivity(loginIntent);
                this.activity.overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
                this.activity.finish();
                break;
            case 1:
                DrawerLayout drawer = this.activity.drawerLayout;
                // throws IllegalArgumentException when there is no drawer at that gravity
                drawer.openDrawer(GravityCompat.START);
                break;
            case 2:
                if (!this.activity.appConfig.isStart()) {
                    this.activity.startActivityForResult(new Intent(this.activity, ChooseService.class), 123456);
                    this.activity.overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
                }
                break;
            case 3:
                if (!this.activity.appConfig.isStart()) {
                    this.activity.startActivityForResult(new Intent(this.activity, ChooseServer.class), 123457);
                    this.activity.overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
                }
                break;
            case 4:
                if (!this.activity.appConfig.isStart()) {
                    // Starts when nothing is started. Otherwise reconnecting is cleared before the
                    // VPN is stopped.
                    this.activity.startConnect();
                } else {
                    this.activity.appConfig.setReconnecting(false);
                    this.activity.stopVpn();
                }
                break;
            default:
                this.activity.startActivityForResult(new Intent(this.activity, PerAppActivity.class), 9999);
                this.activity.overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
        }
    }
}
