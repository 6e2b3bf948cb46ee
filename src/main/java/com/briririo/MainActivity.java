package com.briririo;

import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebSettings;

import com.getcapacitor.BridgeActivity;

/**
 * Shell activity hosting the web app in Capacitor's WebView, with the
 * native printer and local-network plugins registered.
 */
public class MainActivity extends BridgeActivity {
    private static final String SITE = "https://app.pos-vendor.example";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before the bridge is created in super.onCreate.
        registerPlugin(SkilletPrinterPlugin.class);
        registerPlugin(SkilletLocalPlugin.class);
        super.onCreate(savedInstanceState);

        if (BuildConfig.KEEP_AWAKE) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        WebSettings settings = getBridge().getWebView().getSettings();
        // Appends the flavor and version to the default user agent, e.g. " SkilletApp/pos/1.3.0",
        // so pages can tell which shell build is running.
        settings.setUserAgentString(settings.getUserAgentString()
            + " SkilletApp/" + BuildConfig.FLAVOR + "/" + BuildConfig.VERSION_NAME);

        // On a fresh start, open the flavor's start page.
        if (savedInstanceState == null && !"/".equals(BuildConfig.START_PATH)) {
            // Skipped when state is restored, and when START_PATH is "/".
            getBridge().getWebView().loadUrl(SITE + BuildConfig.START_PATH);
        }
    }
}
