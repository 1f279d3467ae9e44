/*
 * Wraps a view that must implement CollapsibleActionView in a FrameLayout, casting it once in the
 * constructor and adding it as a child.
 */
package app.mesh;

import android.view.CollapsibleActionView;
import android.view.View;
import android.widget.FrameLayout;

public final class CollapsibleViewHost extends FrameLayout implements ActionViewCollapseCallbacks
{
    public final CollapsibleActionView actionView;

    public CollapsibleViewHost(View actionView)
    {
        super(actionView.getContext());
        this.actionView = (CollapsibleActionView) actionView;
        addView(actionView);
    }
}
