package com.fendetor.client;

import android.content.Context;

/**
 * The app's own holder: ScreenHolder(Context) keeps the context for the per-app screen;
 * ScreenHolder(activity, service, type) keeps the server-list screen in activity with the
 * service whose servers are listed, for the click on a server row (task.UiTask).
 */
public final class ScreenHolder {
    public final Object context;
    public final Object activity;
    public final String service;

    public ScreenHolder(Context context) {
        this.context = context;
        this.activity = null;
        this.service = null;
    }

    public ScreenHolder(Object activity, String service, int type) {
        this.context = null;
        this.activity = activity;
        this.service = service;
    }
}
