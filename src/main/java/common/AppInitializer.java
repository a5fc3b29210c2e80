package common;

import android.content.Context;

/**
 * Application start-up of the other version. Application.onCreate itself runs every step its
 * callers need (fonts, native libraries, the OpenConnect profile registry), so nothing is left here.
 */
public final class AppInitializer {
    public static void initialize(Context context) {
    }
}
