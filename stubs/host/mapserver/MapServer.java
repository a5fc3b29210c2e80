/*
 * Stand-in for the Map protocol's VPN server, which can't be had here: a small TCP server on this
 * machine speaking the plain line protocol of the native session stand-in (stubs/jni/myssl2.c, whose
 * top comment describes it). A HELLO opens a session with a new id (sent as the midc cookie); a
 * CONFIG with a known id gets that session's tunnel settings (address from this server's pool
 * 10.9.0.0/24, one per session, its netmask, MTU and DNS servers); an unknown id is refused. After
 * the config the connection carries length-prefixed IP packets, which the stand-in reads and drops.
 */
package mapserver;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class MapServer {
    public static final String NETMASK = "255.255.255.0";
    public static final int MTU = 1400;
    public static final String[] DNS = {"1.1.1.1", "8.8.8.8"};

    /** The ids of the sessions opened. */
    public final Set<String> sessions = ConcurrentHashMap.newKeySet();
    /** Session id -> the tunnel address given to it. */
    public final Map<String, String> addresses = new ConcurrentHashMap<>();
    private final AtomicInteger nextHost = new AtomicInteger(0);
    private final SecureRandom random = new SecureRandom();
    private final ServerSocket serverSocket;
    private volatile boolean running;

    public MapServer(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    public MapServer start() {
        running = true;
        Thread acceptor = new Thread(() -> {
            while (running) {
                try {
                    Socket socket = serverSocket.accept();
                    Thread worker = new Thread(() -> serve(socket), "MapServer-session");
                    worker.setDaemon(true);
                    worker.start();
                } catch (IOException e) {
                    // the server socket closed: stop() ends the loop
                }
            }
        }, "MapServer");
        acceptor.setDaemon(true);
        acceptor.start();
        return this;
    }

    public void stop() {
        running = false;
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            String session = null;
            while (true) {
                String line = readLine(in);
                if (line == null) {
                    return;
                }
                String[] words = line.trim().split(" ");
                if (words[0].equals("HELLO") && words.length >= 2) {
                    session = newSessionId();
                    sessions.add(session);
                    write(out, "MAP/1 200 OK\nSet-Cookie: midc=" + session + "; Path=/\n\n");
                } else if (words[0].equals("CONFIG") && words.length >= 2) {
                    String id = words[1];
                    if (!sessions.contains(id)) {
                        write(out, "MAP/1 403 Forbidden\n\n");
                        return;
                    }
                    String address = addresses.computeIfAbsent(id, k -> "10.9.0." + (nextHost.getAndIncrement() % 253 + 2));
                    StringBuilder reply = new StringBuilder("MAP/1 200 OK\n")
                            .append("MA-Address: ").append(address).append('\n')
                            .append("MA-Netmask: ").append(NETMASK).append('\n')
                            .append("MA-MTU: ").append(MTU).append('\n');
                    for (String dns : DNS) {
                        reply.append("MA-DNS: ").append(dns).append('\n');
                    }
                    write(out, reply.append('\n').toString());
                    relayPackets(new DataInputStream(in));
                    return;
                } else {
                    write(out, "MAP/1 400 Bad Request\n\n");
                    return;
                }
            }
        } catch (IOException e) {
            // the session ended
        }
    }

    /** The data phase: length-prefixed packets from the client, read and dropped until it closes. */
    private void relayPackets(DataInputStream in) throws IOException {
        while (true) {
            int length;
            try {
                length = in.readUnsignedShort();
            } catch (IOException end) {
                return;
            }
            in.skipNBytes(length);
        }
    }

    private String newSessionId() {
        byte[] bytes = new byte[12];
        random.nextBytes(bytes);
        StringBuilder id = new StringBuilder();
        for (byte b : bytes) {
            id.append(String.format("%02x", b & 0xff));
        }
        return id.toString();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                return line.toString(StandardCharsets.UTF_8).replace("\r", "");
            }
            line.write(c);
        }
        return line.size() > 0 ? line.toString(StandardCharsets.UTF_8) : null;
    }

    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }
}
