/*
 * Callbacks for a support action mode: notices when one starts or finishes, and a hook to supply a
 * mode before the window starts one.
 */
package app.mesh;

public interface ActionModeCallbacks {

    public abstract void onSupportActionModeFinished(CompatActionMode actionMode);

    public abstract void onSupportActionModeStarted(CompatActionMode actionMode);

    public abstract CompatActionMode onWindowStartingSupportActionMode(CompatActionModeCallback callback);
}
