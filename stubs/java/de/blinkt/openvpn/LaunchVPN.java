// Stand-in for ics-openvpn's de.blinkt.openvpn.LaunchVPN: the activity that starts a stored
// profile by its id (extra "de.blinkt.openvpn.shortcutProfileUUID"), asking for the VPN permission
// first. An unknown profile shows an error whose button closes this activity (the app's
// DialogClickListener, mode 2).
package de.blinkt.openvpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import com.fendetor.client.DialogClickListener;

import helper.ProfileHelper;
import profile.ClientProfile;
import vpncore.ProfileStore;
import vpncore.StateListenerRegistry;
import vpncore.StatusLevel;

public class LaunchVPN extends Activity {
    public static final String EXTRA_KEY = "de.blinkt.openvpn.shortcutProfileUUID";
    public static final String EXTRA_NAME = "de.blinkt.openvpn.shortcutProfileName";
    private static final int START_VPN_PROFILE = 70;

    public ClientProfile selectedProfile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String uuid = intent.getStringExtra(EXTRA_KEY);
        String name = intent.getStringExtra(EXTRA_NAME);
        selectedProfile = ProfileStore.get(this, uuid);
        if (selectedProfile == null && name != null) {
            selectedProfile = ProfileStore.getInstance(this).getProfileByName(name);
        }
        if (selectedProfile == null) {
            new AlertDialog.Builder(this)
                    .setTitle("Error")
                    .setMessage("Profile not found: " + (uuid != null ? uuid : name))
                    .setPositiveButton(android.R.string.ok, new DialogClickListener(2, this))
                    .show();
            return;
        }
        Intent permission = VpnService.prepare(this);
        if (permission != null) {
            StateListenerRegistry.updateState("USER_VPN_PERMISSION", StatusLevel.LEVEL_WAITING_FOR_USER_INPUT);
            startActivityForResult(permission, START_VPN_PROFILE);
        } else {
            onActivityResult(START_VPN_PROFILE, RESULT_OK, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != START_VPN_PROFILE) {
            return;
        }
        if (resultCode == RESULT_OK) {
            ProfileHelper.applyProfile(selectedProfile, this, "LaunchVPN", true);
        } else {
            StateListenerRegistry.updateState("USER_VPN_PERMISSION_CANCELLED", StatusLevel.LEVEL_NOTCONNECTED);
        }
        finish();
    }
}
