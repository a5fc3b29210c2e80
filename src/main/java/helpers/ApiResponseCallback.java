package helpers;

import android.os.Build;

import com.fendetor.Activities.MainActivity;

import de.blinkt.openvpn.core.ConfigParser;

import de.blinkt.openvpn.core.VPNLaunchHelper;

import java.io.IOException;
import java.io.StringReader;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import de.blinkt.openvpn.VpnProfile;

import utils.DialogUtils;
import utils.PrefsHelper;

import de.blinkt.openvpn.core.ProfileManager;

/**
 * The other version's OpenVPN profile download: the profile is read as the program reads it
 * (ConfigParser), given the saved account and the program's profile id, stored and started on
 * OpenVPNService (VPNLaunchHelper). A failed download or profile resets the screen with an error.
 */
public final class ApiResponseCallback implements Callback {
    private final MainActivity activity;

    public ApiResponseCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        failed();
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        try {
            ConfigParser parser = new ConfigParser();
            parser.parseConfig(new StringReader(response.body().string()));
            VpnProfile profile = parser.convertProfile();
            profile.model = Build.MODEL;
            profile.username = PrefsHelper.getString(activity, "USERNAME", "");
            profile.password = PrefsHelper.getString(activity, "PASSWORD", "");
            profile.uuid = UUID.fromString("ed504e0a-9380-4303-a326-e3031e8d6f62");
            ProfileManager.save(activity, profile);
            VPNLaunchHelper.startOpenVpn(profile, activity.getBaseContext(), "", true);
        } catch (Exception e) {
            failed();
        }
    }

    private void failed() {
        activity.resetUi();
        DialogUtils.showMessage(activity, "عدم امکان ایجاد اتصال");
    }
}
