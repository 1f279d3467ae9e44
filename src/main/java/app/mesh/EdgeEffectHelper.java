/*
 * Static wrapper that passes a pull delta and position straight to EdgeEffect.onPull.
 */
package app.mesh;

import android.widget.EdgeEffect;

public abstract class EdgeEffectHelper {
    public static void pull(EdgeEffect edgeEffect, float deltaDistance, float displacement) {
        edgeEffect.onPull(deltaDistance, displacement);
    }
}
