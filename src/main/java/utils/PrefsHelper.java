package utils;

import android.content.Context;

import com.fendetor.client.AppConfig;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The other version's main and connected screens' name for b4.PrefsHelper: the program's "app_config" preferences. */
public final class PrefsHelper {
    public static String getString(Context context, String key, String def) {
        return b4.PrefsHelper.getString(context, key, def);
    }

    public static void putString(Context context, String key, String value) {
        AppConfig.getInstance(context).configPrefs.edit().putString(key, value).apply();
    }

    /** The time since CONNECTION_TIME (stamped when the connection was made) as HH:mm:ss; 00:00:00 without one. */
    public static CharSequence getConnectionDuration(Context context) {
        try {
            Date since = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).parse(getString(context, "CONNECTION_TIME", ""));
            long seconds = Math.max(0, (System.currentTimeMillis() - since.getTime()) / 1000);
            return String.format(Locale.ROOT, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        } catch (Exception e) {
            return "00:00:00";
        }
    }
}
