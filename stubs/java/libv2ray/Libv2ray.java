// Stand-in for libv2ray.Libv2ray, the entry class of the V2Ray/Xray core's gomobile binding
// (AndroidLibXrayLite). It turns share links (vmess://, vless://, trojan://, ss://) into the
// proxy outbound of a core config, computed from the link, and makes V2RayPoint stand-ins.
package libv2ray;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public final class Libv2ray {
    private Libv2ray() {
    }

    public static V2RayPoint newV2RayPoint(V2RayVPNServiceSupportsSet supportSet) {
        return new V2RayPoint(supportSet);
    }

    public static boolean isXrayURI(String uri) {
        if (uri == null) {
            return false;
        }
        String link = uri.trim().toLowerCase();
        return link.startsWith("vmess://") || link.startsWith("vless://")
                || link.startsWith("trojan://") || link.startsWith("ss://");
    }

    /** The proxy outbound (tag PROXY_OUT) of the share link as JSON text; "" for an unknown link. */
    public static String getXrayOutboundFromURI(String uri) {
        try {
            String link = uri.trim();
            String scheme = link.substring(0, link.indexOf("://")).toLowerCase();
            JSONObject outbound;
            switch (scheme) {
                case "vmess":
                    outbound = vmess(link.substring(8));
                    break;
                case "vless":
                    outbound = vless(URI.create(stripFragment(link)));
                    break;
                case "trojan":
                    outbound = trojan(URI.create(stripFragment(link)));
                    break;
                case "ss":
                    outbound = shadowsocks(stripFragment(link).substring(5));
                    break;
                default:
                    return "";
            }
            outbound.put("tag", "PROXY_OUT");
            return outbound.toString();
        } catch (Exception e) {
            return "";
        }
    }

    private static JSONObject vmess(String encoded) throws Exception {
        JSONObject v = new JSONObject(decodeBase64(encoded));
        JSONObject user = new JSONObject()
                .put("id", v.getString("id"))
                .put("alterId", v.optInt("aid", 0))
                .put("security", v.optString("scy", "auto"))
                .put("level", 8);
        JSONObject server = new JSONObject()
                .put("address", v.getString("add"))
                .put("port", Integer.parseInt(v.get("port").toString()))
                .put("users", new JSONArray().put(user));
        return new JSONObject()
                .put("protocol", "vmess")
                .put("settings", new JSONObject().put("vnext", new JSONArray().put(server)))
                .put("streamSettings", stream(v.optString("net", "tcp"), v.optString("tls", ""),
                        v.optString("host", ""), v.optString("path", ""), v.optString("sni", "")));
    }

    private static JSONObject vless(URI uri) throws Exception {
        Map<String, String> q = query(uri.getRawQuery());
        JSONObject user = new JSONObject()
                .put("id", uri.getUserInfo())
                .put("encryption", q.getOrDefault("encryption", "none"))
                .put("level", 8);
        if (q.containsKey("flow")) {
            user.put("flow", q.get("flow"));
        }
        JSONObject server = new JSONObject()
                .put("address", uri.getHost())
                .put("port", uri.getPort())
                .put("users", new JSONArray().put(user));
        return new JSONObject()
                .put("protocol", "vless")
                .put("settings", new JSONObject().put("vnext", new JSONArray().put(server)))
                .put("streamSettings", stream(q.getOrDefault("type", "tcp"), q.getOrDefault("security", ""),
                        q.getOrDefault("host", ""), q.getOrDefault("path", ""), q.getOrDefault("sni", "")));
    }

    private static JSONObject trojan(URI uri) throws Exception {
        Map<String, String> q = query(uri.getRawQuery());
        JSONObject server = new JSONObject()
                .put("address", uri.getHost())
                .put("port", uri.getPort())
                .put("password", URLDecoder.decode(uri.getRawUserInfo(), "UTF-8"))
                .put("level", 8);
        return new JSONObject()
                .put("protocol", "trojan")
                .put("settings", new JSONObject().put("servers", new JSONArray().put(server)))
                .put("streamSettings", stream(q.getOrDefault("type", "tcp"), q.getOrDefault("security", "tls"),
                        q.getOrDefault("host", ""), q.getOrDefault("path", ""), q.getOrDefault("sni", "")));
    }

    private static JSONObject shadowsocks(String body) throws Exception {
        // either BASE64(method:password)@host:port or BASE64(method:password@host:port)
        int at = body.lastIndexOf('@');
        String userInfo;
        String hostPort;
        if (at >= 0) {
            String user = URLDecoder.decode(body.substring(0, at), "UTF-8");
            userInfo = user.contains(":") ? user : decodeBase64(user);
            hostPort = body.substring(at + 1);
        } else {
            String plain = decodeBase64(body);
            int plainAt = plain.lastIndexOf('@');
            userInfo = plain.substring(0, plainAt);
            hostPort = plain.substring(plainAt + 1);
        }
        int q = hostPort.indexOf('?');
        if (q >= 0) {
            hostPort = hostPort.substring(0, q);
        }
        hostPort = hostPort.replace("/", "");
        int colon = hostPort.lastIndexOf(':');
        int sep = userInfo.indexOf(':');
        JSONObject server = new JSONObject()
                .put("address", hostPort.substring(0, colon))
                .put("port", Integer.parseInt(hostPort.substring(colon + 1)))
                .put("method", userInfo.substring(0, sep))
                .put("password", userInfo.substring(sep + 1))
                .put("level", 8);
        return new JSONObject()
                .put("protocol", "shadowsocks")
                .put("settings", new JSONObject().put("servers", new JSONArray().put(server)));
    }

    private static JSONObject stream(String network, String security, String host, String path, String sni)
            throws Exception {
        JSONObject stream = new JSONObject().put("network", network.isEmpty() ? "tcp" : network);
        if (!security.isEmpty() && !security.equals("none")) {
            stream.put("security", security);
            JSONObject tls = new JSONObject().put("allowInsecure", false);
            if (!sni.isEmpty()) {
                tls.put("serverName", sni);
            } else if (!host.isEmpty()) {
                tls.put("serverName", host);
            }
            stream.put(security.equals("reality") ? "realitySettings" : "tlsSettings", tls);
        }
        if (network.equals("ws")) {
            JSONObject ws = new JSONObject().put("path", path.isEmpty() ? "/" : path);
            if (!host.isEmpty()) {
                ws.put("headers", new JSONObject().put("Host", host));
            }
            stream.put("wsSettings", ws);
        } else if (network.equals("grpc")) {
            stream.put("grpcSettings", new JSONObject().put("serviceName", path));
        }
        return stream;
    }

    private static String stripFragment(String link) {
        int hash = link.indexOf('#');
        return hash >= 0 ? link.substring(0, hash) : link;
    }

    private static Map<String, String> query(String raw) throws Exception {
        Map<String, String> out = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return out;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                out.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return out;
    }

    private static String decodeBase64(String text) {
        String s = text.trim().replace('-', '+').replace('_', '/');
        int hash = s.indexOf('#');
        if (hash >= 0) {
            s = s.substring(0, hash);
        }
        while (s.length() % 4 != 0) {
            s += "=";
        }
        return new String(Base64.getMimeDecoder().decode(s), StandardCharsets.UTF_8);
    }
}
