package app.net;

import android.content.Context;

import java.util.HashMap;
import java.util.Iterator;

import app.openconnect.VpnProfile;

/**
 * The registry of OpenConnect profiles: the profiles by their id, and the application context
 * their preference files live in.
 */
public final class UrlComposer {
    public static Context appContext;
    public static final HashMap<String, VpnProfile> profiles = new HashMap<>();

    public static synchronized void initialize(Context context) {
        appContext = context;
    }

    /** The profile name for a server: the server itself first, then "server (1)", "server (2)"... */
    public static String makeProfileName(int index, String server) {
        return index == 0 ? server : server + " (" + index + ")";
    }

    public static synchronized VpnProfile getProfileByName(String name) {
        Iterator<VpnProfile> iterator = profiles.values().iterator();
        while (iterator.hasNext()) {
            VpnProfile profile = iterator.next();
            if (name.equals(profile.getName())) {
                return profile;
            }
        }
        return null;
    }
}
