package base;

import android.view.View;

import com.fendetor.client.perApp.PerAppActivity;

/**
 * Click listener of the per-app screen; type tells which button it serves and target is the
 * screen. Type 4 is the save button: the choice is saved and the screen closes, the same as
 * going back.
 */
public final class ClickDispatcher implements View.OnClickListener {
    public final int type;
    public final Object target;

    public ClickDispatcher(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    @Override
    public void onClick(View view) {
        switch (this.type) {
            case 4:
                // onBackPressed saves the selected apps, sets RESULT_OK and finishes.
                ((PerAppActivity) this.target).onBackPressed();
                break;
            default:
                break;
        }
    }
}
