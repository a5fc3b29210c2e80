package p4;

import android.content.Context;

/** The other version's connected screen's name for p4.LocaleWrapper.wrap (ViewPump's wrap). */
public final class f_2 {
    public static Context a(Context base) {
        return LocaleWrapper.wrap(base);
    }
}
