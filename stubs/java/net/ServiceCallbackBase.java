// Stand-in for ics-openconnect's app.openconnect.core.VPNConnector under the name the app uses:
// binds to OpenVpnService and listens for its "app.openconnect.VPN_STATUS" broadcasts, handing the
// service to onServiceChanged() on each one (null when the service cannot be bound).
package net;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import app.openconnect.core.OpenVpnService;

public abstract class ServiceCallbackBase {
    public final Context context;
    public OpenVpnService service;
    private boolean bound;
    private boolean registered;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (binder instanceof OpenVpnService.LocalBinder) {
                service = ((OpenVpnService.LocalBinder) binder).getService();
                onServiceChanged(service);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (service != null) {
                onServiceChanged(service);
            }
        }
    };

    public ServiceCallbackBase(Context context) {
        this.context = context;
        Intent intent = new Intent(context, OpenVpnService.class);
        intent.setAction(OpenVpnService.START_SERVICE);
        bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);

        IntentFilter filter = new IntentFilter(OpenVpnService.ACTION_VPN_STATUS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
        registered = true;

        if (!bound) {
            // reported after the subclass is constructed
            new Handler(Looper.getMainLooper()).post(() -> onServiceChanged(null));
        }
    }

    public void unbind() {
        if (registered) {
            registered = false;
            context.unregisterReceiver(receiver);
        }
        if (bound) {
            bound = false;
            context.unbindService(connection);
        }
        service = null;
    }

    public abstract void onServiceChanged(OpenVpnService service);
}
