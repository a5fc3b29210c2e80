/*
 * Starts an Android VPN whose traffic passes through local helper daemons to a remote server. The
 * start intent picks a mode: an SSR client, an SSR tunnel and pdnsd, or stunnel, pdnsd and a
 * native SOCKS wrapper. onStartCommand copies the intent extras into fields, the start methods
 * write config files into the files directory and pass command lines to System.exec, then startVPN
 * establishes the tun interface, launches tun2socks against local SOCKS port 5080 and hands it the
 * tun descriptor over a filesystem socket. killProcesses tears everything down using pid files
 * named "<daemon>-vpn.pid". Clients follow the state through one registered ConnectionCallback.
 */
package com.fendetor.Services;

import proxy.ConnectionCallback;
import proxy.JsocksNative;
import proxy.NetworkWatcher;

import android.content.Intent;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.VpnService;
import android.os.BaseBundle;
import android.os.Binder;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.util.Log;

import utils.VpnBuilderHelper;

import socks.SocksServer;

import com.fendetor.client.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.Locale;

import socks.ServerOptions;

import socks.AuthHandler;

import socks.ProxyCredentials;

import net.android.tunneling.System;

public class ProxyVPNService extends VpnService {
    private final String mTag = "VPNSERVICE";
    private final IBinder mBinder = new LocalBinder();
    /**
     * The established tun interface, or null when there is none; it is closed before a new one is
     * established and again in killProcesses.
     */
    private ParcelFileDescriptor mConnection = null;
    private VpnService.Builder mBuilder;

    /**
     * Becomes true only after the tun descriptor has reached tun2socks, and is reset by
     * killProcesses or a failed send.
     */
    private boolean isConnected = false;
    private ConnectionCallback mCallback;

    private Thread mJsocksThread;
    private SocksRunnable mJsocksRunnable;
    /**
     * Wrapper around libsoh.so used in stunnel mode; a new start or killProcesses stops the
     * previous instance.
     */
    public JsocksNative mJsocksNative;

    private String mMode;
    private final int mDnsPort = 8053;
    /**
     * Local SOCKS port that tun2socks connects to: the SSR client's local_port in SPEEDPLUS mode,
     * the SOCKS address in the native config and the listen port of SocksRunnable.
     */
    private final int mTun2SocksPort = 5080;
    /**
     * Local port of the SSR tunnel instance; pdnsd in SPEEDPLUS mode forwards queries here.
     */
    private final int mDnsTunnelPort = 7053;
    /**
     * Port that stunnel accepts on; the native wrapper's HTTP entry and SocksRunnable point to it.
     */
    private final int mStunnelPort = 8093;

    /**
     * Nine placeholders in this order: server, server_port, local_port, password, method,
     * protocol, obfs, obfs_param, protocol_param; every format call must pass its arguments in the
     * same order.
     */
    private final String mShadowsocksRConfig = "{\"server\": \"%s\", \"server_port\": %d, \"local_port\": %d, \"password\": \"%s\", \"method\":\"%s\", \"timeout\": 600, \"protocol\": \"%s\", \"obfs\": \"%s\", \"obfs_param\": \"%s\", \"protocol_param\": \"%s\"}";

    /**
     * These start empty, but Bundle.getString with no default returns null for a missing key, so
     * after a CONNECT they can be null and format writes "null".
     */
    private int mRemotePort = 0;
    private String mRemoteServer = "";
    private String mRemoteEncryption = "";
    private String mUsername = "";
    private String mPassword = "";
    private String mRemotePassword = "";
    private String mRemoteProtocol = "";
    private String mRemoteProtocolParam = "";
    private String mRemoteObfs = "";
    private String mRemoteObfsParam = "";

    /**
     * Runs the SSR client with local_port 5080, so it serves the SOCKS endpoint that tun2socks
     * uses; its pid file name matches the "ssr" entry in killProcesses.
     */
    private void startSpeedPlusDaemon() {
        final String speedPlusConfig = String.format(Locale.ENGLISH,
                mShadowsocksRConfig,
                mRemoteServer,
                mRemotePort,
                mTun2SocksPort,
                mRemotePassword,
                mRemoteEncryption,
                mRemoteProtocol,
                mRemoteObfs,
                mRemoteObfsParam,
                mRemoteProtocolParam
        );

        printToFile(
                new File(getFilesDir() + "/ssr-vpn.conf"),
                speedPlusConfig
        );

        // makeCommand joins these elements with spaces, so one element may hold several words.
        final String cmd[] = {
                getApplicationInfo().nativeLibraryDir + "/libssr.so",
                "-u",
                "-c", getFilesDir() + "/ssr-vpn.conf",
                "-f ", getFilesDir() + "/ssr-vpn.pid"
        };

        Log.d("VPNSERVICE", makeCommand(cmd));
        System.exec(makeCommand(cmd));
        Log.v(mTag, "[+] SpeedPlus Has been Started.");
    }

