/*
 * Process-wide registry of ActivityMarker listeners that sends a log message to each one.
 * broadcastLog treats every listener as a MainActivity and reads the shared is_reconnecting
 * preference. While reconnecting, it marks the session as started and logs the message. Otherwise
 * it posts the host error string to that activity's UI thread.
 */
package com.fendetor.client;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

public final class ActivityRegistry {
    /**
     * Created lazily by getInstance and shared by all callers.
     */
    public static ActivityRegistry instance;
    /**
     * Raw list, and every element must be a MainActivity because broadcastLog casts each one to
     * it.
     */
    public final ArrayList listeners;

    public ActivityRegistry() {
        listeners = new ArrayList();
    }

    /**
     * synchronized so that two threads calling at once cannot each create a separate registry.
     */
    public static synchronized ActivityRegistry getInstance() {
        if (instance == null)
            instance = new ActivityRegistry();
        return instance;
    }

    public final void broadcastLog(String message) {
        Iterator iterator = listeners.iterator();
        while (iterator.hasNext()) {
            ActivityMarker activityMarker = (ActivityMarker) iterator.next();

            // A registered marker that is not a MainActivity throws ClassCastException here and
            // stops the loop.
            MainActivity activity = (MainActivity) activityMarker;
            AppConfig appConfig = activity.appConfig;

            // AppConfig.setReconnecting writes this flag, and its default of false selects the
            // error branch.
            if (appConfig.prefs.getBoolean("is_reconnecting", false)) {
                activity.appConfig.setStarted(true);
                Log.d("marshal_mainACtivity", "openconnect: onGlobalLog: " + message);
            } else {
                String GetText = activity.getString(R.string.hostError);
                activity.runOnUiThread(new MainActivityTask(activity, GetText, 0));
            }
        }

    }
}
