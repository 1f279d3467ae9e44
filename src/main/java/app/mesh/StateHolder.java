/*
 * Reports two separate boolean flags, enabled and active, from its implementer.
 */
package app.mesh;

/**
 * A state holder that can be used to get the state of the object.
 */
public interface StateHolder {

    boolean isEnabledState();

    boolean isActiveState();

}
