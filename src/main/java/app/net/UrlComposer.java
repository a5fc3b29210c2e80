package app.net;

import android.content.Context;

import java.util.HashMap;
import java.util.Iterator;

import openconnectprofile.SharedProfile;

/**
 * The registry of OpenConnect profiles: the profiles by their id, and the application context
 * their preference files live in.
 */
public final class UrlComposer {
    public static Context appContext;
    public static final HashMap<String, SharedProfile> profiles = new HashMap<>();

    public static synchronized void initialize(Context context) {
        appContext = context;
    }

    /** The profile name for a server: the server itself first, then "server (1)", "server (2)"... */
    public static String makeProfileName(int index, String server) {
        return index == 0 ? server : server + " (" + index + ")";
    }

    public static synchronized SharedProfile getProfileByName(String name) {
        Iterator<SharedProfile> iterator = profiles.values().iterator();
        while (iterator.hasNext()) {
            SharedProfile profile = iterator.next();
            if (name.equals(profile.getName())) {
                return profile;
            }
        }
        return null;
    }
}
