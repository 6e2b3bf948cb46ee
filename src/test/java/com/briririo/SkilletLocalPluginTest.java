/*
 * Drives the SkilletLocal plugin through the bridge and talks to its HTTP listener over raw
 * loopback sockets. The tests cover the port it reports, answers to ping and ticket posts, refused
 * requests, and rebinding when the port changes or the activity is recreated. They also cover the
 * bounded message queue that takeMessages drains, and the send method posting to a listener. Each
 * test picks its port with freePort().
 */
package com.briririo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class SkilletLocalPluginTest extends BridgeTestBase {
    /**
     * A bare GET with no body, used to check that a listener is up.
     */
    private static final String PING = "GET /skillet/ping HTTP/1.1\r\n\r\n";

    private JSONObject startServer(int port) throws Exception {
        return call("SkilletLocal", "startServer", new JSONObject().put("port", port));
    }

    private JSONArray takeMessages() throws Exception {
        return data(call("SkilletLocal", "takeMessages", new JSONObject())).getJSONArray("messages");
    }

    /** Sends one raw request to the listener and returns the whole response. */
    private static String http(int port, String request) throws Exception {
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
            OutputStream out = s.getOutputStream();
            out.write(request.getBytes(StandardCharsets.UTF_8));
            out.flush();
            // readAllBytes returns only when the listener closes the connection, so each helper
            // call is one request and one response.
            return new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String post(int port, String path, String headers, String body) throws Exception {
        // Content-Length counts UTF-8 bytes rather than characters. For example, the body
        // {"t":"é"} is 9 characters but 10 bytes.
        return http(port, "POST " + path + " HTTP/1.1\r\n" + headers
            + "Content-Length: " + body.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + body);
    }

    @Test
    public void localAddressGivesASiteLocalIpv4AndTheListeningPort() throws Exception {
        JSONObject before = data(call("SkilletLocal", "localAddress", new JSONObject()));
        // Before any server starts, the reported port is 0.
        assertEquals(0, before.getInt("port"));
        // The ip field may be absent, for example when no site-local interface exists, so it is
        // checked only when present.
        if (before.has("ip")) assertTrue(InetAddress.getByName(before.getString("ip")).isSiteLocalAddress());
        int port = freePort();
        startServer(port);
        assertEquals(port, data(call("SkilletLocal", "localAddress", new JSONObject())).getInt("port"));
    }

    @Test
    public void listenerAnswersPingQueuesTicketsAndRefusesTheRest() throws Exception {
        int port = freePort();
        assertEquals(port, data(startServer(port)).getInt("port"));

        String ping = http(port, PING);
        assertTrue(ping, ping.startsWith("HTTP/1.1 200 ") && ping.endsWith("{\"skillet\":\"kitchen\"}"));

        String ticket = post(port, "/skillet/ticket", "x-skillet-signature: sig-1\r\n", "{\"t\":\"é\"}");
        assertTrue(ticket, ticket.startsWith("HTTP/1.1 202 ") && ticket.endsWith("{\"ok\":true}"));
        JSONObject queued = takeMessages().getJSONObject(0);
        // The é comes through unchanged, which shows the body is decoded as UTF-8.
        assertEquals("{\"t\":\"é\"}", queued.getString("body"));
        assertEquals("sig-1", queued.getString("signature"));
        // The sender's address is recorded, and here that is the loopback address.
        assertEquals("127.0.0.1", queued.getString("from"));

        String bad = "HTTP/1.1 400 Bad Request";
        // An unknown path, an empty ticket body, a large declared length with no body sent, and a
        // GET on the ticket path must each get 400.
        assertTrue(post(port, "/skillet/other", "", "{}").startsWith(bad));
        assertTrue(post(port, "/skillet/ticket", "", "").startsWith(bad));
        assertTrue(http(port, "POST /skillet/ticket HTTP/1.1\r\nContent-Length: 262145\r\n\r\n").startsWith(bad));
        assertTrue(http(port, "GET /skillet/ticket HTTP/1.1\r\n\r\n").startsWith(bad));
        // None of the refused requests added anything to the queue.
        assertEquals(0, takeMessages().length());
    }

    @Test
    public void startServerReusesTheSamePortReplacesAnotherAndFailsOnATakenOne() throws Exception {
        int first = freePort();
        startServer(first);
        assertEquals(first, data(startServer(first)).getInt("port"));
        int second = freePort();
        assertEquals(second, data(startServer(second)).getInt("port"));
        assertTrue(http(second, PING).startsWith("HTTP/1.1 200 "));
        // After the port changes, the old port has no listener, so connecting to it fails.
        assertThrows(ConnectException.class, () -> http(first, PING));
        // A recreated activity's new plugin listens on the port the destroyed one held.
        controller.pause().stop().destroy();
        start();
        assertEquals(second, data(startServer(second)).getInt("port"));
        // The test keeps this socket open, so the plugin cannot bind the port and reports
        // listen_failed.
        try (ServerSocket taken = new ServerSocket(0)) {
            assertEquals("listen_failed", errorCode(startServer(taken.getLocalPort())));
        }
    }

    @Test
    public void takeMessagesDrainsTheNewestFiveHundredOldestFirst() throws Exception {
        int port = freePort();
        startServer(port);
        // The loop sends 501 tickets, numbered 0 to 500. With only the newest 500 kept, ticket 0
        // is dropped, index 0 holds "ticket 1" and index 499 holds "ticket 500". The second drain
        // then returns nothing.
        for (int i = 0; i <= 500; i++) post(port, "/skillet/ticket", "", "ticket " + i);
        JSONArray messages = takeMessages();
        assertEquals(500, messages.length());
        assertEquals("ticket 1", messages.getJSONObject(0).getString("body"));
        assertEquals("ticket 500", messages.getJSONObject(499).getString("body"));
        assertEquals(0, takeMessages().length());
    }

    @Test
    public void sendPostsToAListenerAndReturnsItsStatus() throws Exception {
        int port = freePort();
        startServer(port);
        // The plugin posts to its own listener, so the body and signature it sent can be read back
        // with takeMessages.
        JSONObject sent = call("SkilletLocal", "send", new JSONObject().put("host", "127.0.0.1")
            .put("port", port).put("body", "{\"order\":7}").put("signature", "abc"));
        assertEquals(202, data(sent).getInt("status"));
        JSONObject landed = takeMessages().getJSONObject(0);
        assertEquals("{\"order\":7}", landed.getString("body"));
        assertEquals("abc", landed.getString("signature"));
    }

    @Test
    public void sendRejectsNoHostPublicAddressesAndSilentPorts() throws Exception {
        assertEquals("invalid", errorCode(call("SkilletLocal", "send", new JSONObject().put("body", "x"))));
        assertEquals("not_local", errorCode(call("SkilletLocal", "send",
            new JSONObject().put("host", "0.0.0.0").put("body", "x"))));
        assertEquals("unreachable", errorCode(call("SkilletLocal", "send",
            new JSONObject().put("host", "127.0.0.1").put("port", freePort()).put("body", "x"))));
    }
}
