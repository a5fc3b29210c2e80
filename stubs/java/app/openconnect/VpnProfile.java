// Stand-in for ics-openconnect's app.openconnect.VpnProfile (the OpenConnect engine cannot be had
// here), as the other version's screens name it: an OpenConnect profile, which the program names
// openconnectprofile.SharedProfile.
package app.openconnect;

import android.content.SharedPreferences;

import java.util.UUID;

import openconnectprofile.SharedProfile;

public class VpnProfile extends SharedProfile {
    public VpnProfile(SharedPreferences prefs, String name) {
        super(prefs, name);
    }

    public UUID getUUID() {
        return uuid;
    }
}
