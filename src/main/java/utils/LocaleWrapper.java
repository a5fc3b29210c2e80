package utils;

import android.content.Context;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/** The other version's screens' base-context wrap: ViewPump's, so the Calligraphy font applies. */
public final class LocaleWrapper {
    public static Context wrap(Context base) {
        return ViewPumpContextWrapper.wrap(base);
    }
}
