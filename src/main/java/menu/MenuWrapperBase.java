package menu;

import android.content.Context;
import android.view.MenuItem;
import android.view.SubMenu;

import androidx.collection.g_2;

import menucompat.CompatMenuItem;
import menucompat.CompatSubMenu;

abstract class MenuWrapperBase {
    final Context context;
    private g_2<CompatMenuItem, MenuItem> menuItemCache;
    private g_2<CompatSubMenu, SubMenu> subMenuCache;

    MenuWrapperBase(Context context) {
        this.context = context;
    }

    final MenuItem wrapMenuItem(MenuItem menuItem) {
        if (menuItem instanceof CompatMenuItem) {
            CompatMenuItem supportMenuItem = (CompatMenuItem)menuItem;
            if (this.menuItemCache == null) {
                this.menuItemCache = new g_2<>();
            }

            menuItem = this.menuItemCache.get(menuItem);
            if (menuItem == null) {
                menuItem = new MenuItemWrapper(this.context, supportMenuItem);
                this.menuItemCache.put(supportMenuItem, menuItem);
            }
        }

        return menuItem;
    }

    final SubMenu wrapSubMenu(SubMenu subMenu) {
        if (subMenu instanceof CompatSubMenu) {
            CompatSubMenu supportSubMenu = (CompatSubMenu)subMenu;
            if (this.subMenuCache == null) {
                this.subMenuCache = new g_2<>();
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

    final void clearCaches() {
        if (this.menuItemCache != null) {
            this.menuItemCache.clear();
        }

        if (this.subMenuCache != null) {
            this.subMenuCache.clear();
        }

    }

    final void removeByGroupId(int groupId) {
        if (this.menuItemCache != null) {
            for (int i = 0; i < this.menuItemCache.size(); ++i) {
                if (menuItemCache.i(i).getGroupId() == groupId) {
                    this.menuItemCache.k(i);
                    --i;
                }
            }
        }
    }

    final void removeItemById(int itemId) {
        if (this.menuItemCache != null) {
            for (int i = 0; i < this.menuItemCache.size(); ++i) {
                if (this.menuItemCache.i(i).getItemId() == itemId) {
                    this.menuItemCache.k(i);
                    break;
                }
            }
        }
    }
}
