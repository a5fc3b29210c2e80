package locale;

import android.content.Context;

/** The other version's main screen's name for p4.LocaleWrapper (ViewPump's wrap). */
public final class LocaleWrapper {
    public static Context wrap(Context base) {
        return p4.LocaleWrapper.wrap(base);
    }
}
