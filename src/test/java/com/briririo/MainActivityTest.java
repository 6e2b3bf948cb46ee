/*
 * Checks what MainActivity does at launch: which plugins the bridge registers, the keep-screen-on
 * flag, the user-agent suffix and the page it loads. A second test checks that a launch with saved
 * state skips that page load.
 */
package com.briririo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.view.WindowManager;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends BridgeTestBase {

    @Test
    public void startMakesTheBridgeWithBothPluginsKeepsAwakeAndOpensThePosPage() {
        MainActivity activity = start();
        Bridge bridge = activity.getBridge();
        assertNotNull(bridge.getPlugin("SkilletPrinter"));
        assertNotNull(bridge.getPlugin("SkilletLocal"));
        assertTrue((activity.getWindow().getAttributes().flags
            & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(webView().getSettings().getUserAgentString().endsWith(" SkilletApp/pos/1.3.0"));
        assertEquals("https://app.pos-vendor.example/pos", shadowOf(webView()).getLastLoadedUrl());
    }

    @Test
    public void restoredStateDoesNotReopenThePosPage() {
        // Passing a Bundle to setup makes the launch look like a restore from saved state.
        controller = Robolectric.buildActivity(MainActivity.class).setup(new Bundle());
        // Only the server URL from capacitor.config.json, which Capacitor itself opens.
        assertEquals("https://app.pos-vendor.example", shadowOf(webView()).getLastLoadedUrl());
    }
}
