package com.briririo;

import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Sends raw bytes to network receipt printers at `host:port` on the local
 * network.
 */
@CapacitorPlugin(name = "SkilletPrinter")
public class SkilletPrinterPlugin extends Plugin {

    /** Reports the plugin version so callers can detect native printing. */
    @PluginMethod
    public void ping(PluginCall call) {
        JSObject out = new JSObject();
        out.put("version", 1);
        call.resolve(out);
    }

    private static final String NOT_LOCAL = "not_local";

    /**
     * Decodes the base64 `data` and writes it to the printer over one socket.
     * Only private, link-local or loopback hosts are accepted.
     */
    @PluginMethod
    public void print(PluginCall call) {
        final String host = call.getString("host");
        final int port = call.getInt("port", 9100);
        final String data = call.getString("data");
        // Clamped to 1000..15000 ms, default 5000.
        final int timeout = Math.max(1000, Math.min(call.getInt("timeoutMs", 5000), 15000));
        if (host == null || host.isEmpty() || data == null) {
            call.reject("A printer address and something to print are needed.", "invalid");
            return;
        }
        // Socket work runs off the bridge thread.
        new Thread(() -> {
            try {
                InetAddress addr = InetAddress.getByName(host);
                if (!isPrivate(addr)) {
                    call.reject("Printers must be on the restaurant's own network.", NOT_LOCAL);
                    return;
                }
                // Malformed base64 throws here and is reported as "unreachable". An empty string
                // decodes to zero bytes, which are still sent.
                byte[] bytes = Base64.decode(data, Base64.DEFAULT);
                try (Socket s = new Socket()) {
                    s.connect(new InetSocketAddress(addr, port), timeout);
                    s.setSoTimeout(timeout);
                    OutputStream out = s.getOutputStream();
                    out.write(bytes);
                    out.flush();
                }
                // Resolved only after the socket closes. Success means the bytes were written and
                // flushed; no reply is read from the printer.
                call.resolve();
            } catch (Exception e) {
                call.reject("No answer from the printer at " + host + ":" + port + ".", "unreachable", e);
            }
        }).start();
    }

    /**
     * Same rule as SkilletLocalPlugin.isPrivate; keep the two in step.
     */
    private static boolean isPrivate(InetAddress addr) {
        return addr.isSiteLocalAddress()
            || addr.isLinkLocalAddress()
            || addr.isLoopbackAddress();
    }
}
