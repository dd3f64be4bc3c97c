/*
 * Feeds a two-page ViewPager2 with the list and map free-orders fragments and keeps both supplied
 * with the latest orders. Fragments are created by reflection from a fixed class list, and each is
 * seeded with the cached orders. submitOrders updates the cache, pushes it into any page fragment
 * already attached under the adapter's tag, then notifies the adapter. createTabConfigurator
 * labels the tabs to match the order of the class list.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.authorized.mainMenu.districts.freeOrders;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import app.support.AppLog;

import java.util.ArrayList;
import java.util.List;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.FreeOrder;

class FreeOrdersPagerAdapter
	extends FragmentStateAdapter {

	/**
	 * Child manager of the host fragment, where FragmentStateAdapter adds its pages. submitOrders
	 * looks the fragments up here.
	 */
	FragmentManager fragmentManager;

	public FreeOrdersPagerAdapter(@NonNull Fragment fragment) {
		super(fragment);
		fragmentManager = fragment.getChildFragmentManager();
	}

	/**
	 * A class's index in this list is its page position: 0 is the list and 1 is the map, matching
	 * the tab labels.
	 */
	private static final List<Class<? extends AbstractFreeOrdersFragment>> fragmentClasses =
		new ArrayList<Class<? extends AbstractFreeOrdersFragment>>() {
			{
				add(FreeOrdersListFragment.class);
				add(FreeOrdersMapFragment.class);
			}
		};

	List<FreeOrder> orders;

	@NonNull
	@Override
	public Fragment createFragment(int position) {

		Class<? extends AbstractFreeOrdersFragment> fragmentClass =
			fragmentClasses.get(position);

		try {
			// newInstance needs a public no-argument constructor on each class.
			AbstractFreeOrdersFragment freeOrdersFragment = fragmentClass.newInstance();
			freeOrdersFragment.updateOrders(orders);
			return freeOrdersFragment;
		}
		catch (IllegalAccessException | InstantiationException e) {
			AppLog.logThrowable("ViewPagerFragmentStateAdapter", e);
		}

		return null;
	}

	@Override
	public int getItemCount() {
		return fragmentClasses.size();
	}

	@SuppressLint("NotifyDataSetChanged")
	public void submitOrders(List<FreeOrder> orders) {
		this.orders = orders;
		// Pages not created yet are skipped, because createFragment hands them the cached list.
		for (int i = 0; i < getItemCount(); i++) {
			// FragmentStateAdapter tags its fragments as "f" + item id
			Fragment fragment = fragmentManager
				.findFragmentByTag("f" + getItemId(i));

			if (fragment == null) {
				continue;
			}

			((AbstractFreeOrdersFragment) fragment).updateOrders(orders);
		}
		notifyDataSetChanged();
	}

	public TabLayoutMediator.TabConfigurationStrategy createTabConfigurator() {

		return new TabLayoutMediator.TabConfigurationStrategy() {
			@Override
			public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
				// Positions follow fragmentClasses, so 0 is labelled list and 1 map. Any other
				// position keeps its default text.
				switch (position) {
					case 0:
						tab.setText(R.string.list);
						break;

					case 1:
						tab.setText(R.string.map);
						break;
				}
			}
		};
	}
}
