// Stand-in for ics-openvpn's AIDL interface de.blinkt.openvpn.core.IOpenVPNServiceInternal (the
// library cannot be had here): what a client bound to OpenVPNService may ask of it. The service's
// binder is a Stub, so a client takes it with Stub.asInterface(binder) or a plain cast.
package de.blinkt.openvpn.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

public interface IOpenVPNServiceInternal {
    /** Stops the tunnel; true when one was running. */
    boolean stopVPN(boolean replaceConnection) throws RemoteException;

    abstract class Stub extends Binder implements IOpenVPNServiceInternal {
        public static IOpenVPNServiceInternal asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            if (binder instanceof IOpenVPNServiceInternal) {
                return (IOpenVPNServiceInternal) binder;
            }
            throw new IllegalArgumentException("not an OpenVPNService binder");
        }
    }
}
