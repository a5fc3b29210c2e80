// Stand-in for dev.dev7.lib.v2ray.interfaces.V2rayServicesListener (the V2Ray Android library):
// what the core executor asks of the service that runs it.
package dev.dev7.lib.v2ray.interfaces;

import android.app.Service;

public interface V2rayServicesListener {
    boolean onProtect(final int socket);

    Service getService();

    void startService();

    void stopService();
}
