/*
 * Defines the shared contract for the free-orders tab fragments: each receives the current order
 * list through updateOrders, possibly before its view exists.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.authorized.mainMenu.districts.freeOrders;

import java.util.List;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.BaseFragment;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.FreeOrder;

abstract class AbstractFreeOrdersFragment
	extends BaseFragment {

	public abstract void updateOrders(List<FreeOrder> orders);
}
