package service;

import android.os.Binder;

import com.fendetor.client.mapproto.MapVpnService;

/**
 * The binder MapVpnService hands to clients that bind to it: it gives them the service itself.
 */
public final class ServiceBinder extends Binder {
    public final MapVpnService service;

    public ServiceBinder(MapVpnService service) {
        this.service = service;
    }

    public MapVpnService getService() {
        return service;
    }
}
