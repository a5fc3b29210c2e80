package g3;

import org.json.JSONObject;

/** The other version's app settings from its backend; unset here, so its free-trial button stays hidden. */
public final class AppSettings {
    public static JSONObject config;
}
