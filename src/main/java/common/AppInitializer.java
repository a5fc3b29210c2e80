package common;

import android.content.Context;

import app.net.UrlComposer;

/** Application start-up of the other version: the OpenConnect profile registry gets the application context. */
public final class AppInitializer {
    public static void initialize(Context context) {
        UrlComposer.initialize(context.getApplicationContext());
    }
}
