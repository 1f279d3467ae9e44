/*
 * Reacts to lifecycle events in one of three ways chosen by mode. It can cancel pending input on
 * an activity's decor view when the activity stops, hand the event to FragmentLifecycleHelper, or
 * keep a StartStopTracker's started flag in step with start and stop.
 */
package app.mesh;

import android.app.Activity;
import android.view.View;
import android.view.Window;

import kotlin.jvm.internal.Intrinsics;

public final class LifecycleObserverAdapter implements LifecycleEventListener {
    public final int mode;
    public final Object target;

    public LifecycleObserverAdapter(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onStateChanged(LifecycleOwner lifecycleOwner, LifecycleEvent lifecycleEvent) {
        switch (mode) {
            case 0:
                Activity activity = (androidx.fragment.app.r) this.target;
                if (lifecycleEvent == LifecycleEvent.ON_STOP) {
                    Window window = activity.getWindow();
                    if (window != null) {
                        // peekDecorView returns the decor view only if it already exists, so a
                        // window that never built one is left alone rather than made to create it.
                        View peekDecorView = window.peekDecorView();
                        if (peekDecorView != null) {
                            peekDecorView.cancelPendingInputEvents();
                            break;
                        }
                    }
                }
                break;
            case 1:
                FragmentLifecycleHelper.onActivityLifecycleEvent((androidx.fragment.app.r) this.target, lifecycleOwner, lifecycleEvent);
                break;
            default:
                StartStopTracker startStopTracker = (StartStopTracker) this.target;
                Intrinsics.checkNotNull(startStopTracker, "this$0");
                // Events other than start and stop leave started unchanged.
                if (lifecycleEvent == LifecycleEvent.ON_START) {
                    startStopTracker.started = true;
                } else if (lifecycleEvent == LifecycleEvent.ON_STOP) {
                    startStopTracker.started = false;
                }
                break;
        }
    }
}
