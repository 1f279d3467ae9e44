/*
 * Each method is one direct call to the platform with no version check, so callers must use them
 * only on a platform level that has the wrapped method.
 */
package app.mesh;

import android.app.Notification;
import android.view.accessibility.AccessibilityNodeInfo;
import android.window.BackEvent;

/**
 * Static wrappers around newer platform API methods for accessibility nodes, back events and
 * notifications.
 */
public abstract class AccessibilityApiHelper {
    /**
     * Returns the node's checked state as an int, not a boolean, straight from getChecked.
     */
    public static int isChecked(AccessibilityNodeInfo nodeInfo) {
        return nodeInfo.getChecked();
    }

    public static long getBackEventFrameTimeMillis(BackEvent backEvent) {
        return backEvent.getFrameTimeMillis();
    }

    public static int getExpandedState(AccessibilityNodeInfo nodeInfo) {
        return nodeInfo.getExpandedState();
    }

    public static CharSequence getSupplementalDescription(AccessibilityNodeInfo nodeInfo) {
        return nodeInfo.getSupplementalDescription();
    }

    public static boolean isFieldRequired(AccessibilityNodeInfo nodeInfo) {
        return nodeInfo.isFieldRequired();
    }

    /**
     * Passing null clears any short critical text set earlier on this builder.
     */
    public static void clearShortCriticalText(Notification.Builder builder) {
        builder.setShortCriticalText(null);
    }
}