    /**
     * Same template with local_port 7053 and its own config and pid files, so the two SSR
     * instances do not overwrite each other and killProcesses finds this one under "ssr-tunnel".
     */
    private void startSpeedPlusTunnel() {
        final String speedPlusConfig = String.format(Locale.ENGLISH,
                mShadowsocksRConfig,
                mRemoteServer,
                mRemotePort,
                mDnsTunnelPort,
                mRemotePassword,
                mRemoteEncryption,
                mRemoteProtocol,
                mRemoteObfs,
                mRemoteObfsParam,
                mRemoteProtocolParam
        );

        printToFile(
                new File(getFilesDir() + "/ssr-tunnel.conf"),
                speedPlusConfig
        );

        final String cmd[] = {
                getApplicationInfo().nativeLibraryDir + "/libssr.so",
                "-u",
                "-c", getFilesDir() + "/ssr-tunnel.conf",
                "-f", getFilesDir() + "/ssr-tunnel-vpn.pid",
                "-L 208.67.222.222:53"
        };

        Log.d("VPNSERVICE", makeCommand(cmd));
        System.exec(makeCommand(cmd));
        Log.v(mTag, "[+] SpeedPlus Tunnel Has been Started.");
    }

    /**
     * Like startStunnelDaemon, but stunnel accepts on 5080 instead of 8093; it writes the same
     * config and pid file names.
     */
    private void startStunnelDaemonSocks5() {
        final String mStunnelConfig = String.format(Locale.ENGLISH,
                "pid = %s\n" + "[proxy]\n" + "accept = 127.0.0.1:%d\n" + "connect = %s:%d\n" + "client = yes\n",
                getFilesDir() + "/stunnel-vpn.pid",
                mTun2SocksPort,
                mRemoteServer,
                mRemotePort
        );

        printToFile(
                new File(getFilesDir() + "/stunnel-vpn.conf"),
                mStunnelConfig
        );

        final String cmd =
                getApplicationInfo().nativeLibraryDir + "/libstunnel.so " + getFilesDir() + "/stunnel-vpn.conf";

        System.exec(cmd);
        Log.v(mTag, "[+] Stunnel Daemon has been Started.");
        Log.v(mTag, cmd);
    }

    private void startStunnelDaemon() {
        final String mStunnelConfig = String.format(Locale.ENGLISH,
                "pid = %s\n" + "[proxy]\n" + "accept = 127.0.0.1:%d\n" + "connect = %s:%d\n" + "client = yes\n",
                getFilesDir() + "/stunnel-vpn.pid",
                mStunnelPort,
                mRemoteServer,
                mRemotePort
        );

        printToFile(
                new File(getFilesDir() + "/stunnel-vpn.conf"),
                mStunnelConfig
        );

        final String cmd =
                getApplicationInfo().nativeLibraryDir + "/libstunnel.so " + getFilesDir() + "/stunnel-vpn.conf";

        System.exec(cmd);
        Log.v(mTag, "[+] Stunnel Daemon has been Started.");
        Log.v(mTag, cmd);
    }

    /**
     * Stops any earlier Java SOCKS server by closing its server socket and interrupting its
     * thread, then starts a new one with the current username and password.
     */
    private void startSocksDaemon() {
        try {
            if (mJsocksThread != null && mJsocksRunnable != null) {
                final ServerSocket serverSocket = mJsocksRunnable.server.serverSocket;
                try {
                    if (serverSocket != null) {
                        serverSocket.close();
                    }
                } catch (IOException ignore) {
                }
                mJsocksThread.interrupt();
                mJsocksThread = null;
            }
        } catch (Exception e) {
        }

        mJsocksRunnable = new SocksRunnable(
                mUsername,
                mPassword
        );

        mJsocksThread = new Thread(mJsocksRunnable, "JSocks Thread");
        mJsocksThread.start();
    }

