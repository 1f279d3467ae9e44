/*
 * Completion listener for FirebaseMessaging.getToken(). The kind field records which caller built
 * it; GubuBlindPushService.refreshTokenAsync uses kind 1, and every kind hands the finished Task to
 * GubuBlindPushService.onRefreshTokenComplete with the application context it was given.
 */
package app.mesh;

import android.content.Context;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.syravia.sovereign.GubuBlindPushService;

public final class TokenRefreshListener implements OnCompleteListener {
    public final int kind;
    public final Context context;

    public TokenRefreshListener(int kind, Context context) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public final void onComplete(Task task) {
        GubuBlindPushService.onRefreshTokenComplete(context, task);
    }
}
