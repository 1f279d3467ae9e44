/*
 * Runs one of two FirebaseInstallations static routines, c for mode 0 and b for any other mode,
 * passing the instance and the force flag given at construction.
 */
package app.mesh;

import com.google.firebase.installations.FirebaseInstallations;

public final class InstallationsRunnable implements Runnable {
    public final int mode;
    public final boolean force;
    public final FirebaseInstallations installations;

    public InstallationsRunnable(FirebaseInstallations firebaseInstallations, boolean force, int mode) {
        this.mode = mode;
        this.installations = firebaseInstallations;
        this.force = force;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                FirebaseInstallations.c(this.installations, this.force);
                return;
            default:
                FirebaseInstallations.b(this.installations, this.force);
                return;
        }
    }
}
