package config;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The other version's account data, filled from the program's status response whenever the
 * program saves it (AppConfig.setServerData): appConfig its "Settings", accountInfo its "User",
 * serverList its "Services" under the name of each service's type (Cisco, OpenVPN, V2Ray, IKEv2...),
 * which the other version's screens switch on in lower case.
 */
public final class AppSettings {
    public static JSONObject appConfig;
    public static JSONObject serverList;
    public static JSONObject accountInfo;

    public static void fill(JSONObject status) {
        try {
            JSONObject services = status.getJSONObject("Services");
            JSONObject byName = new JSONObject();
            for (Iterator<String> keys = services.keys(); keys.hasNext(); ) {
                JSONArray servers = services.getJSONArray(keys.next());
                byName.put(servers.getJSONObject(0).getString("type"), servers);
            }
            appConfig = status.getJSONObject("Settings");
            accountInfo = status.getJSONObject("User");
            serverList = byName;
        } catch (Exception e) {
            // a response without them leaves the last ones
        }
    }
}
