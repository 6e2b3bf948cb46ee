/*
 * Runs a small hand-written HTTP/1.1 server and client over raw sockets to pass tickets between
 * devices on the same network. startServer binds a ServerSocket and starts a daemon accept loop,
 * which spawns one thread per connection to run handle. Those threads parse the request, read
 * exactly Content-Length bytes, and append to the shared inbox, while takeMessages empties it from
 * the bridge side. send posts to another device from its own thread and reports the numeric status
 * it gets back. Both directions use readLine, and handleOnDestroy closes the listener, which ends
 * its accept loop.
 */
package com.briririo;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Local-network transport between the POS and kitchen screens over plain
 * HTTP/1.1 sockets.
 *
 *   - inbound:  a server socket answers `GET /skillet/ping` and accepts
 *               `POST /skillet/ticket`, queueing `{ body, signature, from }`
 *               until takeMessages drains it.
 *
 *   - outbound: `send(host, port, body, signature)` posts one ticket to a
 *               private-network host and returns the response status.
 */
@CapacitorPlugin(name = "SkilletLocal")
public class SkilletLocalPlugin extends Plugin {
    /**
     * Error code for destinations outside the private ranges, so the web side can tell a refused
     * address from the "unreachable" failure.
     */
    private static final String NOT_LOCAL = "not_local";

    /**
     * Written by connection threads and drained by takeMessages. Iterating a synchronizedList is
     * not locked on its own, so every compound step takes the list's monitor explicitly.
     */
    private final List<JSObject> inbox = Collections.synchronizedList(new ArrayList<>());
    /**
     * Guarded by the plugin's monitor through the synchronized startServer and handleOnDestroy;
     * serverPort is set only after a bind succeeds.
     */
    private ServerSocket server;
    private int serverPort = 0;
    /**
     * When 500 messages are waiting, the oldest is dropped to make room, so the queue never grows
     * past this.
     */
    private static final int MAX_QUEUE = 500;
    /**
     * 262144 bytes; a larger declared Content-Length gets a 400 before any body is read.
     */
    private static final int MAX_BODY = 256 * 1024;

    // MARK: — Discovery

    /** This device's Wi-Fi address + listening port. */
    @PluginMethod
    public void localAddress(PluginCall call) {
        JSObject out = new JSObject();
        // Null when no up, non-loopback interface has a site-local IPv4 address.
        out.put("ip", wifiAddress());
        out.put("port", serverPort); // 0 until startServer runs
        call.resolve(out);
    }

    // MARK: — Inbound listener

    @PluginMethod
    public synchronized void startServer(PluginCall call) {
        int port = call.getInt("port", 8723);
        // Calling again with the same port while open is a no-op that reports the port; a
        // different port closes the old listener and binds anew.
        if (server != null && !server.isClosed() && serverPort == port) {
            JSObject ok = new JSObject();
            ok.put("port", serverPort);
            call.resolve(ok);
            return;
        }
        try {
            // Closing the old socket makes its accept loop throw, see it closed, and exit.
            if (server != null) server.close();
            server = new ServerSocket(port); // 0.0.0.0, so the LAN can reach it
            serverPort = port;
        } catch (Exception e) {
            call.reject("Couldn't listen on port " + port + ".", "listen_failed", e);
            return;
        }
        // Captured locally so each loop watches its own socket rather than whatever the field
        // holds after a later rebind.
        final ServerSocket srv = server;
        Thread t = new Thread(() -> {
            while (!srv.isClosed()) {
                try {
                    Socket client = srv.accept();
                    // One thread per client, so a slow sender (up to 5 s per read) cannot stall
                    // accept.
                    new Thread(() -> handle(client)).start();
                } catch (Exception e) {
                    // Accept errors on a still-open socket are ignored and the loop keeps
                    // accepting.
                    if (srv.isClosed()) break;
                }
            }
        });
        t.setDaemon(true);
        t.start();
        JSObject ok = new JSObject();
        ok.put("port", serverPort);
        call.resolve(ok);
    }

    /** Closes the listening socket, so a recreated activity can listen on the same port. */
    @Override
    protected synchronized void handleOnDestroy() {
        try {
            if (server != null) server.close();
        } catch (Exception ignored) {}
    }

    /** Drain what's arrived since the last call. */
    @PluginMethod
    public void takeMessages(PluginCall call) {
        JSArray out = new JSArray();
        // The copy and the clear happen under one lock, so a message added between them cannot be
        // lost.
        synchronized (inbox) {
            for (JSObject m : inbox) out.put(m);
            inbox.clear();
        }
        JSObject result = new JSObject();
        result.put("messages", out);
        call.resolve(result);
    }

