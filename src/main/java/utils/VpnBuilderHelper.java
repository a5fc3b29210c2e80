package utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.VpnService;

import com.fendetor.client.AppConfig;

/** Leaves the apps chosen on the per-app screen out of the VPN, as the program's own VPN builders do. */
public final class VpnBuilderHelper {
    public static void apply(Context context, VpnService.Builder builder) {
        AppConfig config = AppConfig.getInstance(context);
        if (config.isConfigPerApp()) {
            for (String packageName : config.getDisallowedApps()) {
                try {
                    builder.addDisallowedApplication(packageName);
                } catch (PackageManager.NameNotFoundException ignore) {
                }
            }
        }
    }
}
