// Stand-in for ics-openconnect's app.openconnect.core.ProfileManager (the OpenConnect engine cannot
// be had here), as the other version's screens name it: its profiles are the program's OpenConnect
// profile registry (app.net.UrlComposer), where OpenVpnService looks a profile up by its id.
package app.openconnect.core;

import android.content.SharedPreferences;

import app.net.UrlComposer;
import app.openconnect.VpnProfile;

public final class ProfileManager {
    /** A new profile for the server (its name the server, "server (1)"... when taken), stored and registered. */
    public static synchronized VpnProfile create(String hostname) {
        synchronized (UrlComposer.class) {
            int index = 0;
            while (UrlComposer.getProfileByName(UrlComposer.makeProfileName(index, hostname)) != null) {
                index++;
            }
            String name = UrlComposer.makeProfileName(index, hostname);
            SharedPreferences prefs = UrlComposer.appContext.getSharedPreferences("profile-" + java.util.UUID.randomUUID(), 0);
            prefs.edit().putString(VpnProfile.KEY_SERVER_ADDRESS, hostname).commit();
            VpnProfile profile = new VpnProfile(prefs, name);
            UrlComposer.profiles.put(profile.uuid.toString(), profile);
            return profile;
        }
    }
}
