// Stand-in for the V2Ray Android library's config holder (dev.dev7.lib.v2ray.model.V2rayConfig)
// under the name the app uses: what the service needs to start the core.
package v2rayconfig;

import java.util.ArrayList;

public final class V2rayOptions {
    public String remarks = "";
    public String serverAddress = "";
    public int serverPort = 443;
    public int localSocksPort = 10808;
    /** Apps left out of the tunnel. */
    public ArrayList<String> perAppPackages = null;
    /** The full core config (JSON text). */
    public String config = "";
    public boolean enableTrafficStats = true;
}
