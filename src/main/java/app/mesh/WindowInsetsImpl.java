/*
 * Concrete subclass of WindowInsetsBase that adds no behaviour; all insets logic lives in the base
 * class.
 */
package app.mesh;

import android.view.WindowInsets;

/**
 *  Window insets implementation built on {@link WindowInsetsBase}.
 */
public class WindowInsetsImpl extends WindowInsetsBase {
    /**
     * Constructor that initializes the {@code WindowInsets} implementation.
     */
    public WindowInsetsImpl(InsetsHost windowInsetsCompat, WindowInsets windowInsets) {
        super(windowInsetsCompat, windowInsets);
    }
}
