/*
 * Declared from DESTROYED to RESUMED, so ordinals rise in that order.
 */
package app.mesh;

/**
 * Lifecycle states for a component.
 */
public enum LifecycleState {
    DESTROYED,
    INITIALIZED,
    CREATED,
    STARTED,
    RESUMED;

}
