/*
 * Looks up and holds the system NotificationManager for the given context. getSystemService may
 * return null, so the field can be null.
 */
package app.mesh;

import android.app.NotificationManager;
import android.content.Context;

public final class NotificationHelper {
    public final NotificationManager notificationManager;

    public NotificationHelper(Context context) {
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
