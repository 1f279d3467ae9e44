/*
 * Tracks whether one observer of androidx.lifecycle.b is active and adjusts that object's int
 * field c by one whenever the state flips; subclasses decide through shouldBeActive.
 */
package app.mesh;

public abstract class ObserverWrapper {
    public boolean active;
    public final androidx.lifecycle.b liveData;
    public final LiveDataObserver observer;
    public int version;

    public ObserverWrapper(androidx.lifecycle.b liveData, LiveDataObserver observer) {
        this.liveData = liveData;
        this.version = -1;
        this.observer = observer;
    }

    public abstract boolean shouldBeActive();

    public final void activeStateChanged(boolean newActive) {
        // Repeating the current state is a no-op, so c changes only on a real flip.
        if (newActive != this.active) {
            int delta = newActive ? 1 : -1;
            this.active = newActive;
            androidx.lifecycle.b liveData = this.liveData;
            int previousActiveCount = liveData.c;
            liveData.c = delta + previousActiveCount;
            // While d is set, reentrant calls skip the loop, which rereads c until two reads
            // agree. Example: c goes from 0 to 1, the first pass sees 1 against 0 and stores it,
            // and the second pass sees 1 again and stops; finally clears d even if an exception
            // escapes.
            if (!liveData.d) {
                liveData.d = true;
                try {
                    while (true) {
                        int currentActiveCount = liveData.c;
                        if (previousActiveCount == currentActiveCount) {
                            break;
                        }
                        previousActiveCount = currentActiveCount;
                    }
                } finally {
                    liveData.d = false;
                }
            }
            if (this.active) {
                liveData.c(this);
            }
        }
    }

    public void onActive() {
    }
}
