/*
 * Relays Drawable.Callback events for another drawable. With kind 1, the only value the
 * constructor sets, each invalidate, schedule and unschedule request from a child is re-issued on
 * the target drawable through invalidateSelf, scheduleSelf or unscheduleSelf. These calls hand the
 * request on to that drawable's own callback. With kind 0, target is read as a nullable
 * Drawable.Callback: schedule calls pass straight through and invalidation is dropped.
 */
package app.runnable;

import android.graphics.drawable.Drawable;

public final class DrawableCallbackWrapper implements Drawable.Callback {
    public final int kind;
    /**
     * Its type must match kind: a Drawable for 1, a Drawable.Callback or null for 0, or the casts
     * below throw ClassCastException.
     */
    public Object target;

    public DrawableCallbackWrapper(Drawable drawableWrapper) {
        kind = 1;
        target = drawableWrapper;
    }

    @Override
    public final void invalidateDrawable(Drawable who) {
        switch (kind) {
            case 0:
                //Ignore
                break;
            default:
                ((Drawable) target).invalidateSelf();
        }
    }

    @Override
    public final void scheduleDrawable(Drawable who, Runnable what, long when) {
        switch (kind) {
            case 0:
                Drawable.Callback callback = (Drawable.Callback) target;
                if (callback != null) {
                    callback.scheduleDrawable(who, what, when);
                }
                break;
            default:
                ((Drawable) target).scheduleSelf(what, when);
        }
    }

    @Override
    public final void unscheduleDrawable(Drawable who, Runnable what) {
        switch (kind) {
            case 0:
                Drawable.Callback callback = (Drawable.Callback) target;
                if (callback != null) {
                    callback.unscheduleDrawable(who, what);
                }
                break;
            default:
                ((Drawable) target).unscheduleSelf(what);
        }
    }
}
