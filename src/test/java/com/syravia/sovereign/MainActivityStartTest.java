/*
 * Starts MainActivity once and checks what creation sets up: both JavaScript interfaces registered
 * on the WebView under their names, the two v4 notification channels, and a start of
 * GubuForegroundService. The printed lines show the loaded URL and the interface objects, and the
 * asserts fail the run if any piece is missing.
 */
package com.syravia.sovereign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

// Also the README's start command: it prints what MainActivity loaded.
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @Test
    public void startsWithWebViewBridgeChannelsAndKeepAliveService() {
        MainActivity activity = AppUnderTest.startMainActivity().get();
        WebView webView = activity.getBridge().getWebView();
        ShadowWebView shadowWebView = shadowOf(webView);
        Object bridge = shadowWebView.getJavascriptInterface("GubuNativeBridge");
        Object wallet = shadowWebView.getJavascriptInterface("GubuHardwareWalletPlugin");
        System.out.println("MainActivity created; WebView URL: " + webView.getUrl());
        System.out.println("JavaScript interfaces: GubuNativeBridge=" + bridge + ", GubuHardwareWalletPlugin=" + wallet);

        assertTrue(bridge instanceof MainActivity.GubuNativeBridge);
        assertTrue(wallet instanceof GubuHardwareWalletPlugin);
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(nm.getNotificationChannel("gubu_messages_channel_v4"));
        assertNotNull(nm.getNotificationChannel("gubu_calls_channel_v4"));
        // Takes the earliest queued start. If no service was started it returns null and the next
        // line throws.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GubuForegroundService.class.getName(), service.getComponent().getClassName());
    }
}
