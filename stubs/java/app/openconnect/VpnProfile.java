// Stand-in for ics-openconnect's app.openconnect.VpnProfile (the OpenConnect engine cannot be had
// here): one OpenConnect profile, a name plus the preference file holding its settings
// ("server_address"). Its id is kept in that preference file, so the same file always gives the
// same profile id.
package app.openconnect;

import android.content.SharedPreferences;

import java.util.UUID;

public class VpnProfile {
    public static final String KEY_UUID = "profile_uuid";
    public static final String KEY_SERVER_ADDRESS = "server_address";

    public final SharedPreferences prefs;
    public final String name;
    public final UUID uuid;

    public VpnProfile(SharedPreferences prefs, String name) {
        this.prefs = prefs;
        this.name = name;
        String stored = prefs.getString(KEY_UUID, null);
        if (stored == null) {
            stored = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_UUID, stored).commit();
        }
        this.uuid = UUID.fromString(stored);
    }

    public UUID getUUID() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    /** The gateway the profile connects to: the stored server address without its scheme. */
    public String getServerAddress() {
        String server = prefs.getString(KEY_SERVER_ADDRESS, "");
        return server.replace("https://", "").replace("http://", "").trim();
    }
}
