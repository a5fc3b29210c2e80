package listeners;

import android.view.View;

import com.fendetor.Activities.ConnectedActivity;

import helpers.IndexedClickListener;

/** The other version's connected screen, mode 0: the menu button opens the drawer (helpers.IndexedClickListener mode 1). */
public final class ActivityClickListener implements View.OnClickListener {
    private final View.OnClickListener openDrawer;

    public ActivityClickListener(ConnectedActivity activity, int mode) {
        this.openDrawer = new IndexedClickListener(activity, 1);
    }

    @Override
    public void onClick(View v) {
        openDrawer.onClick(v);
    }
}
