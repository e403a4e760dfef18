package runnables

import menu.MenuInfo
import menu.MenuItemModel
import menu.MenuModel

// Kind 1: the submenu hover task. Closes the menu shown after the hovered one, then opens the item's submenu.
class DeferredTask(
    owner: Any?,
    private val nextInfo: MenuInfo?,
    private val item: MenuItemModel,
    private val menu: MenuModel,
    kind: Int
) : Runnable {
    override fun run() {
        // The following menu closes first, even when the item is disabled.
        nextInfo?.menu?.close(false)
        // A disabled item, or one without a submenu, opens nothing.
        if (item.isEnabled && item.hasSubMenu()) menu.performItemAction(item, 0)
    }
}
