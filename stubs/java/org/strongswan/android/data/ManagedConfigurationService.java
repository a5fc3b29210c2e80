// Stand-in for strongSwan's org.strongswan.android.data.ManagedConfigurationService (the strongSwan
// Android frontend cannot be had here): reads the managed configuration (app restrictions set by a
// device administrator): the managed profiles by id and the settings.
package org.strongswan.android.data;

import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Map;

public class ManagedConfigurationService {
    public static final String KEY_MANAGED_PROFILES = "managed_profiles";
    public static final String KEY_UUID = "uuid";
    public static final String KEY_DEFAULT_VPN_PROFILE = "default_vpn_profile";
    public static final String PREF_DEFAULT_VPN_PROFILE = "pref_default_vpn_profile";

    private final Context context;
    private Bundle restrictions = new Bundle();
    private final Map<String, Bundle> managedProfiles = new HashMap<>();

    public ManagedConfigurationService(Context context) {
        this.context = context;
    }

    public void loadConfiguration() {
        Bundle loaded = null;
        try {
            RestrictionsManager manager = (RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);
            if (manager != null) {
                loaded = manager.getApplicationRestrictions();
            }
        } catch (RuntimeException ignored) {
            // no restrictions provider: nothing is managed
        }
        restrictions = loaded == null ? new Bundle() : loaded;

        managedProfiles.clear();
        Parcelable[] profiles = restrictions.getParcelableArray(KEY_MANAGED_PROFILES);
        if (profiles != null) {
            for (Parcelable parcelable : profiles) {
                if (parcelable instanceof Bundle) {
                    Bundle profile = (Bundle) parcelable;
                    String uuid = profile.getString(KEY_UUID);
                    if (uuid != null && !uuid.isEmpty()) {
                        managedProfiles.put(uuid, profile);
                    }
                }
            }
        }
    }

    /** Applies the managed settings to the app's preferences. */
    public void updateSettings() {
        String defaultProfile = restrictions.getString(KEY_DEFAULT_VPN_PROFILE);
        if (defaultProfile != null) {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString(PREF_DEFAULT_VPN_PROFILE, defaultProfile).apply();
        }
    }

    public Map<String, Bundle> getManagedProfiles() {
        return managedProfiles;
    }
}
