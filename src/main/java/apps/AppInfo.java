package apps;

import android.graphics.drawable.Drawable;

/**
 * An installed app as listed on the per-app screen.
 */
public final class AppInfo {
    public String packageName;
    public String name;
    public Drawable icon;
}
