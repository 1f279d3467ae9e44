/*
 * Starts a service that must call startForeground soon after, as API 26 and later require of a
 * service started from the background.
 */
package app.mesh;

import android.content.Context;
import android.content.Intent;

public final class ContextUtils {
    private ContextUtils() {}

    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
