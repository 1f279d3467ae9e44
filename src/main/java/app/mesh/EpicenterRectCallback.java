/*
 * Supplies a fixed Rect as a transition's epicenter. Mode 0 returns it as stored, while any other
 * mode returns null in place of a null or empty rect.
 */
package app.mesh;

import android.graphics.Rect;
import android.transition.Transition;

public final class EpicenterRectCallback extends Transition.EpicenterCallback {
    public final int mode;
    public final Rect epicenter;

    public EpicenterRectCallback(int mode, Rect epicenter) {
        this.mode = mode;
        this.epicenter = epicenter;
    }

    @Override
    public final Rect onGetEpicenter(Transition transition) {
        switch (this.mode) {
            case 0:
                return this.epicenter;
            default:
                Rect rect = this.epicenter;
                // Example: a rect of (10, 10, 10, 40) has zero width, so it is empty and yields
                // null.
                if (rect == null || rect.isEmpty()) {
                    return null;
                }
                return rect;
        }
    }
}
