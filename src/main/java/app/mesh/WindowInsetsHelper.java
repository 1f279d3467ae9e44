/*
 * Lets a view compute its system window insets. insets goes in as the proposed insets and is
 * overwritten with the insets the view leaves unconsumed, while outLocalInsets receives the part
 * the view keeps locally.
 */
package app.mesh;

import android.graphics.Insets;
import android.graphics.Rect;
import android.view.View;
import android.view.WindowInsets;

public abstract class WindowInsetsHelper {
    public static void computeInsets(View view, Rect insets, Rect outLocalInsets) {
        Insets systemWindowInsets = view.computeSystemWindowInsets(new WindowInsets.Builder().setSystemWindowInsets(Insets.of(insets)).build(), outLocalInsets).getSystemWindowInsets();
        insets.set(systemWindowInsets.left, systemWindowInsets.top, systemWindowInsets.right, systemWindowInsets.bottom);
    }
}
