/*
 * Packs one of GubuBootReceiver's two pulse workers into a Runnable for its worker thread. Kind 0
 * runs the doorbell pulse and any other kind the doze pulse; both finish the PendingResult.
 */
package app.mesh;

import android.content.BroadcastReceiver.PendingResult;
import android.content.Context;

import com.syravia.sovereign.GubuBootReceiver;

public final class BootRunnable implements Runnable {
    public final Context context;
    public final PendingResult pendingResult;
    public final int kind;

    public BootRunnable(Context context, PendingResult pendingResult, int kind) {
        this.context = context;
        this.pendingResult = pendingResult;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (kind == 0) {
            GubuBootReceiver.runBootDoorbellPulse(context, pendingResult);
        } else {
            GubuBootReceiver.runDozePulse(context, pendingResult);
        }
    }
}
