package result;

import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

/**
 * Activity result callback registered by a screen; type tells which screen registered it and
 * target is that screen. The splash screen (type 5) only records the result.
 */
public final class ResultHandler implements ActivityResultCallback<ActivityResult> {
    public final int type;
    public final Object target;

    public ResultHandler(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    @Override
    public void onActivityResult(ActivityResult result) {
        Log.d("acme_" + this.target.getClass().getSimpleName(), "onActivityResult[" + this.type + "]: " + result.getResultCode());
    }
}
