// Stand-in for ics-openconnect's app.openconnect.api.GrantPermissionsActivity (the OpenConnect
// engine cannot be had here): asks for VPN consent, then starts OpenVpnService with the profile id
// it was given in "<package>.UUID", and finishes.
package app.openconnect.api;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;

import app.notification.NotificationHelper;
import app.openconnect.core.OpenVpnService;

public class GrantPermissionsActivity extends Activity {
    public static final String EXTRA_UUID = ".UUID";

    private String uuid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uuid = getIntent().getStringExtra(getPackageName() + EXTRA_UUID);
        Intent prepare = VpnService.prepare(this);
        if (prepare == null) {
            onActivityResult(0, RESULT_OK, null);
        } else {
            startActivityForResult(prepare, 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && uuid != null) {
            Intent intent = new Intent(getBaseContext(), OpenVpnService.class);
            intent.putExtra(OpenVpnService.EXTRA_UUID, uuid);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationHelper.startGrantForegroundService(this, intent);
            } else {
                startService(intent);
            }
        }
        finish();
    }
}
