// Stand-in for libv2ray.V2RayPoint, the running instance of the V2Ray core from the gomobile
// binding (AndroidLibXrayLite). It moves no traffic: runLoop checks the JSON config it was given
// (its first outbound must name a protocol) and drives the service through the callbacks
// (prepare, setup, onEmitStatus) the way the core does; stopLoop calls shutdown.
package libv2ray;

import org.json.JSONArray;
import org.json.JSONObject;

public final class V2RayPoint {
    private final V2RayVPNServiceSupportsSet supportSet;
    private String configureFileContent = "";
    private volatile boolean running;

    public V2RayPoint(V2RayVPNServiceSupportsSet supportSet) {
        this.supportSet = supportSet;
    }

    public void setConfigureFileContent(String content) {
        this.configureFileContent = content == null ? "" : content;
    }

    public boolean getIsRunning() {
        return running;
    }

    /** Starts the core with the config set before; throws when the config is not usable. */
    public synchronized void runLoop(boolean preferIpv6) throws Exception {
        if (running) {
            return;
        }
        JSONObject config = new JSONObject(configureFileContent);
        JSONArray outbounds = config.getJSONArray("outbounds");
        if (outbounds.length() == 0) {
            throw new Exception("no outbound in config");
        }
        String protocol = outbounds.getJSONObject(0).optString("protocol", "");
        if (protocol.isEmpty()) {
            throw new Exception("first outbound has no protocol");
        }
        if (supportSet.prepare() != 0) {
            throw new Exception("prepare failed");
        }
        if (supportSet.setup("") != 0) {
            throw new Exception("setup failed");
        }
        running = true;
        supportSet.onEmitStatus(0, "V2Ray started (" + protocol + ")");
    }

    public synchronized void stopLoop() throws Exception {
        if (!running) {
            return;
        }
        running = false;
        supportSet.shutdown();
        supportSet.onEmitStatus(0, "V2Ray closed");
    }

    /** Bytes the core counted for a tag and direction; the stand-in carries no traffic. */
    public long queryStats(String tag, String direct) {
        return 0L;
    }
}
