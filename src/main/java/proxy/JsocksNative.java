package proxy;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * ProxyVPNService's SOCKS-to-HTTP helper (libsoh.so) run as a process: {@link #thread} starts it,
 * logs its output and starts it again if it ends without being stopped; {@link #handle} is set
 * once the process runs.
 */
public final class JsocksNative {
    public volatile Handle handle;
    public final Thread thread;

    public JsocksNative(final String... command) {
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (handle == null || !handle.stopped) {
                        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
                        if (handle == null) {
                            handle = new Handle();
                        }
                        handle.process = process;
                        BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()));
                        for (String line; (line = output.readLine()) != null; ) {
                            Log.d("JsocksNative", line);
                        }
                        process.waitFor();
                        Thread.sleep(1000);
                    }
                } catch (IOException | InterruptedException e) {
                    Log.w("JsocksNative", "stopped: " + e);
                }
            }
        }, "JsocksNative");
    }

    public static final class Handle {
        public volatile boolean stopped;
        public volatile Process process;
    }
}
