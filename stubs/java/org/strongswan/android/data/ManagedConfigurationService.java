// Stand-in for strongSwan's org.strongswan.android.data.ManagedConfigurationService (the strongSwan
// Android frontend cannot be had here): reads the managed configuration (app restrictions set by a
// device administrator): the managed profiles by id.
package org.strongswan.android.data;

import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class ManagedConfigurationService {
    public static final String KEY_MANAGED_PROFILES = "managed_profiles";
    public static final String KEY_UUID = "uuid";

    private final Context context;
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
        managedProfiles.clear();
        Parcelable[] profiles = loaded == null ? null : loaded.getParcelableArray(KEY_MANAGED_PROFILES);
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

    /** Would apply the managed settings to the app's preferences; the app reads none of them. */
    public void updateSettings() {
    }

    public Map<String, Bundle> getManagedProfiles() {
        return managedProfiles;
    }
}