    private void handle(Socket socket) {
        try (Socket s = socket) {
            // A read stalled for 5000 ms throws, lands in the catch below, and the connection
            // closes unanswered.
            s.setSoTimeout(5000);
            InputStream in = s.getInputStream();
            String requestLine = readLine(in);
            if (requestLine == null) return;
            // "POST /skillet/ticket HTTP/1.1" gives method POST and path /skillet/ticket; a query
            // string stays in the path, so "/skillet/ping?x" matches nothing.
            String[] parts = requestLine.split(" ");
            String method = parts.length > 0 ? parts[0] : "";
            String path = parts.length > 1 ? parts[1] : "";
            int contentLength = 0;
            String signature = "";
            String line;
            // Headers end at a blank line or end of stream; an over-long line also returns null
            // and ends the loop.
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon < 0) continue;
                // Names are compared lowercased; if a header repeats, its last value wins.
                String name = line.substring(0, colon).trim().toLowerCase();
                String value = line.substring(colon + 1).trim();
                // A non-numeric length throws, and the connection is closed without a response.
                if (name.equals("content-length")) contentLength = Integer.parseInt(value);
                if (name.equals("x-skillet-signature")) signature = value;
            }
            // Heartbeat — "the kitchen is here."
            if (method.equals("GET") && path.equals("/skillet/ping")) {
                respond(s, 200, "{\"skillet\":\"kitchen\"}");
                return;
            }
            // A POST without Content-Length keeps 0 and is refused here.
            if (!method.equals("POST") || !path.equals("/skillet/ticket") || contentLength <= 0 || contentLength > MAX_BODY) {
                respond(s, 400, "{\"error\":\"bad_request\"}");
                return;
            }
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] tmp = new byte[8192];
            // Each read is capped at the bytes still owed, so nothing past the declared body is
            // consumed. A body cut short by the client is dropped unanswered.
            while (buf.size() < contentLength) {
                int n = in.read(tmp, 0, Math.min(tmp.length, contentLength - buf.size()));
                if (n < 0) return;
                buf.write(tmp, 0, n);
            }
            JSObject msg = new JSObject();
            // Decoded only after the whole body is in, so a multi-byte character split across
            // reads stays intact.
            msg.put("body", new String(buf.toByteArray(), "UTF-8"));
            msg.put("signature", signature);
            msg.put("from", s.getInetAddress().getHostAddress());
            synchronized (inbox) {
                if (inbox.size() >= MAX_QUEUE) inbox.remove(0);
                inbox.add(msg);
            }
            respond(s, 202, "{\"ok\":true}");
        } catch (Exception e) {
            // dropped connection or malformed request — nothing to answer
        }
    }

    // MARK: — Outbound

    @PluginMethod
    public void send(PluginCall call) {
        String host = call.getString("host");
        int port = call.getInt("port", 8723);
        String body = call.getString("body", "");
        String signature = call.getString("signature", "");
        // Clamped to 500–10000 ms; for example 50 becomes 500, 30000 becomes 10000, and a missing
        // value is 2500.
        int timeout = Math.max(500, Math.min(call.getInt("timeoutMs", 2500), 10000));
        if (host == null) {
            call.reject("No address.", "invalid");
            return;
        }
        // Socket work runs off the bridge thread; only private, link-local
        // or loopback destinations are allowed.
        new Thread(() -> {
            try {
                // The check applies to the resolved address, so a name that resolves to a public
                // address is refused before any connection.
                InetAddress addr = InetAddress.getByName(host);
                if (!isPrivate(addr)) {
                    call.reject("Kitchen screens must be on the restaurant's own network.", NOT_LOCAL);
                    return;
                }
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                try (Socket s = new Socket()) {
                    // The same timeout bounds the connect and each later read.
                    s.connect(new InetSocketAddress(addr, port), timeout);
                    s.setSoTimeout(timeout);
                    String head =
                        "POST /skillet/ticket HTTP/1.1\r\n" +
                        "Host: " + host + ":" + port + "\r\n" +
                        "Content-Type: application/json\r\n" +
                        "X-Skillet-Signature: " + signature.replaceAll("[\r\n]", "") + "\r\n" +
                        "Content-Length: " + bytes.length + "\r\n" +
                        "Connection: close\r\n\r\n";
                    OutputStream out = s.getOutputStream();
                    out.write(head.getBytes(StandardCharsets.US_ASCII));
                    out.write(bytes);
                    out.flush();
                    // Read the status line so the caller sees the screen's answer.
                    String status = readLine(s.getInputStream());
                    String[] statusParts = status == null ? new String[0] : status.split(" ");
                    JSObject r = new JSObject();
                    // "HTTP/1.1 202 OK" yields 202; no status line yields 0; a non-numeric code
                    // throws and is reported as unreachable.
                    r.put("status", statusParts.length > 1 ? Integer.parseInt(statusParts[1]) : 0);
                    call.resolve(r);
                }
            } catch (Exception e) {
                call.reject("No answer from the kitchen screen at " + host + ".", "unreachable", e);
            }
        }).start();
    }

    // MARK: — HTTP/1.1 plumbing

    private static String readLine(InputStream in) throws Exception {
        // Reads one byte at a time, so nothing after the line is buffered away from the body read
        // that follows. Each byte becomes one char, CR is dropped, and LF ends the line; it
        // returns null past 8192 chars.
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') break;
            if (c != '\r') sb.append((char) c);
            if (sb.length() > 8192) return null;
        }
        // End of stream after some characters still returns that partial line.
        if (c == -1 && sb.length() == 0) return null;
        return sb.toString();
    }

    private static void respond(Socket s, int status, String json) throws Exception {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        // Only two reason phrases are used, so 202 is sent as "OK".
        String reason = status < 300 ? "OK" : "Bad Request";
        String head =
            "HTTP/1.1 " + status + " " + reason + "\r\n" +
            "Content-Type: application/json\r\n" +
            "Content-Length: " + bytes.length + "\r\n" +
            "Connection: close\r\n\r\n";
        OutputStream out = s.getOutputStream();
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.write(bytes);
        out.flush();
    }

    /** The device's own site-local IPv4 address, or null when there is none. */
    private static String wifiAddress() {
        try {
            // The first up, non-loopback interface with a site-local IPv4 address wins, in the
            // order the system lists interfaces.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
                    if (addr instanceof Inet4Address && addr.isSiteLocalAddress()) {
                        return addr.getHostAddress();
                    }
                }
            }
        } catch (Exception ignored) {}
        return null;
    }

    private static boolean isPrivate(InetAddress addr) {
        // For IPv4 this admits 10/8, 172.16/12, 192.168/16, 169.254/16 and 127/8.
        return addr.isSiteLocalAddress() || addr.isLinkLocalAddress() || addr.isLoopbackAddress();
    }
}
