/*
 * View model that owns an object store and empties it when the model is cleared; all instances
 * share one dispatcher, built with argument 1 when the class loads.
 */
package app.mesh;

public class StoreViewModel extends ViewModelBase {
    public static final TaskExecutor sharedDispatcher;

    static {
        sharedDispatcher = new TaskExecutor(1);
    }

    public final ObjectArrayHolder store = new ObjectArrayHolder();

    @Override
    public final void onCleared() {
        ObjectArrayHolder objectHolder = this.store;
        int size = objectHolder.size;
        Object[] values = objectHolder.values;
        for (int i = 0; i < size; i++) {
            values[i] = null;
        }
        // The size is reset so the holder reads as empty after clearing.
        objectHolder.size = 0;
    }
}
