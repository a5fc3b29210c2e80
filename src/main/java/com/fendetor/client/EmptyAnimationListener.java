/*
 * Animation listener whose three callbacks do nothing. LoginResultRunnable attaches it to the
 * slide-out animation it loads.
 */
package com.fendetor.client;

import android.view.animation.Animation;

public final class EmptyAnimationListener implements Animation.AnimationListener {
    @Override
    public void onAnimationEnd(Animation animation) {
        // No-op
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
        // No-op
    }

    @Override
    public void onAnimationStart(Animation animation) {
        // No-op
    }
}
