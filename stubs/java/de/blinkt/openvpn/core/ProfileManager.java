// Stand-in for ics-openvpn's de.blinkt.openvpn.core.ProfileManager (the library cannot be had
// here): the stored OpenVPN profiles (one serialized file per profile in the app's files folder,
// their ids in the "VPNList" preference) and the last connected profile.
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import de.blinkt.openvpn.VpnProfile;

public final class ProfileManager {
    private static final String PREFS = "VPNList";
    private static final String LAST_CONNECTED = "lastConnectedProfile";
    private static ProfileManager instance;

    public final HashMap<String, VpnProfile> profiles = new HashMap<>();

    private ProfileManager() {
    }

    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null) {
            instance = new ProfileManager();
            instance.load(context);
        }
        return instance;
    }

    /** Reads the stored profiles; profiles already held (possibly newer) are kept. */
    public synchronized void load(Context context) {
        Set<String> ids = prefs(context).getStringSet(PREFS, new HashSet<String>());
        for (String id : ids) {
            if (profiles.containsKey(id)) {
                continue;
            }
            File file = new File(context.getFilesDir(), id + ".vp");
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                VpnProfile profile = (VpnProfile) in.readObject();
                profiles.put(profile.uuid.toString(), profile);
            } catch (Exception ignored) {
                // a missing or unreadable file leaves that profile out
            }
        }
    }

    /** Writes the profile's file and adds it to the stored list. */
    public static void save(Context context, VpnProfile profile) {
        if (profile == null) {
            return;
        }
        ProfileManager store = getInstance(context);
        synchronized (store) {
            store.profiles.put(profile.uuid.toString(), profile);
            File file = new File(context.getFilesDir(), profile.uuid + ".vp");
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
                out.writeObject(profile);
            } catch (Exception ignored) {
            }
            prefs(context).edit().putStringSet(PREFS, new HashSet<>(store.profiles.keySet())).apply();
        }
    }

    public void saveProfile(Context context, VpnProfile profile) {
        save(context, profile);
    }

    public synchronized VpnProfile getProfileByName(String name) {
        for (VpnProfile profile : profiles.values()) {
            if (profile.getName() != null && profile.getName().equals(name)) {
                return profile;
            }
        }
        return null;
    }

    public VpnProfile getProfile(String name) {
        return getProfileByName(name);
    }

    public static VpnProfile get(Context context, String uuid) {
        ProfileManager store = getInstance(context);
        synchronized (store) {
            return uuid == null ? null : store.profiles.get(uuid);
        }
    }

    public static void setConnectedProfile(Context context, VpnProfile profile) {
        prefs(context).edit().putString(LAST_CONNECTED, profile.uuid.toString()).apply();
    }

    public static VpnProfile getLastConnectedProfile(Context context) {
        return get(context, prefs(context).getString(LAST_CONNECTED, null));
    }

    /** The VPN was stopped by the user: no profile counts as connected any more. */
    public static void setConntectedVpnProfileDisconnected(Context context) {
        prefs(context).edit().remove(LAST_CONNECTED).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("openvpn_profiles", Context.MODE_PRIVATE);
    }
}
