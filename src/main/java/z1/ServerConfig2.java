package z1;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/** The upstream HTTP proxy's credentials, "user:pass", sent as Basic Proxy-Authorization. */
public final class ServerConfig2 {
    public final String credentials;

    public ServerConfig2(String credentials) {
        this.credentials = credentials;
    }

    public String proxyAuthorization() {
        return "Basic " + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
