/*
 * Keeps an ordered list of menu providers plus a lifecycle entry for each. Item selection is
 * offered to providers in list order and stops at the first one that handles it. Removing a
 * provider unregisters its lifecycle observer and then runs the invalidate callback.
 */
package app.mesh;

import android.view.MenuItem;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MenuHostHelper {
    /**
     * Copy-on-write iteration walks a snapshot, so providers can be removed while a selection pass
     * is in progress.
     */
    public final CopyOnWriteArrayList providers = new CopyOnWriteArrayList();
    public final Runnable invalidateCallback;
    public final HashMap entries = new HashMap();

    public MenuHostHelper(Runnable invalidateCallback) {
        this.invalidateCallback = invalidateCallback;
    }

    public final boolean onMenuItemSelected(MenuItem item) {
        Iterator iterator = providers.iterator();
        while (iterator.hasNext()) {
            MenuProvider provider = (MenuProvider) iterator.next();
            // Each provider is cast to MenuProviderAdapter, so any other MenuProvider type throws
            // ClassCastException here.
            if (((MenuProviderAdapter) provider).delegate.onMenuItemSelected(item)) {
                return true;
            }
        }
        return false;
    }

    public final void removeProvider(MenuProvider provider) {
        providers.remove(provider);

        MenuProviderEntry menuProviderEntry = (MenuProviderEntry) entries.remove(provider);
        if (menuProviderEntry != null) {

            menuProviderEntry.lifecycle.removeObserver(menuProviderEntry.observer);
            menuProviderEntry.observer = null;

        }
        // The callback runs even when the provider had no entry.
        invalidateCallback.run();
    }
}
