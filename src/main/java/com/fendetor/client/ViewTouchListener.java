package com.fendetor.client;

import android.view.MotionEvent;
import android.view.View;

/**
 * The app's own touch listener; kind picks the work, target holds what
 * it works on.
 * 1: target is the MainActivity and the view its grid of per-app icons in the drawer: the grid
 *    does not scroll or pick items itself; a tap on it opens the per-app chooser, as the
 *    "choose apps" button does.
 */
public final class ViewTouchListener implements View.OnTouchListener {
    public final int kind;
    public final Object target;

    public ViewTouchListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        switch (this.kind) {
            case 1:
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    new MainClickListener((MainActivity) this.target, 5).onClick(view);
                }
                return true;
            default:
                return false;
        }
    }
}
