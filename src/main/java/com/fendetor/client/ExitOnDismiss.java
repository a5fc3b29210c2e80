/*
 * Used as a LoginNavigator when the splash error dialog closes: it finishes every activity in the
 * task and ends the process. The owner target of task must be a SplashContinueRunnable, and both
 * modes take the same steps.
 */
package com.fendetor.client;

public final class ExitOnDismiss implements LoginNavigator {
    public final SplashRetryRunnable task;
    public final int mode;

    public ExitOnDismiss(SplashRetryRunnable runnable, int mode) {
        this.mode = mode;
        this.task = runnable;
    }

    @Override
    public void navigateToLogin() {
        switch (mode) {
            case 0:
                SplashContinueRunnable target = (SplashContinueRunnable) task.owner.target;
                target.activity.finishAffinity();
                // The process ends here, after finishAffinity has asked the task's activities to
                // finish.
                System.exit(0);
                break;

            default:
                SplashContinueRunnable target2 = (SplashContinueRunnable) task.owner.target;
                target2.activity.finishAffinity();
                System.exit(0);
                break;
        }
    }
}
