/*
 * Hover callbacks for menu items: exit receives a platform MenuItem, and enter receives a
 * MenuItemModel.
 */
package widget

import android.view.MenuItem
import menu.MenuItemModel
import menu.MenuModel

interface ItemHoverListener {
    fun onItemHoverExit(menu: MenuModel, item: MenuItem)

    fun onItemHoverEnter(menu: MenuModel, item: MenuItemModel)
}
