// Stand-in for ics-openvpn's de.blinkt.openvpn.core.VPNLaunchHelper under the name the app uses:
// starts OpenVPNService with a profile.
package helper;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import de.blinkt.openvpn.core.OpenVPNService;
import profile.ClientProfile;

public final class ProfileHelper {
    private ProfileHelper() {
    }

    public static void applyProfile(ClientProfile profile, Context context, String startReason, boolean replaceRunningVpn) {
        Intent intent = new Intent(context, OpenVPNService.class);
        intent.putExtra(OpenVPNService.EXTRA_PROFILE_UUID, profile.uuid.toString());
        intent.putExtra(OpenVPNService.EXTRA_PROFILE_VERSION, profile.version);
        intent.putExtra(OpenVPNService.EXTRA_START_REASON, startReason);
        intent.putExtra(OpenVPNService.EXTRA_REPLACE_RUNNING, replaceRunningVpn);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
