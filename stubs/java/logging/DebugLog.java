// Stand-in for RootShell's com.stericson.RootShell.RootShell.log under the name the app uses: the
// shell library's debug log.
package logging;

import android.util.Log;

public final class DebugLog {
    public static boolean debugMode = true;

    private DebugLog() {
    }

    public static void log(String message) {
        if (debugMode && message != null) {
            Log.d("RootShell", message);
        }
    }
}
