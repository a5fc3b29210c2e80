package com.fendetor.client;

/**
 * Starts the status request of the splash screen for the account server host at hostIndex.
 * The answer goes to DispatchHandler.onResult; on failure SplashRetryRunnable calls
 * startWithNetworkCheck again with the next host index.
 */
public final class SplashStartTask implements Runnable {
    public final SplashScreenActivity activity;
    public final int hostIndex;

    public SplashStartTask(SplashScreenActivity activity, int hostIndex) {
        this.activity = activity;
        this.hostIndex = hostIndex;
    }

    @Override
    public void run() {
        new SplashContinueRunnable(this.activity, this.hostIndex).run();
    }
}
