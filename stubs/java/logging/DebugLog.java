// Stand-in for RootShell's com.stericson.RootShell.RootShell.log under the name the app uses: the
// shell library's debug log.
package logging;

import android.util.Log;

public final class DebugLog {
    private DebugLog() {
    }

    public static void log(String message) {
        if (message != null) {
            Log.d("RootShell", message);
        }
    }
}
