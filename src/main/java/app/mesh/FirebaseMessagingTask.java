/*
 * Defers one of three static FirebaseMessaging calls, chosen by kind, each receiving the same
 * messaging instance and TaskCompletionSource.
 */
package app.mesh;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.messaging.FirebaseMessaging;

public final class FirebaseMessagingTask implements Runnable {
    public final int kind;
    public final FirebaseMessaging messaging;
    public final TaskCompletionSource source;

    @Override
    public final void run() {
        // Kinds 0 and 1 select the first two calls; any other value runs the third.
        switch (kind) {
            case 0:
                FirebaseMessaging.o(messaging, source);
                return;
            case 1:
                FirebaseMessaging.e(messaging, source);
                return;
            default:
                FirebaseMessaging.f(messaging, source);
        }
    }

    public FirebaseMessagingTask(FirebaseMessaging messaging, TaskCompletionSource source, int kind) {
        this.kind = kind;
        this.messaging = messaging;
        this.source = source;
    }
}
