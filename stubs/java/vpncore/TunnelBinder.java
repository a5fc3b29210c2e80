// Stand-in for ics-openvpn's AIDL interface de.blinkt.openvpn.core.IOpenVPNServiceInternal under
// the name the app uses: what a client bound to OpenVPNService may ask of it. The service's binder
// is a Stub, so a client takes it with Stub.asInterface(binder) or a plain cast.
package vpncore;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

public interface TunnelBinder {
    /** Stops the tunnel; true when one was running. */
    boolean stopVpn(boolean replaceConnection) throws RemoteException;

    abstract class Stub extends Binder implements TunnelBinder {
        public static TunnelBinder asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            if (binder instanceof TunnelBinder) {
                return (TunnelBinder) binder;
            }
            throw new IllegalArgumentException("not an OpenVPNService binder");
        }
    }
}
