// Stand-in for ics-openvpn's AIDL interface de.blinkt.openvpn.core.IOpenVPNServiceInternal (the
// library cannot be had here), as the other version's screens name it: OpenVPNService's binder,
// which the program names vpncore.TunnelBinder.
package de.blinkt.openvpn.core;

import android.os.IBinder;
import android.os.RemoteException;

import vpncore.TunnelBinder;

public interface IOpenVPNServiceInternal {
    boolean stopVPN(boolean replaceConnection) throws RemoteException;

    abstract class Stub {
        public static IOpenVPNServiceInternal asInterface(IBinder binder) {
            TunnelBinder tunnel = TunnelBinder.Stub.asInterface(binder);
            return tunnel == null ? null : tunnel::stopVpn;
        }
    }
}
