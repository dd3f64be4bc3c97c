/*
 * Caches wrapper objects for support-library menu items and submenus, so each underlying object is
 * wrapped once and later calls return the same wrapper. Both maps are created lazily on the first
 * wrap and are keyed by the support object. clearCaches empties both maps, and the two remove
 * methods drop item wrappers by group or item id so that a later wrap builds a fresh one.
 * Framework items and submenus that are not support types pass through unwrapped.
 */
package menu;

import android.content.Context;
import android.view.MenuItem;
import android.view.SubMenu;

import androidx.appcompat.view.menu.MenuItemWrapperICS;
import androidx.collection.SimpleArrayMap;
import androidx.core.internal.view.SupportMenuItem;
import androidx.core.internal.view.SupportSubMenu;

abstract class MenuWrapperBase {
    final Context context;
    private SimpleArrayMap<SupportMenuItem, MenuItem> menuItemCache;
    private SimpleArrayMap<SupportSubMenu, SubMenu> subMenuCache;

    MenuWrapperBase(Context context) {
        this.context = context;
    }

    /**
     * Returns the argument unchanged unless it is a SupportMenuItem; on a cache miss it builds a
     * MenuItemWrapperICS and stores it, so two calls with the same item return the identical
     * wrapper object.
     */
    final MenuItem wrapMenuItem(MenuItem menuItem) {
        if (menuItem instanceof SupportMenuItem) {
            SupportMenuItem supportMenuItem = (SupportMenuItem)menuItem;
            if (this.menuItemCache == null) {
                this.menuItemCache = new SimpleArrayMap<>();
            }

            menuItem = this.menuItemCache.get(menuItem);
            if (menuItem == null) {
                menuItem = new MenuItemWrapperICS(this.context, supportMenuItem);
                this.menuItemCache.put(supportMenuItem, menuItem);
            }
        }

        return menuItem;
    }

    /**
     * Same lookup-or-create scheme as wrapMenuItem, but for submenus, producing SubMenuWrapper
     * instances kept in a separate map.
     */
    final SubMenu wrapSubMenu(SubMenu subMenu) {
        if (subMenu instanceof SupportSubMenu) {
            SupportSubMenu supportSubMenu = (SupportSubMenu)subMenu;
            if (this.subMenuCache == null) {
                this.subMenuCache = new SimpleArrayMap<>();
            }

            SubMenu wrappedSubMenu = this.subMenuCache.get(supportSubMenu);
            if (wrappedSubMenu == null) {
                wrappedSubMenu = new SubMenuWrapper(this.context, supportSubMenu);
                this.subMenuCache.put(supportSubMenu, wrappedSubMenu);
            }

            subMenu = wrappedSubMenu;
        }

        return subMenu;
    }

    /**
     * A map that was never created is left alone, so calling this before any wrap does nothing.
     */
    final void clearCaches() {
        if (this.menuItemCache != null) {
            this.menuItemCache.clear();
        }

        if (this.subMenuCache != null) {
            this.subMenuCache.clear();
        }

    }

    /**
     * removeAt shifts later entries down one slot, so i is stepped back to test the entry that
     * moved into slot i; e.g. groups [1, 1, 2] with groupId 1 removes index 0 twice and then keeps
     * the group-2 entry.
     */
    final void removeByGroupId(int groupId) {
        if (this.menuItemCache != null) {
            for (int i = 0; i < this.menuItemCache.size(); ++i) {
                if (menuItemCache.keyAt(i).getGroupId() == groupId) {
                    this.menuItemCache.removeAt(i);
                    --i;
                }
            }
        }
    }

    /**
     * Stops after the first match, so at most one cached wrapper is dropped; the submenu map is
     * not touched.
     */
    final void removeItemById(int itemId) {
        if (this.menuItemCache != null) {
            for (int i = 0; i < this.menuItemCache.size(); ++i) {
                if (this.menuItemCache.keyAt(i).getItemId() == itemId) {
                    this.menuItemCache.removeAt(i);
                    break;
                }
            }
        }
    }
}
