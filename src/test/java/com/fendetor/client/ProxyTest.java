/*
 * Drives ProxyVPNService through two connect and disconnect cycles, using start intents keyed by
 * EVENT_KEY and MODE_KEY as the main screen sends them: first in stunnel mode, then in speedplus
 * mode. A bound connection registers a callback that appends each event string to a list, and the
 * test steps through states by waiting on that list's size. The effects are checked on disk and in
 * processes: pid files in the files folder, the tun2socks process, the SOCKS helper's thread and
 * process, and the apps the VPN builder was told to leave out.
 */
package com.fendetor.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import com.fendetor.Services.ProxyVPNService;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import host.Host;
import host.ShadowVpnBuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The other version's ProxyVPNService, started by intent as its main screen starts it. */
public class ProxyTest extends Host {

    // (a short name: the unix socket's path in the app's files folder has room for 107 bytes)
    @Test
    public void connectAndStop() throws Exception {
        launch();
        android.app.Application app = RuntimeEnvironment.getApplication();
        // apps left out on the per-app screen: one no longer installed is skipped
        installApp("org.example.chat");
        AppConfig.getInstance(app).setDisallowedApps(new java.util.ArrayList<>(List.of("org.example.gone", "org.example.chat")));
        // Sets the config_per_app flag so that the disallowed list is applied to the builder.
        AppConfig.getInstance(app).prefs.edit().putBoolean("config_per_app", true).commit();
        // the user has allowed the VPN, as the main screen asks before it connects
        org.robolectric.shadows.ShadowVpnService.setPrepareResult(null);
        bindable(ProxyVPNService.class, null);
        // The callback may run off the test thread, so the list has to tolerate appends that
        // happen while the test reads it.
        List<String> events = new CopyOnWriteArrayList<>();
        // Binding comes before any connect intent, so the callback is already registered when the
        // first event arrives.
        app.bindService(new Intent(app, ProxyVPNService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                ((ProxyVPNService.LocalBinder) binder).getService().registerCallback(events::add);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Lets the bind finish and the callback register before the connect intent is sent.
        run(100);
        // as MainActivity.connectStunnel sends it
        app.startService(new Intent(app, ProxyVPNService.class).putExtra("EVENT_KEY", "CONNECT")
                .putExtra("MODE_KEY", "CONNECT_STUNNEL").putExtra("REMOTE_SERVER", "127.0.0.1").putExtra("REMOTE_PORT", 443)
                .putExtra("LOCAL_USERNAME", "alice").putExtra("LOCAL_PASSWORD", "alice-pass"));
        // Waits up to 10 s for success; the service first reports EVENT_NOTCONNECTED, so exactly
        // two events are expected.
        runUntil(() -> events.contains("EVENT_SUCCESS"), 10000);
        assertEquals(List.of("EVENT_NOTCONNECTED", "EVENT_SUCCESS"), events);
        // The app's own package is left out first, then the installed chat app; the uninstalled
        // org.example.gone never reaches the builder.
        assertEquals(List.of(app.getPackageName(), "org.example.chat"), ShadowVpnBuilder.last.disallowedApps);
        File pidFile = new File(app.getFilesDir(), "tun2socks-vpn.pid");
        // The first line of the pid file is the tun2socks process id, used to check that the
        // process is running now and stopped later.
        long tun2socks = Long.parseLong(Files.readAllLines(pidFile.toPath()).get(0));
        assertTrue(ProcessHandle.of(tun2socks).get().isAlive());
        proxy.JsocksNative soh = service(ProxyVPNService.class).mJsocksNative;
        // The SOCKS helper's handle is filled in asynchronously, so the test waits for it before
        // taking its process.
        runUntil(() -> soh.handle != null, 5000);
        Process sohProcess = soh.handle.process;

        app.startService(new Intent(app, ProxyVPNService.class).putExtra("EVENT_KEY", "DISCONNECT"));
        // A third event marks the disconnect: it must be EVENT_NOTCONNECTED, and the pid file must
        // be removed.
        runUntil(() -> events.size() > 2, 5000);
        assertEquals("EVENT_NOTCONNECTED", events.get(2));
        assertFalse(pidFile.exists());
        // ProcessHandle.of returns an empty Optional once the process is gone, so orElse(true)
        // counts a vanished process as stopped.
        runUntil(() -> ProcessHandle.of(tun2socks).map(p -> !p.isAlive()).orElse(true), 3000);
        assertFalse(ProcessHandle.of(tun2socks).map(ProcessHandle::isAlive).orElse(false));
        // the SOCKS helper stops too, and is not started again
        runUntil(() -> !soh.thread.isAlive(), 5000);
        // Both the helper's process and its thread must be down.
        assertFalse(sohProcess.isAlive() || soh.thread.isAlive());

        // speedplus mode: the ShadowsocksR daemons and the tunnelled DNS instead, as connectSpeedPlus sends it
        app.startService(new Intent(app, ProxyVPNService.class).putExtra("EVENT_KEY", "CONNECT")
                .putExtra("MODE_KEY", "CONNECT_SPEEDPLUS").putExtra("REMOTE_SERVER", "127.0.0.1").putExtra("REMOTE_PORT", 8388)
                .putExtra("REMOTE_ENCRYPTION", "aes-256-cfb").putExtra("REMOTE_PASSWORD", "secret").putExtra("REMOTE_PROTOCOL", "origin")
                .putExtra("REMOTE_OBFS", "plain").putExtra("REMOTE_OBFS_PARAM", "").putExtra("REMOTE_PROTOCOL_PARAM", ""));
        // The fourth event must be success for the speedplus connect.
        runUntil(() -> events.size() > 3, 10000);
        assertEquals("EVENT_SUCCESS", events.get(3));
        assertTrue(new File(app.getFilesDir(), "ssr-tunnel-vpn.pid").exists());
        app.startService(new Intent(app, ProxyVPNService.class).putExtra("EVENT_KEY", "DISCONNECT"));
        // The fifth event marks the second disconnect, after which the speedplus pid file is gone.
        runUntil(() -> events.size() > 4, 5000);
        assertFalse(new File(app.getFilesDir(), "ssr-tunnel-vpn.pid").exists());
    }
}
