package b4;

import android.content.Context;

import com.fendetor.client.AppConfig;

/** The other version's saved strings, joined with the program's "app_config" preferences. */
public final class PrefsHelper {
    public static String getString(Context context, String key, String def) {
        return AppConfig.getInstance(context).configPrefs.getString(key, def);
    }
}
