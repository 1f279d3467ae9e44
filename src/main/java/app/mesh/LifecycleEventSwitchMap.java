/*
 * Builds a lookup from LifecycleEvent ordinals to the case numbers 1 through 7 used by switches
 * over that enum, sized to the enum's value count at run time.
 */
package app.mesh;

public abstract class LifecycleEventSwitchMap {
    public static final int[] $SwitchMap$app$mesh$LifecycleEvent;

    static {
        int[] mapping = new int[LifecycleEvent.values().length];
        // Each store sits in its own try, so a constant missing at run time throws a
        // NoSuchFieldError that is swallowed. That slot stays at 0 instead of failing class
        // initialization.
        try {
            mapping[LifecycleEvent.ON_CREATE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            mapping[LifecycleEvent.ON_STOP.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            mapping[LifecycleEvent.ON_START.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            mapping[LifecycleEvent.ON_PAUSE.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            mapping[LifecycleEvent.ON_RESUME.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }
        try {
            mapping[LifecycleEvent.ON_DESTROY.ordinal()] = 6;
        } catch (NoSuchFieldError e) {
        }
        try {
            mapping[LifecycleEvent.ON_ANY.ordinal()] = 7;
        } catch (NoSuchFieldError e) {
        }
        $SwitchMap$app$mesh$LifecycleEvent = mapping;
    }
}
