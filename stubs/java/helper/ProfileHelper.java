// Stand-in for ics-openvpn's de.blinkt.openvpn.core.VPNLaunchHelper under the name the app uses:
// starts OpenVPNService with the profile's id; the start reason and replace flag go unused.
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
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
