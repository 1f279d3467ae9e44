package com.syravia.sovereign;

import android.content.pm.PackageInfo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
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

    // The process has no live activity, as after the user closed it (statics outlive a test).
    static void noActivity() {
        ReflectionHelpers.setStaticField(MainActivity.class, "activeInstanceRef", new WeakReference<MainActivity>(null));
        ReflectionHelpers.setStaticField(MainActivity.class, "staticActivityInForeground", false);
    }

    // Runs the main looper until the condition holds, while worker threads do their part.
    static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
