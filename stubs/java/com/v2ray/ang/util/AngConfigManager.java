// Stand-in for v2rayNG's com.v2ray.ang.util.AngConfigManager (v2rayNG cannot be had here): imports
// a server given as a share link (vmess://, vless://...) or as a core config with outbounds.
package com.v2ray.ang.util;

import com.v2ray.ang.dto.ServerConfig;

import libv2ray.Libv2ray;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AngConfigManager {
    public static final AngConfigManager INSTANCE = new AngConfigManager();

    /** The server the text gives, or null when it is neither a share link nor a config with an outbound. */
    public ServerConfig importConfig(String text) {
        try {
            if (Libv2ray.isXrayURI(text)) {
                return new ServerConfig(new JSONObject()
                        .put("inbounds", new JSONArray().put(new JSONObject().put("protocol", "socks").put("port", 10808).put("listen", "127.0.0.1")))
                        .put("outbounds", new JSONArray().put(new JSONObject(Libv2ray.getXrayOutboundFromURI(text)))).toString());
            }
            JSONObject config = new JSONObject(text);
            return config.getJSONArray("outbounds").length() > 0 ? new ServerConfig(text) : null;
        } catch (Exception e) {
            return null;
        }
    }
}
