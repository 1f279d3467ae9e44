/*
 * Mutable pair of an active flag and a since value, with no checks.
 */
package app.mesh;

public final class TimedState {
    public boolean active;
    public long since;
}
