/*
 * Accepts local SOCKS5 clients on loopback and serves each one on its own thread. For each client
 * it agrees on a method from options, reads the request, and opens a tunnel with an HTTP CONNECT
 * to the upstream proxy. Two relay threads then copy bytes both ways until either side ends.
 * serverHost, serverPort and config are static, so every instance shares them, and they are read
 * only when a CONNECT is handled. options is read under its own lock while clients are served.
 */
package socks;

import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * The app's SOCKS5 server: each CONNECT is forwarded through the upstream HTTP proxy
 * serverHost:serverPort with an HTTP CONNECT that carries config's credentials. listen() serves
 * until serverSocket is closed.
 */
public final class SocksServer {
    /**
     * Shared by every instance and read once for each request, so a change applies to the next
     * CONNECT and not to tunnels already open.
     */
    public static String serverHost;
    public static int serverPort;
    public static ProxyCredentials config;

    /**
     * Set by listen; closing it makes the blocked accept throw, which ends the loop.
     */
    public ServerSocket serverSocket;
    private final ServerOptions options;

    public SocksServer(ServerOptions options) {
        this.options = options;
    }

    public void listen(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        while (!serverSocket.isClosed()) {
            final Socket client;
            try {
                // An IOException from accept is taken as the socket having been closed and stops
                // listening.
                client = serverSocket.accept();
            } catch (IOException closed) {
                break;
            }
            // One thread per client, so a long tunnel never holds up the next accept.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        serve(client);
                    } catch (IOException e) {
                        Log.d("SocksServer", "client ended: " + e);
                    } finally {
                        // Closing the client here also ends the upstream-to-client relay that
                        // writes into it.
                        close(client);
                    }
                }
            }, "SocksServer client").start();
        }
    }

    private void serve(Socket client) throws IOException {
        DataInputStream in = new DataInputStream(client.getInputStream());
        OutputStream out = client.getOutputStream();
        // greeting: VER NMETHODS METHODS; the first method of the options that the client offers
        if (in.readUnsignedByte() != 5) {
            return;
        }
        // NMETHODS sizes the list; zero gives an empty list, nothing matches, and 0xFF is
        // answered.
        byte[] offered = new byte[in.readUnsignedByte()];
        in.readFully(offered);
        int method = 0xFF;
        // The options' order wins over the client's, and the 0xFF guard keeps the first match; for
        // example, options {0x00} and an offer of {0x02, 0x00} pick 0x00.
        synchronized (options) {
            for (AuthHandler handler : options.methods) {
                for (byte m : offered) {
                    if (method == 0xFF && (m & 0xFF) == handler.method) {
                        method = handler.method;
                    }
                }
            }
        }
        out.write(new byte[] {5, (byte) method});
        if (method == 0xFF) {
            return;
        }
        // request: VER CMD RSV ATYP DST.ADDR DST.PORT
        byte[] head = new byte[4];
        in.readFully(head);
        String host;
        // ATYP 1 is 4 IPv4 bytes and ATYP 4 is 16 IPv6 bytes, both turned into a numeric literal.
        if (head[3] == 1 || head[3] == 4) {
            byte[] address = new byte[head[3] == 1 ? 4 : 16];
            in.readFully(address);
            host = InetAddress.getByAddress(address).getHostAddress();
        } else if (head[3] == 3) {
            byte[] name = new byte[in.readUnsignedByte()];
            in.readFully(name);
            host = new String(name, StandardCharsets.US_ASCII);
        } else {
            // Code 8 is "address type not supported".
            reply(out, 8);
            return;
        }
        // The port is read before the command is checked, so the whole request is consumed before
        // any reply; it is big-endian, 0 to 65535.
        int port = in.readUnsignedShort();
        // Only CMD 1 (CONNECT) is served; BIND and UDP ASSOCIATE get code 7, "command not
        // supported".
        if (head[1] != 1) {
            reply(out, 7);
            return;
        }
        Socket upstream = new Socket(serverHost, serverPort);
        try {
            String target = (host.indexOf(':') >= 0 ? "[" + host + "]" : host) + ":" + port;
            upstream.getOutputStream().write(("CONNECT " + target + " HTTP/1.1\r\nHost: " + target
                    + "\r\nProxy-Authorization: " + config.proxyAuthorization() + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            String status = readHead(upstream.getInputStream());
            // Any status but 200 fails, e.g. "HTTP/1.1 407 ..." answers code 5; an empty head from
            // an early close fails as well.
            if (!status.matches("HTTP/1\\.[01] 200.*")) {
                reply(out, 5);
                return;
            }
            reply(out, 0);
            // Upstream-to-client runs detached; the client-to-upstream copy is joined, so serve
            // returns only once the client's side ends.
            relay(upstream.getInputStream(), out, client);
            relay(in, upstream.getOutputStream(), upstream).join();
        } catch (InterruptedException e) {
            // Restores the interrupt flag that join cleared.
            Thread.currentThread().interrupt();
        } finally {
            // Closing upstream also ends the detached upstream-to-client relay.
            close(upstream);
        }
    }

    /** Reads the proxy's answer up to the empty line; returns its status line. */
    private static String readHead(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        // Reads one byte at a time, so no tunnel bytes after the blank line are consumed before
        // relaying starts.
        while (!head.toString().endsWith("\r\n\r\n")) {
            int c = in.read();
            if (c < 0) {
                break;
            }
            head.append((char) c);
        }
        return head.toString().split("\r\n", 2)[0];
    }

    private static void reply(OutputStream out, int code) throws IOException {
        // Ten bytes: VER, REP, RSV, ATYP 1, then an all-zero IPv4 BND.ADDR and BND.PORT.
        out.write(new byte[] {5, (byte) code, 0, 1, 0, 0, 0, 0, 0, 0});
    }

    /** Copies from in to out on a thread of its own; at the end, the socket written to is closed. */
    private static Thread relay(final InputStream in, final OutputStream out, final Socket to) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[4096];
                try {
                    // Stops at end of stream (-1).
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                        // Each chunk is flushed at once so small interactive writes are not held
                        // back.
                        out.flush();
                    }
                } catch (IOException ignore) {
                } finally {
                    // Closing the written-to socket makes the opposite direction's read fail, so
                    // both relays end.
                    close(to);
                }
            }
        }, "SocksServer relay");
        thread.start();
        return thread;
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignore) {
        }
    }
}
