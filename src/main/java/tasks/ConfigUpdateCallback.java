package tasks;

import android.content.Intent;

import com.fendetor.client.MyVPNApplication;

import java.util.HashSet;

/**
 * Runs when the managed configuration has been reloaded. Mode 7: the ids of the managed profiles
 * from before the reload, joined with those after it, are announced as changed
 * ("org.strongswan.android.VPN_PROFILES_CHANGED", ids in "org.strongswan.android.VPN_PROFILES_MULTIPLE").
 */
public final class ConfigUpdateCallback implements Runnable {
    public final MyVPNApplication application;
    public final int mode;
    public final HashSet<String> profileIds;

    public ConfigUpdateCallback(MyVPNApplication application, int mode, HashSet<String> profileIds) {
        this.application = application;
        this.mode = mode;
        this.profileIds = profileIds;
    }

    @Override
    public void run() {
        switch (this.mode) {
            case 7:
                profileIds.addAll(application.managedConfigurationService.getManagedProfiles().keySet());
                Intent intent = new Intent("org.strongswan.android.VPN_PROFILES_CHANGED");
                intent.putExtra("org.strongswan.android.VPN_PROFILES_MULTIPLE", profileIds.toArray(new String[0]));
                intent.setPackage(application.getPackageName());
                application.sendBroadcast(intent);
                break;
            default:
                break;
        }
    }
}
