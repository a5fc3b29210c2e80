// Stand-in for ics-openconnect's app.openconnect.core.VPNConnector (the OpenConnect engine cannot
// be had here), as the other version's screens name it: net.ServiceCallbackBase, the program's name
// for it, binds OpenVpnService and hands it to onUpdate on each of its status broadcasts.
package app.openconnect.core;

import android.content.Context;

import net.ServiceCallbackBase;

public abstract class VPNConnector extends ServiceCallbackBase {
    public VPNConnector(Context context, boolean isActivity) {
        super(context);
    }

    public abstract void onUpdate(OpenVpnService service);

    @Override
    public void onServiceChanged(OpenVpnService service) {
        if (service != null) {
            onUpdate(service);
        }
    }

    /** Lets the service go (as unbind does). */
    public void stop() {
        unbind();
    }
}
