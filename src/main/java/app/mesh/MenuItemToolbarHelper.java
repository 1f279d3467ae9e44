/*
 * Touch forwarder that opens a menu popup when a drag starts on a toolbar view. Mode 0 serves an
 * action menu item: it invokes the item and counts forwarding as started only if the item's popup
 * is then showing. Mode 1 serves the overflow button: it opens the overflow menu on start and
 * hides it on stop unless an open is still pending. getPopup gives the base class the popup to
 * forward touches to.
 */
package app.mesh;

import android.view.View;

import androidx.appcompat.view.menu.ActionMenuItemView;

public final class MenuItemToolbarHelper extends TouchForwarder {
    public final int mode;
    public final View view;

    public MenuItemToolbarHelper(ActionMenuItemView actionMenuItemView) {
        super(actionMenuItemView);
        this.mode = 0;
        this.view = actionMenuItemView;
    }

    /**
     * The first button supplies the presenter, and the second is handed to the base forwarder.
     */
    public MenuItemToolbarHelper(OverflowButton overflowButton, OverflowButton forwardedButton) {
        super(forwardedButton);
        this.mode = 1;
        this.view = overflowButton;
    }

    @Override
    public final ShowablePopup getPopup() {
        switch (this.mode) {
            case 0:
                // When m is null there is no popup to return.
                ItemPopupCallback itemPopupCallback = ((ActionMenuItemView) this.view).m;
                if (itemPopupCallback == null) {
                    return null;
                }
                // The callback is cast to PresenterPopupCallback, so any other implementation
                // throws a ClassCastException. A null popup source also yields null.
                PopupSource popupSource = ((PresenterPopupCallback) itemPopupCallback).presenter.itemPopupSource;
                if (popupSource != null) {
                    return popupSource.getPopup();
                }
                return null;
            default:
                PopupSource overflowPopupSource = ((OverflowButton) this.view).presenter.overflowPopupSource;
                if (overflowPopupSource == null) {
                    return null;
                }
                return overflowPopupSource.getPopup();
        }
    }

    @Override
    public final boolean onForwardingStarted() {
        switch (this.mode) {
            case 0:
                ActionMenuItemView actionMenuItemView = (ActionMenuItemView) this.view;
                ItemInvoker itemInvoker = actionMenuItemView.k;
                // Returns true only when invokeItem succeeds and a popup is now showing. Invoking
                // without a showing popup gives false.
                if (itemInvoker != null && itemInvoker.invokeItem(actionMenuItemView.h)) {
                    ShowablePopup popup = getPopup();
                    if (popup != null && popup.isShowing()) {
                        return true;
                    }
                }
                return false;
            default:
                ((OverflowButton) this.view).presenter.showOverflowMenu();
                return true;
        }
    }

    @Override
    public boolean onForwardingStopped() {
        switch (this.mode) {
            case 1:
                OverflowPresenter overflowPresenter = ((OverflowButton) this.view).presenter;
                // While an open is still pending, the menu stays up and false is returned.
                if (overflowPresenter.pendingOpen != null) {
                    return false;
                }
                overflowPresenter.hideOverflowMenu();
                return true;
            default:
                // Mode 0 keeps the base class behaviour.
                return super.onForwardingStopped();
        }
    }
}
