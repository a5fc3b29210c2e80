// Stand-in for dev.dev7.lib.v2ray.interfaces.V2rayServicesListener (the V2Ray Android library):
// the type under which the core executor holds the service that runs it. The app's core
// callbacks (app.util.DispatchHandler) cast it to V2rayVPNService and call that directly.
package dev.dev7.lib.v2ray.interfaces;

public interface V2rayServicesListener {
}