    /**
     * Stops a previous wrapper first: its handle is marked stopped and its process destroyed, and
     * its thread is interrupted and joined, so the old thread has ended before the new one starts.
     */
    private void startJSocksNative(String configPath) {
        if (mJsocksNative != null) {
            if (mJsocksNative.handle != null) {
                mJsocksNative.handle.stopped = true;
                mJsocksNative.handle.process.destroy();
            }

            try {
                if (mJsocksNative.thread != null) {
                    mJsocksNative.thread.interrupt();
                    mJsocksNative.thread.join();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        mJsocksNative = new JsocksNative(
                getApplicationInfo().nativeLibraryDir + "/libsoh.so",
                "-c", configPath
        );

        // The new thread starts only if the wrapper created one.
        if (mJsocksNative.thread != null) {
            mJsocksNative.thread.start();
        }
    }

    private void startSocksDaemonNative() {
        final String socksConfig = String.format(Locale.ENGLISH,

                "{\n" +
                        "    \"log\": {\n" +
                        "        \"dir\": \"%s\",\n" +
                        "        \"level\": \"none\"\n" +
                        "    },\n" +
                        "    \"settings\": {\n" +
                        "        \"readBufferSize\": 4096,\n" +
                        "        \"writeBufferSize\": 4096\n" +
                        "    },\n" +
                        "    \"proxies\": [\n" +
                        "        {\n" +
                        "            \"socks\": {\n" +
                        "                \"address\": \"127.0.0.1\",\n" +
                        "                \"port\": %d\n" +
                        "            },\n" +
                        "            \"http\": {\n" +
                        "                \"address\": \"127.0.0.1\",\n" +
                        "                \"port\": %d,\n" +
                        "                \"user\": \"%s\",\n" +
                        "                \"pass\": \"%s\"\n" +
                        "            }\n" +
                        "        }\n" +
                        "    ]\n" +
                        "}",

                getCacheDir(),
                mTun2SocksPort,
                mStunnelPort,
                mUsername,
                mPassword
        );

        final File configPath = new File(getFilesDir() + "/jsocks-vpn.conf");
        printToFile(configPath, socksConfig);

        startJSocksNative(configPath.getPath());
    }

    private void startTunneledDns() {
        final String mDnsConfig = String.format(Locale.ENGLISH,
                "global {\n" +
                        " perm_cache = 2048;\n" +
                        " cache_dir = \"%s\";\n" +
                        " server_ip = 0.0.0.0;\n" +
                        " server_port = %d;\n" +
                        " query_method = udp_tcp;\n" +
                        " run_ipv4 = on;\n" +
                        " min_ttl = 15m;\n" +
                        " max_ttl = 1w;\n" +
                        " timeout = 10;\n" +
                        " daemon = on;\n" +
                        " pid_file = \"%s\";\n" +
                        "}\n" +

                        "server {\n" +
                        " label = \"local-server\";\n" +
                        " ip = 127.0.0.1;\n" +
                        " port = %d;\n" +
                        " timeout = 3;\n" +
                        "}\n" +
                        "rr {\n" +
                        " name=localhost;\n" +
                        " reverse=on;\n" +
                        " a=127.0.0.1;\n" +
                        " owner=localhost;\n" +
                        " soa=localhost,root.localhost,42,86400,900,86400,86400;\n" +
                        "}\n",

                getFilesDir(),
                mDnsPort,
                getFilesDir() + "/pdnsd-vpn.pid",
                mDnsTunnelPort
        );
        printToFile(new File(getFilesDir() + "/pdnsd-vpn.conf"), mDnsConfig);

        final String cmd = getApplicationInfo().nativeLibraryDir + "/libpdnsd.so -c " + getFilesDir() + "/pdnsd-vpn.conf";

        System.exec(cmd);
        Log.v(mTag, "[+] DNS Daemon has been Started.");
        Log.v(mTag, cmd);
    }

    private void startStunnelDns() {
        final String mDnsConfig = String.format(Locale.ENGLISH,
                "global {\n" +
                        " perm_cache = 2048;\n" +
                        " cache_dir = \"%s\";\n" +
                        " server_ip = 0.0.0.0;\n" +
                        " server_port = %d;\n" +
                        " query_method = udp_only;\n" +
                        " run_ipv4 = on;\n" +
                        " min_ttl = 15m;\n" +
                        " max_ttl = 1d;\n" +
                        " timeout = 5;\n" +
                        " daemon = on;\n" +
                        " pid_file = \"%s\";\n" +
                        "}\n" +

                        "server {\n" +
                        " label =\"localhost\";\n" +
                        " ip = 127.0.0.1;\n" +
                        " port = 15353;\n" +
                        " proxy_only = on; timeout = 5;\n" +
                        "}\n" +
                        "rr {\n" +
                        " name=localhost;\n" +
                        " reverse=on;\n" +
                        " a=127.0.0.1;\n" +
                        " owner=localhost;\n" +
                        " soa=localhost,root.localhost,42,86400,900,86400,86400;\n" +
                        "}\n",
                getFilesDir(),
                mDnsPort,
                getFilesDir() + "/pdnsd-vpn.pid"
        );

        // Same config and pid file names as startTunneledDns, so each mode overwrites the other's
        // files and killProcesses finds either one under "pdnsd".
        printToFile(new File(getFilesDir() + "/pdnsd-vpn.conf"), mDnsConfig);

        final String cmd = getApplicationInfo().nativeLibraryDir + "/libpdnsd.so -c " + getFilesDir() + "/pdnsd-vpn.conf";

        System.exec(cmd);
        Log.v(mTag, cmd);
        Log.v(mTag, "[+] DNS Daemon Has been Started.");
    }

    /**
     * Joins the arguments, each followed by a space, so {"a", "-c", "x"} gives "a -c x " and an
     * empty array gives "".
     */
    private String makeCommand(String args[]) {
        String output = "";
        for (int i = 0; i < args.length; i++) {
            output = output + args[i] + " ";
        }
        return output;
    }

    private void startVPN() {
        mBuilder = new VpnService.Builder();

        mBuilder
                .setSession("FendeTor")
                .setMtu(1500)
                .addAddress("26.26.26.1", 24)
                .addDnsServer("4.2.2.4");

        try {
            // Keeps this package's own traffic outside the tunnel; a failure here or in
            // VpnBuilderHelper is only reported as a log event, and building goes on.
            mBuilder.addDisallowedApplication(getPackageName());
            VpnBuilderHelper.apply(this, mBuilder);
        } catch (Exception e) {
            notifyCallback(e.getMessage(), "EVENT_LOG");
        }

        String cidrs[] = getResources().getStringArray(R.array.gfw_route);
        try {
            mBuilder.addRoute("0.0.0.0", 0);
        } catch (Exception e) {
            mBuilder.addRoute("8.8.0.0", 16);
            for (int i = 0; i < cidrs.length; i++) {
                String[] split = cidrs[i].split("/");
                mBuilder.addRoute(split[0], Integer.valueOf(split[1]));
            }
        }

        try {
            // A second connect replaces the interface, so the previous one is closed first.
            if (mConnection != null) {
                mConnection.close();
            }
        } catch (IOException ignore) {
        }
        try {
            // establish returns null when the app is not prepared for VPN use; an
            // IllegalStateException is reported as an error, and both cases end the method below.
            mConnection = mBuilder.establish();
        } catch(IllegalStateException e) {
            notifyCallback(e.getMessage(), "EVENT_ERROR");
            mConnection = null;
        }

        if (mConnection == null)
            return;

        Log.v(mTag, "[+] tun2socks Daemon has been Started.");

        // The integer is used only in the --tunfd argument; the descriptor itself is sent to
        // tun2socks over the socket file later.
        final int fd = mConnection.getFd();
        final File sockFile = new File(getFilesDir().getPath(), "sock_file") ;
        // A stale socket file is removed so tun2socks can create a fresh one at the same path; rm
        // is the fallback if delete fails.
        if (sockFile.exists()) { if (!sockFile.delete()) System.exec("rm -rf " + sockFile.getAbsolutePath()); }
        // Each element holds one option and its value, and makeCommand joins them; --dnsgw points
        // DNS at the interface address and pdnsd's port.
        final String cmdArgs[] = {
                getApplicationInfo().nativeLibraryDir + "/libtun2socks.so",
                "--netif-ipaddr 26.26.26.2",
                "--netif-netmask 255.255.255.0",
                String.format(Locale.ROOT, "--socks-server-addr 127.0.0.1:%d", mTun2SocksPort),
                String.format(Locale.ROOT, "--tunfd %d", fd),
                "--tunmtu 1500",
                "--loglevel 5",
                String.format("--pid %s/tun2socks-vpn.pid", getFilesDir().getPath()),
                "--logger stdout",
                "--enable-udprelay",
                String.format("--sock-path %s", sockFile.getAbsolutePath()),
                String.format(Locale.ENGLISH, "--dnsgw %s:%d", "26.26.26.1", mDnsPort)
        };

        Log.d("Tun2socks", makeCommand(cmdArgs));
        System.exec(makeCommand(cmdArgs));
        // With 5 retries of 500 ms each, tun2socks has about 2.5 s to create the socket; on
        // failure everything is torn down and the service stops.
        if (sendFd(Collections.singletonList(mConnection.getFileDescriptor()).toArray(new FileDescriptor[0]), sockFile, 5)) {
            isConnected = true;
            notifyCallback("TUN2SOCKS ESTABLISHED", "EVENT_SUCCESS");
            NetworkWatcher.start(this);
        } else {
            isConnected = false;
            notifyCallback("Unable to send FD", "EVENT_ERROR");
            killProcesses();
            stopSelf();
        }
    }

    /**
     * Each attempt waits 500 ms, connects to the filesystem socket, attaches the descriptors and
     * writes one byte, because attached descriptors go out only with written data. It returns true
     * on the first success; any exception moves on to the next try, and retries of 0 or less
     * returns false at once.
     */
    public static boolean sendFd(FileDescriptor[] fd, File sockFile, int retries) {
        final LocalSocket localSkt = new LocalSocket();
        final LocalSocketAddress localSktAddr = new LocalSocketAddress(sockFile.getAbsolutePath(), LocalSocketAddress.Namespace.FILESYSTEM);
        for (int i = 0; i < retries; i++) {
            try {
                Thread.sleep(500);
                localSkt.connect(localSktAddr);
                localSkt.setFileDescriptorsForSend(fd);
                localSkt.getOutputStream().write(42);
                localSkt.close();
                return true;
            } catch (Exception ignore) {
                continue;
            }
        }
        try {
            localSkt.close();
        } catch (IOException ignore) {
        }
        return false;
    }

    /**
     * For each daemon name it reads a pid from the first line of <name>-vpn.pid and kills it. A
     * missing file or a bad number throws into the empty catch, but the finally still runs pkill
     * on the name.
     */
    public void killProcesses() {
        String[] daemons = { "ss-local", "ss-tunnel", "pdnsd", "tun2socks", "stunnel", "ssr", "ssr-tunnel" };
        for (String daemon : daemons) {
            try {
                final File pidPath = new File(getFilesDir() + "/" + daemon + "-vpn.pid");
                final BufferedReader bufferedReader = new BufferedReader(new FileReader(pidPath));
                Integer pid = Integer.valueOf(bufferedReader.readLine());
                bufferedReader.close();

                Process.killProcess(pid);
                System.exec("kill -9 " + pid);

                if (!pidPath.delete())
                    System.exec("rm -rf " + pidPath.getAbsolutePath());

            } catch (Exception e) {

            } finally {
                System.exec("pkill -9 " + daemon);
            }
        }
        try {
            // The Java SOCKS server is stopped by closing its socket; the fields are cleared in
            // finally even when that throws.
            final ServerSocket serverSocket = mJsocksRunnable.server.serverSocket;
            try {
                if (serverSocket != null) {
                    serverSocket.close();
                }
            } catch (IOException ignore) {
            }
            mJsocksThread.interrupt();
        } catch (Exception e) {
            // the SOCKS server may never have been started
        } finally {
            mJsocksThread = null;
            mJsocksRunnable = null;
        }
        // The native SOCKS wrapper of stunnel mode: stopped, so its thread does not start it again.
        if (mJsocksNative != null) {
            // Unlike startJSocksNative, the thread is only interrupted here, not joined.
            if (mJsocksNative.handle != null) {
                mJsocksNative.handle.stopped = true;
                mJsocksNative.handle.process.destroy();
            }
            if (mJsocksNative.thread != null) {
                mJsocksNative.thread.interrupt();
            }
            mJsocksNative = null;
        }
        // Closing the tun descriptor removes the VPN interface.
        try {
            if (mConnection != null) {
                mConnection.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mConnection = null;
        isConnected = false;
        // The callback still fires after stopSelf, because mCallback is kept separately from the
        // service's lifecycle.
        stopSelf();
        notifyCallback("", "EVENT_NOTCONNECTED");
    }

    public boolean isConnected() {
        return isConnected;
    }

    /**
     * PrintWriter creates or truncates the file, and println adds a trailing newline; if the file
     * cannot be opened the error is only printed, so the daemon reads whatever file already
     * exists.
     */
    private void printToFile(File file, String content) {
        try {
            final PrintWriter bw = new PrintWriter(file);
            bw.println(content);
            bw.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Descriptor-number variant: it waits 500 ms once, then calls System.sendfd with no delay
     * between tries. Any result other than -1 succeeds; tries is checked before it grows, so seven
     * calls returning -1 give false.
     */
    public boolean sendFd(int fd) {
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        int tries = 0;
        while (System.sendfd(fd, getFilesDir().getPath() + "/sock_file") == -1) {
            if (tries > 5) return false;
            tries += 1;
        }
        return true;
    }

    /**
     * Only the event name reaches the callback; the data message is not passed on.
     */
    private void notifyCallback(String data, String event) {
        if (mCallback != null) {
            mCallback.onEvent(event);
        }
    }

    /**
     * Replaces any earlier callback and sends the current state to it at once.
     */
    public void registerCallback(ConnectionCallback callback) {
        mCallback = callback;
        mCallback.onEvent(isConnected() ? "EVENT_SUCCESS" : "EVENT_NOTCONNECTED");
    }

    public void unregisterCallback() {
        mCallback = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A bind with VpnService.SERVICE_INTERFACE is the platform's own and goes to super; other
        // binds get LocalBinder for in-process access.
        if (SERVICE_INTERFACE.equals(intent != null ? intent.getAction() : null))
            return super.onBind(intent);

        return mBinder;
    }

    @Override
    public void onRevoke() {
        super.onRevoke();
        killProcesses();
        isConnected = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getExtras() != null) {
            final BaseBundle bundle = intent.getExtras();
            // A bundle without EVENT_KEY counts as DISCONNECT.
            final String newKey = bundle.getString("EVENT_KEY", "DISCONNECT");

            if (newKey.equals("CONNECT")) {
                // With no MODE_KEY the mode is stunnel; getInt gives 0 for a missing REMOTE_PORT.
                mMode = bundle.getString("MODE_KEY", "CONNECT_STUNNEL");

                mRemoteServer = bundle.getString("REMOTE_SERVER");
                mRemotePort = bundle.getInt("REMOTE_PORT");

                if (mMode.equals("CONNECT_SPEEDPLUS")) {
                    mRemoteEncryption = bundle.getString("REMOTE_ENCRYPTION");
                    mRemotePassword = bundle.getString("REMOTE_PASSWORD");

                    mRemoteObfs = bundle.getString("REMOTE_OBFS");
                    mRemoteObfsParam = bundle.getString("REMOTE_OBFS_PARAM");
                    mRemoteProtocol = bundle.getString("REMOTE_PROTOCOL");
                    mRemoteProtocolParam = bundle.getString("REMOTE_PROTOCOL_PARAM");

                    // Daemons start first and startVPN follows at once; nothing waits for them,
                    // and the tun2socks handoff has its own retries.
                    startSpeedPlusDaemon();
                    startSpeedPlusTunnel();
                    startTunneledDns();
                } else if (mMode.equals("CONNECT_STUNNEL")) {
                    mUsername = bundle.getString("LOCAL_USERNAME");
                    mPassword = bundle.getString("LOCAL_PASSWORD");

                    startStunnelDaemon();
                    startStunnelDns();
                    startSocksDaemonNative();
                } else {
                    // An unknown mode returns without a VPN, although the server and port fields
                    // are already overwritten.
                    return START_STICKY;
                }

                startVPN();
            } else if (newKey.equals("DISCONNECT")) {
                killProcesses();
            }
        }

        return START_STICKY;
    }

    public final class SocksRunnable implements Runnable {
        public String username, password;
        public SocksServer server;

        public SocksRunnable(String username, String password) {
            this.username = username;
            this.password = password;
        }

        @Override
        public final void run() {
            final String username = this.username;
            final String password = this.password;

            try {
                ServerOptions newOptions = new ServerOptions();
                AuthHandler newAuthHandler = new AuthHandler();
                newAuthHandler.init();

                synchronized (newOptions) {
                    newOptions.methods.addElement(newAuthHandler);
                    newOptions.handlers.addElement(null);
                }

                // server is set before listen is called, so another thread can reach its
                // serverSocket and close it.
                this.server = new SocksServer(newOptions);
                final String authString = String.format("%s:%s", username, password);
                // upstream is the local stunnel endpoint
                SocksServer.serverHost = "127.0.0.1";
                SocksServer.serverPort = mStunnelPort;
                SocksServer.config = new ProxyCredentials(authString);
                this.server.listen(mTun2SocksPort);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * getService gives in-process clients the running service instance.
     */
    public final class LocalBinder extends Binder {
        public LocalBinder() {
            // nothing
        }

        public ProxyVPNService getService() {
            return ProxyVPNService.this;
        }
    }
}
