/*
 * Runnable whose constructor fixes one of two jobs. Mode 0 hands a Bluetooth socket and its
 * sequence number to the offline mesh service. Mode 1 ends a pending call on the main activity,
 * but only if its sequence still matches the activity's current call counter. That match acts as a
 * generation check against stale tasks.
 */
package app.mesh;

import android.bluetooth.BluetoothSocket;

import com.syravia.sovereign.GubuOfflineMeshService;
import com.syravia.sovereign.MainActivity;

public final class MeshSocketTask implements Runnable {
    public final int mode;

    public MeshSocketTask(long sequence, BluetoothSocket socket) {
        this.mode = 0;
        this.sequence = sequence;
        this.payload = socket;
    }

    public MeshSocketTask(MainActivity.GubuNativeBridge bridge, long sequence) {
        this.mode = 1;
        this.payload = bridge;
        this.sequence = sequence;
    }

    public final long sequence;
    public final Object payload;

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                GubuOfflineMeshService.handleSocket(this.sequence, (BluetoothSocket) this.payload);
                return;
            default:
                MainActivity.GubuNativeBridge gubuNativeBridge = (MainActivity.GubuNativeBridge) this.payload;
                MainActivity mainActivity = gubuNativeBridge.activity;
                // If the counter has moved on, the task is stale and does nothing. For example, a
                // task holding 4 while the counter reads 5 does nothing.
                if (this.sequence == MainActivity.getCallSequence(mainActivity).get()) {
                    MainActivity.setCallPending(mainActivity, false);
                    // The wake lock is released only if it exists and is held. Release errors are
                    // swallowed so that the voice-call teardown below still runs.
                    try {
                        if (MainActivity.getWakeLock(mainActivity) != null && MainActivity.getWakeLock(mainActivity).isHeld()) {
                            MainActivity.getWakeLock(mainActivity).release();
                        }
                    } catch (Exception ignored) {
                    }
                    // Voice-call state is switched off only when a call is still marked active;
                    // otherwise the task just returns.
                    if (MainActivity.isVoiceCallActive(mainActivity)) {
                        gubuNativeBridge.setVoiceCallActive(false, false);
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
