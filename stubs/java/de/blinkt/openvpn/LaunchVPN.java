// Stand-in for ics-openvpn's de.blinkt.openvpn.LaunchVPN: only the activity type, as the app's
// DialogClickListener (mode 2) casts its target to it and finishes it. Nothing starts it here.
package de.blinkt.openvpn;

import android.app.Activity;

public class LaunchVPN extends Activity {
}
