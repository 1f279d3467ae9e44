/*
 * Defines the hooks a WebView client calls when a page starts or finishes loading, fails to load,
 * tries to navigate or gets a key event, plus a request to cancel its load timeout.
 */
package app.mesh;

import android.view.KeyEvent;

// Callbacks through which a WebView client reports page events.
public interface WebPageCallbacks {
    void onPageStarted(String url);
    void onPageFinishedLoading(String url);
    void onReceivedError(int errorCode, String description, String failingUrl);
    void clearLoadTimeoutTimer();
    boolean onNavigationAttempt(String url);
    Boolean onDispatchKeyEvent(KeyEvent event);
}
