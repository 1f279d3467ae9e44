/*
 * Posts a refresh of the legacy radar advertisement for the GattServerCallback's service; both
 * modes run the same call, so the mode does not change behavior.
 */
package app.mesh;

import com.syravia.sovereign.GubuOfflineMeshService;

public final class OfflineMeshRunnable implements Runnable {
    public final int mode;
    /**
     * Its service field names the GubuOfflineMeshService whose advertisement is refreshed.
     */
    public final GattServerCallback owner;

    public OfflineMeshRunnable(GattServerCallback callback, int mode) {
        this.mode = mode;
        this.owner = callback;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                GubuOfflineMeshService.refreshLegacyRadarAdvertisementFor(this.owner.service);
                return;
            default:
                GubuOfflineMeshService.refreshLegacyRadarAdvertisementFor(this.owner.service);
                return;
        }
    }
}
