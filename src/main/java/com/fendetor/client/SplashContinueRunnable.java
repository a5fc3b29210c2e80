/*
 * Sends the splash screen's device-info request to host index step and hands the reply to
 * DispatchHandler mode 18, with this runnable as its target.
 */
package com.fendetor.client;

import app.util.DispatchHandler;

public final class SplashContinueRunnable implements Runnable {

    public final SplashScreenActivity activity;
    /**
     * The host index. SplashRetryRunnable adds one to it to choose the next host after a failure.
     */
    public final int step;

    public SplashContinueRunnable(SplashScreenActivity activity, int step) {
        this.activity = activity;
        this.step = step;
    }

    @Override
    public final void run() {
        network.JsonResponseCallback.requestJson(activity,
                Utils.buildDeviceInfoUrl(activity, step),
                new DispatchHandler(18, this));
    }
}
