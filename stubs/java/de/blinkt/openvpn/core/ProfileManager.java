// Stand-in for ics-openvpn's de.blinkt.openvpn.core.ProfileManager (the library cannot be had
// here), as the other version's screens name it: the stored profiles are vpncore.ProfileStore's.
package de.blinkt.openvpn.core;

import android.content.Context;

import vpncore.ProfileStore;

public final class ProfileManager {
    /** The VPN was stopped by the user: no profile counts as connected any more. */
    public static void setConntectedVpnProfileDisconnected(Context context) {
        ProfileStore.markDisconnected(context);
    }
}
