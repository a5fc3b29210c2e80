package socks;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/** The upstream HTTP proxy's credentials, "user:pass", sent as Basic Proxy-Authorization. */
public final class ProxyCredentials {
    public final String credentials;

    public ProxyCredentials(String credentials) {
        this.credentials = credentials;
    }

    public String proxyAuthorization() {
        return "Basic " + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
