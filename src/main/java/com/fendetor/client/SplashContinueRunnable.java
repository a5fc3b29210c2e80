package com.fendetor.client;

import app.util.DispatchHandler;

public final class SplashContinueRunnable implements Runnable {

    public final SplashScreenActivity activity;
    public final int step;

    public SplashContinueRunnable(SplashScreenActivity activity, int step) {
        this.activity = activity;
        this.step = step;
    }

    @Override
    public final void run() {
        p4.c_2.T(activity,
                Utils.buildDeviceInfoUrl(activity, step),
                new DispatchHandler(18, this));
    }
}
