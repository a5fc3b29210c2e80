// Stand-in for RootShell's com.stericson.RootShell.execution.Shell under the name the app uses: the
// open shell (current), its queued commands (shells) and its closing flag (stopping).
package shell;

import java.util.ArrayList;

public class ShellManager {
    /** The open root shell, null when none is open. */
    public static ShellManager current;

    /** Commands waiting for or running in this shell. */
    public final ArrayList<ShellSession> shells = new ArrayList<>();
    /** Set when the shell is being closed. */
    public boolean stopping;
}
