package androidx.appcompat.widget;

import android.content.Context;

/**
 * The app's own holder (not an AppCompat class): a0_2(Context) keeps the context in f for the
 * per-app screen; a0_2(activity, service, type) keeps the server-list screen in g with the
 * service whose servers are listed, for the click on a server row (task.UiTask).
 */
public final class a0_2 {
    public final Object f;
    public final Object g;
    public final String service;

    public a0_2(Context context) {
        this.f = context;
        this.g = null;
        this.service = null;
    }

    public a0_2(Object activity, String service, int type) {
        this.f = null;
        this.g = activity;
        this.service = service;
    }
}
