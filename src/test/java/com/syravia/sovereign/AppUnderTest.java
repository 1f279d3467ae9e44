package com.syravia.sovereign;

import android.content.pm.PackageInfo;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

// Starts MainActivity as Android does, on a device whose WebView package is installed (Capacitor
// checks its version before it loads the page).
final class AppUnderTest {
    private AppUnderTest() {}

    static ActivityController<MainActivity> startMainActivity() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "124.0.6367.82";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }
}
