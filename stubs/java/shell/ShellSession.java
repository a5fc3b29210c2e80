// Stand-in for RootShell's com.stericson.RootShell.execution.Command under the name the app uses:
// one command run in a shell; it is closed when it finished or was terminated, and timeout (ms) is
// how long the app's ConnectionMonitor waits for it.
package shell;

import java.io.IOException;

public class ShellSession {
    public boolean closed;
    public int timeout;

    /** Ends the command (the reason goes unused) and wakes whoever waits on it. */
    public synchronized void terminate(String reason) throws IOException {
        closed = true;
        notifyAll();
    }
}
