/*
 * Static pass-throughs that read and set whether an AbsListView's selected child view is enabled.
 */
package app.mesh;

import android.widget.AbsListView;

public abstract class AbsListViewSelectionHelper {
    public static boolean isSelectedChildViewEnabled(AbsListView absListView) {
        return absListView.isSelectedChildViewEnabled();
    }

    public static void setSelectedChildViewEnabled(AbsListView absListView, boolean enabled) {
        absListView.setSelectedChildViewEnabled(enabled);
    }
}
