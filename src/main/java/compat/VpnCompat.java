package compat;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;
import android.net.VpnService;

/**
 * Calls made only on Android Q and later (the callers check the version first).
 */
public final class VpnCompat {

    /** Goes to the foreground with the service types the manifest declares. */
    public static void startForeground(Service service, Notification notification) {
        service.startForeground(1234, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST);
    }

    /** The tunnel is not metered, so apps use it as they would the network below. */
    public static void configure(VpnService.Builder builder) {
        builder.setMetered(false);
    }
}
