package openconnect;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.fendetor.client.MainActivity;

import service.ServiceBinder;
import de.blinkt.openvpn.core.IOpenVPNServiceInternal;

/**
 * A connection MainActivity binds with. Made with the activity, it is bound to OpenVPNService and
 * hands the service's IOpenVPNServiceInternal to the activity (null again when the service goes
 * away). Made without one, it is bound to MapVpnService and keeps the service itself in service.
 */
public final class ServiceConnector implements ServiceConnection {
    public final MainActivity activity;
    public Object service;

    public ServiceConnector(MainActivity activity) {
        this.activity = activity;
    }

    public ServiceConnector() {
        this.activity = null;
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder binder) {
        if (activity != null) {
            activity.tunnelBinder = IOpenVPNServiceInternal.Stub.asInterface(binder);
        } else if (binder instanceof ServiceBinder) {
            service = ((ServiceBinder) binder).getService();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        if (activity != null) {
            activity.tunnelBinder = null;
        }
        service = null;
    }
}
