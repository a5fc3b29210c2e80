// Stand-in for dev.dev7.lib.v2ray.core.V2rayCoreExecutor (the V2Ray Android library): runs the
// core (libv2ray.V2RayPoint stand-in) for a service. The core's callbacks go through the app's
// app.util.DispatchHandler, which implements V2RayVPNServiceSupportsSet on this executor.
package dev.dev7.lib.v2ray.core;

import android.app.Service;
import android.util.Log;

import app.util.DispatchHandler;
import dev.dev7.lib.v2ray.interfaces.V2rayServicesListener;
import dev.dev7.lib.v2ray.utils.V2rayConstants;
import libv2ray.Libv2ray;
import libv2ray.V2RayPoint;
import v2rayconfig.V2rayOptions;

public final class V2rayCoreExecutor {
    /** DispatchHandler type of the core callbacks (checked by none of its other roles). */
    public static final int CALLBACK_TYPE = 26;

    public V2rayConstants.CORE_STATES coreState;
    public V2rayServicesListener v2rayServicesListener;
    public final V2RayPoint v2RayPoint;

    public V2rayCoreExecutor(final Service targetService) {
        this.v2rayServicesListener = (V2rayServicesListener) targetService;
        coreState = V2rayConstants.CORE_STATES.IDLE;
        v2RayPoint = Libv2ray.newV2RayPoint(new DispatchHandler(CALLBACK_TYPE, this));
    }

    public void startCore(final V2rayOptions options) {
        try {
            stopCore();
            v2RayPoint.setConfigureFileContent(options.config);
            v2RayPoint.runLoop(false);
            coreState = V2rayConstants.CORE_STATES.RUNNING;
        } catch (Exception e) {
            Log.e(V2rayCoreExecutor.class.getSimpleName(), "startCore =>", e);
            coreState = V2rayConstants.CORE_STATES.STOPPED;
        }
    }

    /** Stops the core; its shutdown callback stops the service still attached, if any. */
    public void stopCore() {
        try {
            if (v2RayPoint.getIsRunning()) {
                v2RayPoint.stopLoop();
            }
        } catch (Exception e) {
            Log.e(V2rayCoreExecutor.class.getSimpleName(), "stopCore =>", e);
        }
        coreState = V2rayConstants.CORE_STATES.STOPPED;
    }

    public long getUploadSpeed() {
        return coreState == V2rayConstants.CORE_STATES.RUNNING ? v2RayPoint.queryStats("proxy", "uplink") : 0L;
    }

    public long getDownloadSpeed() {
        return coreState == V2rayConstants.CORE_STATES.RUNNING ? v2RayPoint.queryStats("proxy", "downlink") : 0L;
    }
}
