/*
 * Passes an ActionProvider's visibility changes on to the menu that owns the item, marking that
 * menu's items dirty and asking it to rebuild.
 */
package app.mesh;

import android.view.ActionProvider;

public final class ActionProviderVisibilityListener implements ActionProvider.VisibilityListener {
    public ProxyTarget owner;
    public final ActionProvider actionProvider;

    public ActionProviderVisibilityListener(MenuWrapper menuWrapper, ActionProvider actionProvider) {
        this.actionProvider = actionProvider;
    }

    @Override
    public final void onActionProviderVisibilityChanged(boolean isVisible) {
        ProxyTarget proxyTarget = this.owner;
        // The constructor never sets owner and doesn't store menuWrapper. While owner is null,
        // changes are ignored.
        if (proxyTarget != null) {
            MenuModel menuModel = ((MenuItemModel) proxyTarget.target).menu;
            // The dirty flag is set before onItemsChanged(true), so the rebuild sees it.
            menuModel.itemsDirty = true;
            menuModel.onItemsChanged(true);
        }
    }
}
