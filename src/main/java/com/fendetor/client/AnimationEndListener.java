package com.fendetor.client;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * The app's own animator listener; kind picks the work, target holds
 * what it works on.
 * 11: target is the PerAppSwitchListener whose "choose apps" button has faded out: the button is
 *     hidden and its alpha restored, so it shows again when per-app is switched back on.
 */
public final class AnimationEndListener extends AnimatorListenerAdapter {
    public final int kind;
    public final Object target;

    public AnimationEndListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        switch (this.kind) {
            case 11:
                PerAppSwitchListener listener = (PerAppSwitchListener) this.target;
                listener.button.setVisibility(View.GONE);
                listener.button.setAlpha(1.0f);
                return;
            default:
                return;
        }
    }
}
