/*
 * Shows free orders on a map page running in a bridged WebView and lets the driver take the order
 * tapped there. Order lists and vehicle positions are turned into JSON and pushed into the page
 * through named bridge handlers. The page calls back through setActiveOrder, which fills the order
 * card container. The order list is cached in a field, so a list that arrives before the view is
 * built is replayed at the end of onCreateView. On each resume, two event-bus subscriptions feed
 * the vehicle position and the city center from the service state.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.authorized.mainMenu.districts.freeOrders;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import com.github.lzyzsd.jsbridge.BridgeHandler;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.github.lzyzsd.jsbridge.DefaultHandler;

import app.order.ui.FreeOrderAdapter;
import app.support.AppLog;
import app.support.StringUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.event.EventReceiver;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.FreeOrder;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Profile;

public class FreeOrdersMapFragment
	extends AbstractFreeOrdersFragment
	implements View.OnClickListener {

	/**
	 * Last list passed to updateOrders. It may be null, and it is kept even while the WebView does
	 * not exist yet.
	 */
	List<FreeOrder> orders;

	View rootView;
	BridgeWebView mapWebView;
	FrameLayout orderContainer;
	/**
	 * Order most recently selected on the map page. It stays null until the page calls
	 * setActiveOrder, and onClick ignores taps until then.
	 */
	FreeOrder activeOrder;
	/**
	 * Builds the order card view. It is created in onCreate, so it already exists when the bridge
	 * handler first uses it.
	 */
	FreeOrderAdapter orderCardFactory;

	@Override
	public void updateOrders(List<FreeOrder> orders) {
		// Stored before the view check, so onCreateView can push the list later.
		this.orders = orders;

		// Before onCreateView there is no page to update. This happens, for example, when the
		// pager creates this fragment and calls updateOrders right away.
		if (mapWebView == null) {
			return;
		}

		AppLog.logDebug("FreeOrdersMapFragment", "Free orders map update");

		// A null or empty list clears the map instead of sending an empty array.
		if (orders == null || orders.size() <= 0) {
			mapWebView.callHandler("resetOrders", null, null);
			return;
		}

		// Each order is serialized with toJson and sent as one JSON array string, so for three
		// orders the page receives a three-element array.
		JSONArray ordersArray = new JSONArray();
		for (FreeOrder order : orders) {
			ordersArray.put(order.toJson());
		}
		mapWebView.callHandler("showOrders", ordersArray.toString(), null);
	}

	/**
	 * Sends latitude, longitude and rotationAngle to the page's setPosition handler. It does
	 * nothing until the WebView exists.
	 */
	public void updatePosition(
		double latitude, double longitude, double rotationAngle, double speed) {

		if (mapWebView == null) {
			return;
		}

		try {
			JSONObject position = new JSONObject();
			position.put("latitude", latitude);
			position.put("longitude", longitude);
			position.put("rotationAngle", rotationAngle);
			mapWebView.callHandler("setPosition", position.toString(), null);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A tap on the order card asks the service to take the active order by its id. A
	 * RemoteException is only printed.
	 */
	@Override
	public void onClick(View v) {
		if (activeOrder == null) {
			return;
		}

		try {
			service.takeFreeOrder(activeOrder.getId());
		}
		catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		orderCardFactory = new FreeOrderAdapter(getContext());
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(
		LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_free_orders_map, container, false);

		orderContainer = rootView.findViewById(R.id.freeOrdersMapOrderContainer);

		mapWebView = rootView.findViewById(R.id.freeOrdersMap);
		mapWebView.setDefaultHandler(new DefaultHandler());
		mapWebView.setWebChromeClient(new WebChromeClient());
		// Both the map page and the bridge run on JavaScript.
		mapWebView.getSettings().setJavaScriptEnabled(true);
		mapWebView.loadUrl("file:///android_asset/freeOrdersMap.html");
		// The page calls setActiveOrder with one order's JSON. The container is emptied first so
		// it holds just the card for that order, and the null callback acknowledges the call.
		mapWebView.registerHandler("setActiveOrder", new BridgeHandler() {
			@Override
			public void handler(String data, CallBackFunction function) {

				activeOrder = new FreeOrder(data);

				orderContainer.removeAllViews();

				View vFreeOrder = orderCardFactory.createOrderView(activeOrder, null, orderContainer);
				// The card click goes to this fragment's onClick, which takes activeOrder.
				vFreeOrder.setOnClickListener(FreeOrdersMapFragment.this);
				orderContainer.addView(vFreeOrder);
				orderContainer.setVisibility(View.VISIBLE);

				function.onCallBack(null);
			}
		});

		// Replays any list received before the view existed. With a null list, this resets the
		// map.
		updateOrders(orders);

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Subscribes to two SkatServiceState event codes each time the fragment resumes.
		runOnActivity(new Runnable() {
			@Override
			public void run() {
				eventBus.subscribe(
					"SkatServiceState",
					7,
					new EventReceiver.ResultListener() {
						@Override
						public void onEventResult(
							int eventCode, Bundle result) {

							// Results for code 7 carry latitude, longitude, bearing and speed. The
							// bearing is passed on as the rotation angle.
							updatePosition(
								result.getDouble("latitude"),
								result.getDouble("longitude"),
								result.getDouble("bearing"),
								result.getDouble("speed")
							);
						}
					});

				eventBus.subscribe(
					"SkatServiceState",
					3,
					new EventReceiver.ResultListener() {
						@Override
						public void onEventResult(int eventCode, Bundle result) {

							// Reads the field once into a local, so the null check and the later
							// call use the same view.
							BridgeWebView mapView = mapWebView;
							if (mapView == null) {
								return;
							}

							String profileJson = result
								.getString("profile");
							// An empty profile string gives no profile. A profile that lacks
							// either coordinate leaves the city center unchanged.
							Profile profile =
								StringUtils.isEmpty(profileJson)
									? null
									: new Profile(profileJson);

							if (profile == null
								|| profile.getLatitude() == null
								|| profile.getLongitude() == null) {

								return;
							}

							try {
								// The city center is sent to setCityCenter as JSON with latitude
								// and longitude.
								JSONObject cityCenter = new JSONObject();
								cityCenter.put("latitude", profile.getLatitude());
								cityCenter.put("longitude", profile.getLongitude());
								mapView.callHandler("setCityCenter", cityCenter.toString(), null);
							}
							catch (JSONException e) {
								e.printStackTrace();
							}

						}
					});
			}
		});
	}
}
