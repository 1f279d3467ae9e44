/*
 * Abstract accessor that returns the view at an index and reports readiness.
 */
package app.mesh;

import android.view.View;

public abstract class ItemViewAccessor {
    public abstract View viewAt(int index);

    public abstract boolean isReady();
}
