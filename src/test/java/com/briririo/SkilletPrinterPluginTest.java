/*
 * Drives the SkilletPrinter plugin through the bridge. A loopback ServerSocket plays the printer,
 * and the test checks that the bytes it receives match the base64 payload. Other tests check the
 * error codes for missing fields, addresses off the local network, a port with no listener and
 * undecodable data.
 */
package com.briririo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

public class SkilletPrinterPluginTest extends BridgeTestBase {
    /**
     * A valid base64 payload of one byte, for tests where only the host or port matters.
     */
    private static final String ONE_BYTE = Base64.getEncoder().encodeToString(new byte[] {1});

    private JSONObject print(Object host, int port, Object data) throws Exception {
        // putOpt leaves out null values, so a null host or data means the key is absent rather
        // than present as JSON null.
        return call("SkilletPrinter", "print",
            new JSONObject().putOpt("host", host).put("port", port).putOpt("data", data).put("timeoutMs", 2000));
    }

    @Test
    public void pingAnswersItsVersion() throws Exception {
        assertEquals(1, data(call("SkilletPrinter", "ping", new JSONObject())).getInt("version"));
    }

    @Test
    public void printDeliversTheDecodedBytesOverOneConnection() throws Exception {
        byte[] receipt = {0x1b, 0x40, 'H', 'i', '\n', 0x1d, 0x56, 0x00};
        // Bound to loopback with a backlog of 1, the socket stands in for a single printer.
        try (ServerSocket printer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The accept runs off the test thread because call() holds that thread while it polls
            // for the plugin's reply.
            CompletableFuture<byte[]> received = CompletableFuture.supplyAsync(() -> {
                try (Socket s = printer.accept(); InputStream in = s.getInputStream()) {
                    // readAllBytes ends only when the plugin closes its connection, so this test
                    // also shows the plugin closes the connection after writing.
                    return in.readAllBytes();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            data(print("127.0.0.1", printer.getLocalPort(), Base64.getEncoder().encodeToString(receipt)));
            assertArrayEquals(receipt, received.get(5, TimeUnit.SECONDS));
        }
    }

    @Test
    public void printRejectsMissingFieldsAndAddressesOffTheLocalNetwork() throws Exception {
        assertEquals("invalid", errorCode(print(null, 9100, ONE_BYTE)));
        // An empty host string is refused with "invalid", the same as a missing host.
        assertEquals("invalid", errorCode(print("", 9100, ONE_BYTE)));
        assertEquals("invalid", errorCode(print("127.0.0.1", 9100, null)));
        assertEquals("not_local", errorCode(print("0.0.0.0", 9100, ONE_BYTE)));
    }

    @Test
    public void printReportsUnreachableWithoutAListenerOrWithBadBase64() throws Exception {
        // With nothing listening on the free port, the connect fails and the plugin reports
        // "unreachable".
        assertEquals("unreachable", errorCode(print("127.0.0.1", freePort(), ONE_BYTE)));
        try (ServerSocket printer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Data that cannot be decoded as base64 is also reported as "unreachable", even though
            // a listener is present.
            assertEquals("unreachable", errorCode(print("127.0.0.1", printer.getLocalPort(), "%%not base64%%")));
        }
    }
}
