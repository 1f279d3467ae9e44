/*
 * Menu click listener with two modes. Mode 0 calls a reflected method on a handler object. Mode 1
 * wraps the item through a MenuWrapper and passes it to a plain listener.
 */
package app.mesh;

import android.view.MenuItem;

import java.lang.reflect.Method;

public final class MenuItemClickHandler implements MenuItem.OnMenuItemClickListener {
    /**
     * Parameter list for a click method that takes one MenuItem.
     */
    public static final Class[] MENU_ITEM_PARAMS = {MenuItem.class};
    public final int mode;
    public Object target;
    public Object handler;

    public MenuItemClickHandler(MenuWrapper menuWrapper, MenuItem.OnMenuItemClickListener onMenuItemClickListener) {
        this.mode = 1;
        this.target = menuWrapper;
        this.handler = onMenuItemClickListener;
    }

    /**
     * Mode 0 leaves target and handler null. They must be set to a Method and its receiver before
     * a click arrives, or the click fails.
     */
    public MenuItemClickHandler() {
        this.mode = 0;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        switch (this.mode) {
            case 0:
                Object receiver = this.handler;
                Method method = (Method) this.target;
                try {
                    // A boolean return value is passed through, and any other return type counts
                    // as handled and gives true.
                    if (method.getReturnType() == Boolean.TYPE) {
                        return ((Boolean) method.invoke(receiver, menuItem)).booleanValue();
                    }
                    method.invoke(receiver, menuItem);
                    return true;
                } catch (Exception e) {
                    // Reflection errors, including exceptions thrown by the invoked method, are
                    // rethrown unchecked.
                    throw new RuntimeException(e);
                }
            default:
                return ((MenuItem.OnMenuItemClickListener) this.handler).onMenuItemClick(((MenuWrapper) this.target).wrapItem(menuItem));
        }
    }
}
