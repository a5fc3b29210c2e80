package common;

import org.json.JSONObject;

/** The other version's connected screen's names for config.AppSettings' appConfig, serverList and accountInfo (filled with them). */
public final class Globals {
    public static JSONObject configData;
    public static JSONObject serverData;
    public static JSONObject userData;
}
