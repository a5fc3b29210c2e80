/*
 * Stand-in for the tunnelling native bridge that ProxyVPNService imports (a shadowsocks-style
 * "System" class: exec runs a shell command, sendfd hands a descriptor to a unix socket). Its
 * native part is stubs/jni/tunneling.c.
 */
package net.android.tunneling;

public final class System {
    static {
        java.lang.System.loadLibrary("tunneling");
    }

    /** Runs the command with the shell; returns its exit status. */
    public static native int exec(String command);

    /** Sends fd over the unix socket at path; -1 when it can't. */
    public static native int sendfd(int fd, String path);
}
