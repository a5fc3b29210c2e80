package androidx.appcompat.widget;

import android.view.MotionEvent;
import android.view.View;

import com.fendetor.client.MainActivity;
import com.fendetor.client.MainClickListener;

/**
 * The app's own touch listener (not an AppCompat class); kind picks the work, target holds what
 * it works on.
 * 1: target is the MainActivity and the view its grid of per-app icons in the drawer: the grid
 *    does not scroll or pick items itself; a tap on it opens the per-app chooser, as the
 *    "choose apps" button does.
 */
public final class o2_2 implements View.OnTouchListener {
    public final int kind;
    public final Object target;

    public o2_2(int kind, Object target) {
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
