/*
 * Minimal menu model. performItemAction opens an item's submenu and returns true, or returns false
 * when the item has none; close only clears the open flag.
 */
package menu

import android.os.Handler

class CascadingPopup(@JvmField val subMenuHoverHandler: Handler) {
    @JvmField
    val showingMenus: MutableList<MenuInfo> = ArrayList()
}

class MenuInfo(@JvmField val menu: MenuModel)

class MenuItemModel(val isEnabled: Boolean = true, val subMenu: MenuModel? = null) {
    fun hasSubMenu(): Boolean = subMenu != null
}

class MenuModel {
    var isOpen = false

    fun close(closeAllMenus: Boolean) {
        isOpen = false
    }

    fun performItemAction(item: MenuItemModel, flags: Int): Boolean {
        val sub = item.subMenu ?: return false
        sub.isOpen = true
        return true
    }
}
