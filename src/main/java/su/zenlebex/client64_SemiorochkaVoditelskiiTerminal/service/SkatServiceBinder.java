/*
 * Bridges remote client calls into the running SkatService: each interface method either reads
 * service state, or changes it and tells the server with a "$"-prefixed text command sent through
 * sendRaw or a JSON or numbered request. Work on the current order goes through
 * service.orderSession, which most order methods lock, together with the quanetro object that
 * holds the running fare, the orderRepository store and the service's callback lists. Server
 * feature names checked with hasFeature or isRegistered choose between older raw commands and
 * newer request forms, and decide whether local state is cleared at once or left as it is. The
 * binder also listens for check results, so a fiscal check request can cancel its own timeout.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service;

import android.location.Location;
import android.os.Handler;
import android.os.RemoteException;
import android.os.ResultReceiver;

import com.github.zafarkhaja.semver.Version;
import com.google.common.base.Joiner;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.status.StatusCodes;
import storage.records.KeyedRecord;
import storage.records.RateFilter;
import storage.records.StoredRecord;
import storage.records.TripSummary;
import app.support.AppLog;
import app.support.CrashReporter;
import app.support.ResponseCallback;
import app.support.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Article;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.ChatChannel;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.ChatMessage;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.GlobalExtra;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Order;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.OrderExtra;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.PendingOrder;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Place;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Profile;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Rate;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Region;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Server;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.User;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.rentanex.RentanexResult;

/**
 * Holds one service and a handler, and keeps no other state, so every call works on the fields of
 * that service and stays valid only while it exists.
 */
public class SkatServiceBinder extends SkatService2.Stub implements FlagListener {
	/**
	 * Package-private and set once in the constructor; all methods read and write the service's
	 * fields directly through it.
	 */
	SkatService service;
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the binder, so the
	 * fiscal timeout runs there; onCheckResult clears everything queued on it, not just that
	 * timeout.
	 */
	private final Handler uiHandler = new Handler();

	public SkatServiceBinder(SkatService service) {
		this.service = service;
	}

	@Override
	public void requestMessageTemplates() throws RemoteException {
		AppLog.logError("skat", "принят запрос на загрузку шаблонов сообщений");
		service.autoStart = true;
		// The flag is set in every case, but the command goes out only while connected; when
		// offline this call sends nothing.
		if (service.connected) sendRaw("$GETSMSTMPLTS");
	}

	@Override
	public void applyActiveOrder(Order order) throws RemoteException {
		AppLog.logError("skat", "Устанавливаем активный заказ");
		service.applyActiveOrder(order, true);
	}

	@Override
	public void confirmFollowUpOrder(int id, int status) throws RemoteException {
		AppLog.logError("skat", "Привязываем заказ вдогонку");
		service.followUpOrder.confirm(status);
		service.orderRepository.orders.findNextConfirmedOrder();
		service.online = true;
	}

	@Override
	public void requestRateRegions() throws RemoteException {
		AppLog.logError("skat", "принят запрос на загрузку регионов тарифов");
		service.rateRegionsRequested = true;
		if (service.connected) sendRaw("$GETRATEREGIONS");
	}

	@Override
	public void requestRegions() throws RemoteException {
		AppLog.logError("skat", "принят запрос на загрузку районов");
		service.online = true;
		// Unlike the nearby requests this one does not check connected; sendRaw simply drops the
		// text when there is no connection object.
		sendRaw("$GETRGNS");
	}

	@Override
	public void requestRates() throws RemoteException {
		AppLog.logError("skat", "принят запрос на загрузку тарифов");
		service.debugMode = true;
		if (service.connected) sendRaw("$GETRTS");
	}

	@Override
	public void requestOrderTimes() throws RemoteException {
		AppLog.logError("skat", "принят запрос на загрузку времени подъезда");
		service.active = true;
		// Any failure while sending is swallowed, so the remote caller never sees an error from
		// this request.
		try {
			if (service.connected) sendRaw("$GETORDERTIMES");
		} catch (Exception ex) {
		}
	}

	@Override
	public void activateNextConfirmedOrder() throws RemoteException {
		// Resetting quanetro before the order is applied keeps fare data from an earlier trip out
		// of the new one; with no confirmed order left, listeners get the profile instead.
		Order actOrder = service.orderRepository.orders.findNextConfirmedOrder();
		if (actOrder != null) {
			service.quanetro.reset();
			service.applyActiveOrder(actOrder, true);
		} else {
			service.applyProfileToListeners();
		}
	}

	/**
	 * Posted 20 seconds after a legacy ORDERCHECK; every fiscal listener is told the check failed
	 * with "TIMEOUT" and gets the locally built invoice so it can still print.
	 */
	private void notifyFiscalTimeout(int orderId) {
		// getBroadcastItems must be paired with finishBroadcast, so each callback is wrapped in
		// its own try and one failing listener cannot skip the finish or the listeners after it.
		for (SkatFiscalCallback cb : service.fiscalListeners.getBroadcastItems()) {
			try {
				cb.onCheckRegisterFailed(orderId, "TIMEOUT", service.quanetro.getInvoice(true));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		service.fiscalListeners.finishBroadcast();
	}

	@Override
	public void requestFiscalCheck(final int orderId, boolean cash) {
		// Listeners hear that printing was requested before either protocol path runs, so they are
		// told even if the server never answers.
		for (SkatFiscalCallback cb : service.fiscalListeners.getBroadcastItems()) {
			try {
				cb.onPrintRequested(orderId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		service.fiscalListeners.finishBroadcast();

		// Without the "rq.ordercheck" feature the legacy command is used: cash maps to "0" and
		// noncash to "1", so order 57 paid in cash gives "$ORDERCHECK;57;0". Setting
		// checkResultListener lets the server reply reach onCheckResult, which cancels the
		// timeout.
		if (!service.hasFeature("rq.ordercheck")) {
			service.checkResultListener = this;
			service.sendRaw(String.format(Locale.ENGLISH, "$ORDERCHECK;%d;%s", orderId, cash ? "0" : "1"));
			// without an answer the callbacks get a timeout after 20 seconds
			uiHandler.postDelayed(() -> notifyFiscalTimeout(orderId), 20000);
			return;
		}

		// The JSON body for order 57 paid in cash is {"orderId":57,"isNoncash":false}; a
		// JSONException from put is only logged, and the request is still sent.
		JSONObject json = new JSONObject();
		try {
			json.put("orderId", orderId);
			json.put("isNoncash", !cash);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		service.sendRequestJson("ORDERCHECK", json, new ResponseCallback() {
			@Override
			public void onResponse(String raw, String errorMessage, List<String> UNUSED) {
				for (SkatFiscalCallback cb : service.fiscalListeners.getBroadcastItems()) {
					try {
						if (errorMessage == null) {
							// A reply that is not JSON or lacks printCheckData throws inside the
							// try, so that listener gets neither success nor failure; an empty
							// receipt falls back to the local invoice.
							String receipt = new JSONObject(raw).getString("printCheckData");
							if (StringUtils.isEmpty(receipt)) {
								receipt = service.quanetro.getInvoice(true);
							}
							cb.onCheckRegistered(orderId, raw, receipt);
							// The continue skips the failure call below, so each listener gets
							// exactly one of the two outcomes.
							continue;
						}
						cb.onCheckRegisterFailed(orderId, errorMessage, service.quanetro.getInvoice(true));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				service.fiscalListeners.finishBroadcast();
			}

		});
	}

	@Override
	public void reportOnPlace() throws RemoteException {
		// Locking the session keeps the current order from changing between the check and the
		// commands; without a current order nothing is sent.
		synchronized (service.orderSession) {
			if (!service.hasCurrentOrder()) return;
			if (service.lastLocation != null) {
				// Coordinates go longitude first, six decimals with a dot, e.g.
				// "$ONPLACE;57;37.617600;55.755800"; without a known fix only the id is sent.
				sendRaw(String.format(
					Locale.ENGLISH,
					"$ONPLACE;%s;%f;%f",
					service.orderSession.currentOrder.getId(),
					service.lastLocation.getLongitude(),
					service.lastLocation.getLatitude()));
			} else {
				sendRaw(String.format(
					Locale.ENGLISH,
					"$ONPLACE;%s",
					service.orderSession.currentOrder.getId()));
			}

			// Status 3 is set, then the flagged timer is started with freeWaitMinutes times 60, so
			// 5 gives 300; that value is taken from quanetro in syncCurrentOrder.
			service.setOrderStatus(3);
			service.orderSession.startTimerWithFlag(service.freeWaitMinutes * 60, true);
			service.orderSession.saveState();
		}
	}

	@Override
	public void startWaitMode() throws RemoteException {
        synchronized (service.orderSession) {
            if (!service.hasCurrentOrder()) return;
            AppLog.logDebug("skat", "Клиент не выходит. Заказ: " + service.orderSession.currentOrder.getId() + " status: " + service.currentOrderStatus);
            // A session order with no known status is left alone, and so is one whose quanetro is
            // already running.
            if (service.currentOrderStatus == null) return;

            if (service.quanetro.isActive()) {
                AppLog.logDebug("skat", "Таксометр уже запущен, игнорируем");
                return;
            }

            // Taken together the three checks admit only status 11; every other status leaves the
            // order unchanged.
            if (service.currentOrderStatus.intValue() != 4 && service.currentOrderStatus.intValue() != 10 && service.currentOrderStatus.intValue() == 11) {
                AppLog.logDebug("skat", "Запускаем режим ожидания");
                // The order is marked unsynchronized and status 7 is written to both the service
                // and the order object before saving, so the stored copy and the "$ORDST;57;7"
                // command agree.
                service.orderSession.currentOrder.setSynchronized(false);

                service.setOrderStatus(7);
                service.orderSession.currentOrder.setStatus(7);
                service.orderRepository.orders.save(service.orderSession.currentOrder.item);
                // The status command is sent only when a connection object exists; the local
                // change is kept either way.
                if (service.connection != null) sendRaw(String.format(Locale.ENGLISH, "$ORDST;%s;%s", service.orderSession.currentOrder.getId(), service.currentOrderStatus));

                // The expiry flag is cleared and the session saved before quanetro restarts the
                // order, so a restored session does not treat the wait as already expired.
                service.orderSession.timerExpired = false;
                service.orderSession.saveState();
                service.quanetro.restartOrder(service.orderSession.currentOrder, true, true);
                service.notifyOrderChanged(service.orderSession.currentOrder);
            }
        }
    }

	@Override
	public void startTrip() throws RemoteException {
		synchronized (service.orderSession) {
			if (!service.hasCurrentOrder()) return;
			// The greeting plays unless the "play_hello" preference is changed from its default
			// "1".
			if (service.preferences.getString("play_hello", "1").equals("1")) {
				service.soundPlayer.playForcedResource(service.soundPlayer.speaker.getHello());
			}

			// The session is saved and its timer stopped before quanetro starts counting and
			// status 4 is set, so the arrival countdown stops once the trip begins.
			service.orderSession.saveState();
			service.orderSession.stopTimer();
			service.quanetro.startOrder(service.orderSession.currentOrder, false);
			service.setOrderStatus(4, true);
			service.notifyOrderChanged(service.orderSession.currentOrder);
			// With no connection object no command is sent at all; with one, the status line
			// carries coordinates when a fix exists, e.g. "$ORDST;57;4;37.617600;55.755800".
			if (service.connection != null) {
				if (service.lastLocation != null) {
					sendRaw(String.format(Locale.ENGLISH, "$ORDST;%s;%s;%f;%f", service.orderSession.currentOrder.getId(), service.currentOrderStatus, service.lastLocation.getLongitude(), service.lastLocation.getLatitude()));
				} else {
					sendRaw(String.format(Locale.ENGLISH, "$ORDST;%s;%s", service.orderSession.currentOrder.getId(), service.currentOrderStatus));
				}

				// The whole order is sent again only when a location is known.
				if (service.lastLocation != null) {
					service.resendCurrentOrder();
				}
			}

		}
	}

	@Override
    public void rejectCurrentOrder() throws RemoteException {
		// The id is captured inside the lock because clearOrder below may empty the session before
		// the deletion runs outside it.
		Integer id;
		synchronized (service.orderSession) {
			if (!service.hasCurrentOrder()) {
				return;
			}

			id = service.orderSession.currentOrder.getId();
			// The prefix is empty or "EXCHANGEORDER" depending on locationReady, giving
			// "$RJCT;57;MANUAL" or "$EXCHANGEORDERRJCT;57;MANUAL", with coordinates appended when
			// known.
			String method = "";
			if (service.locationReady) method = "EXCHANGEORDER";

			AppLog.logDebug("RJCT", "Отклоняем заказ [A]");

			if (service.lastLocation != null) {
				sendRaw(String.format(Locale.ENGLISH, "$%sRJCT;%s;MANUAL;%f;%f", method, id,
						service.lastLocation.getLongitude(), service.lastLocation.getLatitude()));
			} else {
				sendRaw(String.format(Locale.ENGLISH, "$%sRJCT;%s;MANUAL", method, id));
			}

			service.orderSession.currentOrder.setSynchronized(false);
			// When the server has the "cmd.rjct.response" feature, the session, timer, screen and
			// quanetro are left untouched here; otherwise the order is dropped locally at once and
			// the first screen is shown.
			if (!isRegistered("cmd.rjct.response")) {
				service.orderSession.clearOrder();
				service.orderSession.stopTimer();
				service.screenNumber = 1;
				service.orderSession.currentPage = 1;
				service.orderSession.saveState();
				service.quanetro.closeOrder(null);
			}
			service.orderRepository.orders.updateOrder(service.orderSession.currentOrder);
		}
		// The local record is deleted only in the same no-feature case, and outside the session
		// lock, using the id captured earlier.
		if (!isRegistered("cmd.rjct.response")) {
			service.orderRepository.orders.deleteById(id);
		}
    }

	@Override
	public void rejectOrderInternal() throws RemoteException {
		AppLog.logDebug("skat", "Отклоняем заказ вдогонку");
		// The reject is passed on only while a follow-up order is running; otherwise the call does
		// nothing.
		if (service.followUpOrder.isRunning()) {
			service.followUpOrder.rejectOnRun();
		}
	}

	@Override
	public void setAppInForeground(boolean mode) {
		// Settings are reloaded on every foreground change; notifications and network monitoring
		// take the new mode.
		service.quanetro.reloadSettings();
		service.notificationManager.setEnabled(mode);
		service.networkMonitor.setAppInForeground(mode);
	}

	@Override
	public void confirmReservedOrder(int code) throws RemoteException {
		// The trailing "1" accepts a reserved order, e.g. "$CFRMRESORD;12;1"; skipOrder sends the
		// same command with "0".
		sendRaw(String.format(Locale.ENGLISH, "$CFRMRESORD;%d;1", code));
	}

	@Override
	public void requestClientCall(int index) throws RemoteException {
		// Calls are throttled: if the previous call was under 10000 ms ago it is dropped; e.g.
		// previous at 1000 and now 8000 gives 7000, which is dropped, and the stored time stays
		// 1000.
		long newTime = (new Date()).getTime();
		if ((newTime - service.lastSyncTime) < 10000) {
			AppLog.logDebug("SkatServiceBinder", "Звоним слишком часто");
			return;
		} else {
			service.lastSyncTime = newTime;
		}

		synchronized (service.orderSession) {
			sendRaw(String.format(Locale.ENGLISH, "$CLIENTCALL;%s", index));
		}

	}

	@Override
	public void skipOrder(int id) throws RemoteException {
		// The decline goes out first; the session is cleared only when the skipped id is the
		// current order, but the stored record is deleted in every case.
		sendRaw(String.format(Locale.ENGLISH, "$CFRMRESORD;%d;0", id));
		synchronized (service.orderSession) {
			if (service.orderSession.currentOrder != null && (service.orderSession.currentOrder.getId() == id))
				service.orderSession.clearOrder();
		}
		service.orderRepository.orders.deleteById(id);
	}

	/**
	 * Подтверждение получения заказа
	 * @param minutes Время подачи
	 */
	@Override
	public void confirmOrder(int minutes) throws RemoteException {
		// The confirmation works on the session order only and returns quietly when there is none.
		synchronized (service.orderSession) {
			final Order order = service.orderSession.currentOrder;
			if (order == null) return;

			service.confirmMinutes = minutes;

			// The confirm date and bind minutes are stored before anything is sent, so the record
			// holds the promised time even if sending fails.
			order.setConfirmedDate(new Date());
			order.setBindMinutes(minutes);
			service.orderRepository.orders.updateOrder(order);

			String method = "";
			if (service.locationReady) method = "EXCHANGEORDER";

			// Without the "cmd.cfrm.response" feature the order becomes status 2 and assigned
			// locally at once, with a timer of minutes times 60, so 10 gives 600.
			if (!isRegistered("cmd.cfrm.response")) {
				service.orderSession.updateOrderStatus(2);
				service.orderSession.setOrderAssigned(true);
				service.orderSession.startTimer(minutes * 60);
				service.orderSession.timerExpired = false;
				service.orderSession.saveState();
			}

			// Locale.US, like Locale.ENGLISH elsewhere, keeps a dot as the decimal separator, e.g.
			// "$CFRM;57;10;37.617600;55.755800".
			if (service.lastLocation != null) {
				sendRaw(String.format(Locale.US, "$%sCFRM;%s;%d;%f;%f", method, order.getId(), minutes, service.lastLocation.getLongitude(), service.lastLocation.getLatitude()));
			} else {
				sendRaw(String.format(Locale.US, "$%sCFRM;%s;%d", method, order.getId(), minutes));
			}
		}
	}

	@Override
	public void sendSosAlert() throws RemoteException {
		// Without a location the alert still goes out with zero coordinates, so it is never held
		// back for lack of a fix.
		if (service.lastLocation == null) sendRaw("$ALERT;0;0");
		else
			sendRaw(String.format(Locale.ENGLISH, "$ALERT;%f;%f", service.lastLocation.getLongitude(), service.lastLocation.getLatitude()));

	}

	@Override
	public void unregisterOrderChangeListener(SkatOrderCallback callback) throws RemoteException {
		if (callback == null) return;
		AppLog.logDebug("SkatServiceBinder", "Unregister order callback");
		try {
			// Errors from unregistering are swallowed, so removing an unknown callback is
			// harmless.
			service.orderUpdateListeners.callbacks.unregister(callback);
		} catch (Exception ex) {
		}
	}

	@Override
	public void registerOrderChangeListener(SkatOrderCallback callback) throws RemoteException {
		// Null callbacks are ignored.
		if (callback == null) return;
		AppLog.logDebug("SkatServiceBinder", "Register order callback");

		// Unregistering first and registering in finally keeps one entry per callback even when
		// the same client registers twice; the same pattern is used by every register method
		// below.
		try {
			service.orderUpdateListeners.callbacks.unregister(callback);
		} finally {
			service.orderUpdateListeners.callbacks.register(callback);
		}
	}

	@Override
	public void unregisterTaximeterListener(QuanetroCallback callback) throws RemoteException {
		if (callback == null) return;
		AppLog.logDebug("SkatServiceBinder", "Unregister quanetro callback");
		try {
			service.quanetroListeners.callbacks.unregister(callback);
		} catch (Exception ex) {
		}
	}

	@Override
	public void registerTaximeterListener(QuanetroCallback callback) throws RemoteException {
		if (callback == null) return;
		AppLog.logDebug("SkatServiceBinder", "Register quanetro callback");

		try {
			service.quanetroListeners.callbacks.unregister(callback);
		} finally {
			service.quanetroListeners.callbacks.register(callback);
		}
	}

	@Override
	public void reportUserMessage(String message) {
		CrashReporter.reportUserMessage(message);
	}

	@Override
	public void unregisterCommandListener(SkatCommandCallback callback) {
		// Unlike the other unregister methods there is no null check or catch here, so any
		// exception from the list reaches the caller.
		service.remoteCallbacks.unregister(callback);
	}

	@Override
	public void registerCommandListener(SkatCommandCallback callback) throws RemoteException {
		if (callback != null) {
			AppLog.logDebug("skat", "Регистрируем command callback");
			try {
				service.remoteCallbacks.unregister(callback);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The earlier unregister is wrapped in its own try, so registration happens even if
			// that removal throws.
			service.remoteCallbacks.register(callback);
		}
	}

	@Override
	public void stopWaiting() throws RemoteException {
		service.quanetro.stopWaiting();
	}

	@Override
	public boolean hasPendingOrders() {
		return service.hasPendingOrders();
	}

	@Override
	public void login(String service1, String pwd1) throws RemoteException {
		AppLog.logDebug("skat", "Устанавливаем логин и пароль: " + service1);
		service.autoStartAllowed = true;
		if (service.connection != null) service.connection.setCredentials(service1, pwd1);
		service.connect();
	}

	@Override
	public void refreshData() throws RemoteException {
		AppLog.logDebug("SkatServiceBinder", "Запрос логина " + service.preferences.getBoolean("asklogin", false) + " && " + (!service.autoStartAllowed));
		// When the "asklogin" preference is on and login has not yet been allowed, every status
		// listener is told the service stopped; the profile is pushed to listeners either way.
		if (service.preferences.getBoolean("asklogin", false) && !service.autoStartAllowed) {
			AppLog.logDebug("SkatServiceBinder", "Запрос логина");
			for (StatusCallback cb : service.statusListeners.getBroadcastItems()) {
				try {
					cb.onStopped();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			service.statusListeners.finishBroadcast();
		}

		service.applyProfileToListeners();
	}

	@Override
	public void reportOnPlace(int id) throws RemoteException {
		Order activeOrder;
		// The target is the session order when one exists; a request for any other id returns at
		// once.
		if (service.hasCurrentOrder()) {
			activeOrder = service.orderSession.currentOrder;
		} else {
			activeOrder = null;
		}

		// requests for another order than the active one are ignored
		if (activeOrder != null && !activeOrder.getId().equals(id)) return;

		// With no session order the stored order is looked up, and an unknown id ends the call.
		if (activeOrder == null) {
			activeOrder = service.orderRepository.orders.findOrderById(id);
			if (activeOrder == null) return;
		}

		// A reserved order goes through the pre-order arrival path; any other order is made active
		// first when the session is empty, then reported through reportOnPlace().
		if (activeOrder.isReserved()) {
			reportPreOrderOnPlace(id);
		} else {
			if (!service.hasCurrentOrder()) {
				service.quanetro.reset();
				service.applyActiveOrder(activeOrder, true);
			}
			reportOnPlace();
		}
	}

	@Override
	public Order getOrder(int orderId) throws RemoteException {
		// The live quanetro order is returned as is when its id matches and
		// StatusCodes.isAtLeast90 is false for its status, so callers see the running fare.
		Order currentOrder = service.quanetro.getOrder();
		if (currentOrder != null && !StatusCodes.isAtLeast90(currentOrder.getStatus()) &&
				currentOrder.getId() != null && currentOrder.getId() == orderId) {
			return currentOrder;
		}

		Order order = service.orderRepository.orders.findOrderById(orderId);

		if (order == null) return null;
		// Extras with id 0, or already linked to a global extra, are skipped; the rest get their
		// global extra from the service.
		if (order.hasExtras()) {
			for (OrderExtra e : order.getExtras()) {
				if (e.getExtraId() == 0) continue;
				if (e.getGlobalExtra() != null) continue;
				e.setGlobalExtra(service.getGlobalExtra(e.getExtraId()));
			}

		}

		// a running quanetro holds the current fare of the active order
		if (service.quanetro.isActive()) {
			// The stored copy gets the live fare total only when it is the order quanetro is
			// running.
			if (service.orderSession.currentOrder.getId().equals(order.getId())) {
				order.setTotalFare(service.quanetro.getFareTotal());
			}
		}

		return order;
	}

	@Override
	public List<Order> getOrderHistory() {
		List<Order> archive = new ArrayList<>();
		// Each stored summary becomes a new Order, so callers get a fresh list on every call.
		List<TripSummary> records = service.orderRepository.orders.getCompletedOrders();
		for (TripSummary record : records) {
			archive.add(new Order(record));
		}
		return archive;
	}

	@Override
	public List<Order> getActiveOrders() throws RemoteException {
		List<Order> items = new ArrayList<>();
		// Same conversion as the history, but over the store's active orders.
		List<TripSummary> records = service.orderRepository.orders.getActiveOrders();
		for (TripSummary record : records) {
			items.add(new Order(record));
		}
		return items;
	}

	@Override
	public int closeOrder(int orderId) throws RemoteException {
		synchronized ((service.orderSession)) {
			// The current order may be closed only once its stored record passes
			// StatusCodes.isAtLeast90; otherwise, or with no record, the caller gets a
			// RemoteException and nothing changes.
			if (service.hasCurrentOrder() && service.orderSession.currentOrder.getId().equals(orderId)) {
				TripSummary record = service.orderRepository.orders.getById(service.orderSession.currentOrder.getId());
				if (record == null || !StatusCodes.isAtLeast90(record.priority)) {
					throw new RemoteException("Can not close active order");
				}

				service.orderSession.clearOrder();
				service.orderSession.stopTimer();
				service.orderSession.discardOrder();
				service.orderSession.saveState();
			}
		}

		// The order is unbound in the service even when it was not the current one.
		service.unbindOrder(orderId);
		// The return value tells the caller which order to show next: another current order's id,
		// else the next confirmed order, which is made active if the session is empty, else 0.
		// Both non-zero cases play the order sound.
		if (service.hasCurrentOrder() && !service.orderSession.currentOrder.getId().equals(orderId)) {
			service.soundPlayer.playSound("orderSound");
			return service.orderSession.currentOrder.getId();
		} else {
			Order order = service.orderRepository.orders.findNextConfirmedOrder();
			if (order != null) {
				if (!service.hasCurrentOrder()) {
					service.quanetro.reset();
					service.applyActiveOrder(order, true);
				}

				service.soundPlayer.playSound("orderSound");
				return order.getId();
			}
		}

		return 0;
	}

	@Override
	public void sendChatMessage(final ChatChannel channel, final ChatMessage item, final  boolean broadcast) {
		// Sending runs on a new thread, so the binder call returns before the chat handler
		// finishes.
		new Thread(new Runnable() {
			@Override
			public void run() {
				service.chatHandler.sendMessage(channel, item, broadcast);
			}
		}).start();
	}

	@Override
	public void clearPreOrderUpdatedFlag() throws RemoteException {
		AppLog.logDebug("skat", "Отключаем показ предварительного заказа в сообщении");
		service.preorderUpdated = false;
	}

	@Override
	public Order getFinishedOrder() {
		return service.orderSession.finishedOrder;
	}

	@Override
	public void setActiveOrderId(int orderId) throws RemoteException {
		// Stored as given; syncCurrentOrder and startPreOrder read or reset this field.
		service.activeOrderId = orderId;
	}

	@Override
	public void registerArticlesListener(ArticlesCallback callback) throws RemoteException {
		if (callback == null) return;
		AppLog.logDebug("SkatServiceBinder", "Register articles callback");

		try {
			service.articleListeners.callbacks.unregister(callback);
		} finally {
			service.articleListeners.callbacks.register(callback);
		}

		// Articles are loaded on a new thread and sent only to the callback just registered, not
		// to the other article listeners.
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<Article> list = new ArrayList<>();
				for (StoredRecord item : service.orderRepository.articles.getAll()) {
					list.add(new Article(item));
				}

				try {
					callback.onArticles(list);
				} catch (RemoteException exception) {
					exception.printStackTrace();
				}
			}
		}).start();
	}

	@Override
	public void unregisterArticlesListener(ArticlesCallback callback) throws RemoteException {
		if (callback == null) return;
		AppLog.logDebug("SkatServiceBinder", "Unregister articles callback");
		try {
			service.articleListeners.callbacks.unregister(callback);
		} catch (Exception ex) {
		}
	}

	@Override
	public void openChannel(final ChatChannel model) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				service.chatHandler.sendChannelHistory(model);
			}
		}).start();
	}

	@Override
	public void requestAssignedOrders() {
		// Below state 2 orders are loaded locally; otherwise the "rq.reservlists" feature picks
		// the numbered GETATTACHED request over the legacy "$GETRESORDS2".
		if (service.state < 2) {
			service.loadOrders();
		} else {
			if (!service.hasFeature("rq.reservlists")) {
				sendRaw("$GETRESORDS2");
			} else {
				service.sendNumberedRequest("GETATTACHED", "");
			}

		}
	}

	@Override
	public Location getLastLocation() throws RemoteException {
		// Returns null while the service is not running, even if an old fix is still stored.
		if (!service.isRunning()) return null;
        return service.lastLocation;
	}

	@Override
	public void unregisterChatListener(ChatCallback callback) {
		if (callback == null) return;
		AppLog.logDebug("SkatServiceBinder", "Unregister chat callback");
		try {
			service.chatListeners.callbacks.unregister(callback);
		} catch (Exception ex) {
		}
	}

	@Override
	public void registerChatListener(ChatCallback callback) {
		if (callback == null) return;
		AppLog.logDebug("SkatServiceBinder", "Register chat callback");

		try {
			service.chatListeners.callbacks.unregister(callback);
		} finally {
			service.chatListeners.callbacks.register(callback);
		}
	}

	@Override
	public void registerRegionCarsListener(RegionCarsCallback callback) throws RemoteException {
		if (callback == null) return;
		AppLog.logDebug("SkatServiceBinder", "Register region cars callback");
		
		try {
			service.carsListeners.callbacks.unregister(callback);
		} finally {
			service.carsListeners.callbacks.register(callback);
		}
	}

	@Override
	public void unregisterRegionCarsListener(RegionCarsCallback callback) throws RemoteException {
		if (callback == null) return;
		AppLog.logDebug("SkatServiceBinder", "Unregister region cars callback");
		try {
			service.carsListeners.callbacks.unregister(callback);
		} catch (Exception ex) {
		}
	}

	@Override
	public void registerRegionsListener(RegionsCallback callback) throws RemoteException {
		if (callback == null) return;
		AppLog.logDebug("SkatServiceBinder", "Register regions callback");

		try {
			service.regionListeners.callbacks.unregister(callback);
		} finally {
			service.regionListeners.callbacks.register(callback);
		}

		// The new listener gets the current selection, or a cleared notice, and then the list, all
		// on the calling thread; a RemoteException from these calls reaches the caller after
		// registration has already happened.
		if (service.currentRegionId != null) {
			callback.onRegionSelectionChanged(service.currentRegionId, service.queuePosition);
		} else {
			callback.onRegionsCleared();
		}

		// getRegions may return null when regions are not loaded, and that null is passed on as
		// is.
		callback.onRegionsLoaded(getRegions());
	}

	@Override
	public List<Region> getRegions() {
		// Null means regions were never loaded, which callers must tell apart from an empty list.
		if (service.regions == null) return null;
		List<Region> regions = new ArrayList<>(service.regions.size());

		// Each map entry becomes a Region: the text is the name, the primary value the car count
		// and the secondary value the free orders; hasNewOrders is always false, and order follows
		// map iteration.
		for (Map.Entry<Integer, ValueHolder> entry: service.regions.entrySet()) {
			int id = entry.getKey();
			ValueHolder value = entry.getValue();
			Region region = new Region();
			region.id = id;
			region.name = value.getText();
			region.cars = value.getPrimary();
			region.freeOrders = value.getSecondary();
			region.hasNewOrders = false;
			regions.add(region);
		}

		return regions;
	}

	@Override
	public void unregisterRegionsListener(RegionsCallback callback) throws RemoteException {
		if (callback == null) return;
		AppLog.logDebug("SkatServiceBinder", "Unregister regions callback");
		try {
			service.regionListeners.callbacks.unregister(callback);
		} catch (Exception ex) {
		}
	}

	@Override
	public void togglePause(int radius) throws RemoteException {
		// The argument is compared with the current order's id; pause toggles only when they
		// match.
		if (service.hasCurrentOrder() && service.orderSession.currentOrder.getId() == radius) {
			service.quanetro.togglePause();
		}
	}

	@Override
	public double completeOrder(double value, boolean zoneChange) throws RemoteException {
		// The second argument becomes the silent flag, and no discount is applied.
		return completeOrder(value, zoneChange, false);
	}

	@Override
	public double completeOrder(double distance, boolean silent, boolean discount) throws RemoteException {
		BigDecimal overallFare;
		// A positive distance is passed to quanetro; zero or less passes null, so stopTrip's 0.0
		// lets quanetro use its own measured distance.
		RentanexResult summary = service.quanetro.closeOrder(distance > 0 ? distance : null);

		overallFare = summary.getTotal();

		if (!silent) {
			// the fare is announced only if enabled, the thanks sound separately
			List<Integer> playlist = new ArrayList<>();
			// The price is announced only when "play_price" is "1" and the fare is above zero,
			// e.g. a fare of 0 plays only the thanks; its sounds come from amountResIds of the
			// double value.
			if (service.preferences.getString("play_price", "1").equals("1") && overallFare.signum() > 0) {
				service.preferences.getString("currency", "rur");
				playlist.add(service.soundPlayer.speaker.getPrice());
				playlist.addAll(service.soundPlayer.speaker.amountResIds(overallFare.doubleValue()));
			}

			if (service.preferences.getString("play_thank", "1").equals("1")) {
				playlist.add(service.soundPlayer.speaker.getThankYou());
			}

			service.soundPlayer.playPlaylist(playlist);
		}

		// A discount run or a missing current order leaves the order as it is and only returns the
		// fare.
		if (service.hasCurrentOrder() && !discount) {
			synchronized (service.orderSession) {
				final Order order = service.orderSession.currentOrder;
				if (order == null) {
					return overallFare.doubleValue();
				}

				// The order is marked unsynchronized, given status 100 and the final fare before
				// anything is sent.
				order.setSynchronized(false);
				order.setStatus(100);
				order.setTotalFare(overallFare);
				if (service.connection != null && service.lastLocation != null) {
					service.resendCurrentOrder();
				}

				BigDecimal subtotal = summary.getSubtotal();
				String invoice;
				// If the check JSON cannot be built, the error is recorded in Crashlytics and an
				// empty invoice is sent rather than failing the completion.
				try {
					invoice = service.quanetro.toCheckJson(summary.price);
				} catch (Exception ex) {
					FirebaseCrashlytics.getInstance().recordException(ex);
					invoice = "";
				}

				// The server gets the completion for every order except a direct one that is not
				// locked; fields are id, plain subtotal, distance, stand count, wait time, stand
				// seconds and invoice, e.g. "$CMPLT;57;350.00;12;2;180;60;{...}".
				if (!order.isDirect() || order.isLocked()) {
					sendRaw(String.format(
						Locale.ENGLISH,
						"$CMPLT;%s;%s;%d;%d;%d;%d;%s",
						order.getId(),
						subtotal.toPlainString(),
						service.quanetro.getDistance(),
						service.quanetro.getStandCount(),
						service.quanetro.getWaitTime(),
						service.quanetro.getStandSeconds(),
						invoice));

					// The same values are kept in completeOrderStore; acceptCashPayment later
					// removes the entry by id.
					service.completeOrderStore.addCompleteOrder(
						order.getId().toString(),
						subtotal,
						service.quanetro.getDistance(),
						service.quanetro.getStandCount(),
						service.quanetro.getWaitTime(),
						service.quanetro.getStandSeconds(),
						invoice);
				}

				// A direct unlocked order stays local: it is marked assigned, its distance, stands
				// and fare are copied in, creating a Rate if needed, and the session is cleared
				// before saving.
				if (order.isDirect() && !order.isLocked()) {
					AppLog.logDebug("skat", "заказ был самостоятельным и не зарегистрированным на сервере");
					order.setAssigned(true);
					order.setDistance(service.quanetro.getDistance());
					order.setStandCount(service.quanetro.getStandCount());
					if (order.hasRate()) {
						order.getRate().setFare(overallFare);
					} else {
						Rate rate = new Rate();
						rate.setFare(overallFare);
						order.setRate(rate);
					}

					service.orderSession.saveState();
					service.orderSession.clearOrder();
					service.saveOrder(order);
					return overallFare.doubleValue();

				} else {
					AppLog.logDebug("skat", "Мониторинг самостоятельного заказа не осуществляется");

					// A noncash order stays in the session after completion; only cash orders
					// clear it, along with activeOrderId when the active-order flag is set.
					if (!order.isNoncashPayment()) {
						service.orderSession.saveState();
						if (service.hasActiveOrderFlag()) {
							service.activeOrderId = null;
						}
						service.orderSession.clearOrder();
					}

					service.saveOrder(order);
				}

			}
		} else {
			AppLog.logDebug("skat", "!!! Текущий заказ пуст. делать дальше нечего");
		}

		return overallFare.doubleValue();
	}

	@Override
	public void stopTrip(int orderId) throws RemoteException {
		// A matching session order is completed with sound and a distance of 0.0; any other id
		// only has its stored order applied as inactive.
		Order activeOrder = service.orderSession.currentOrder;
		if (activeOrder != null && activeOrder.getId() == orderId) {
			completeOrder(0.0, false, false);
		} else {
			activeOrder = service.orderRepository.orders.findOrderById(orderId);
			if (activeOrder != null) {
				service.applyOrder(activeOrder, false);
			}
		}
	}

	@Override
	public void rejectOrder(int driverFlag) {
		String method = "";
		synchronized (service.orderSession) {
			if (service.locationReady) method = "EXCHANGEORDER";
			AppLog.logDebug("RJCT", "Отклоняем заказ [B]");

			// A reject for the running follow-up order is handled there, and no RJCT command is
			// sent.
			if (service.followUpOrder.isRunning() && service.followUpOrder.getCurrentOrder().getId().equals(driverFlag)) {
				service.followUpOrder.rejectOnRun();
				return;
			}

			if (service.lastLocation != null) {
				sendRaw(String.format(Locale.ENGLISH, "$%sRJCT;%s;MANUAL;%f;%f", method, driverFlag,
						service.lastLocation.getLongitude(), service.lastLocation.getLatitude()));
			} else {
				sendRaw(String.format(Locale.ENGLISH, "$%sRJCT;%s;MANUAL", method, driverFlag));
			}

			// For the session order the local clear follows the same "cmd.rjct.response" rule as
			// rejectCurrentOrder; any other stored order is only marked unsynchronized.
			Integer activeId = service.orderSession.getOrderId();
			if (activeId != null && driverFlag == activeId) {
				service.orderSession.currentOrder.setSynchronized(false);
				service.orderRepository.orders.updateOrder(service.orderSession.currentOrder);
				if (!isRegistered("cmd.rjct.response")) {
					service.orderSession.clearOrder();
					service.orderSession.stopTimer();
					service.screenNumber = 1;
					service.orderSession.currentPage = 1;
					service.orderSession.saveState();

					service.quanetro.closeOrder(null);
				}
			} else {
				Order order = service.orderRepository.orders.findOrderById(driverFlag);
				if (order != null) {
					order.setSynchronized(false);
					service.orderRepository.orders.updateOrder(order);
				}
			}

			// Without the feature the stored order is deleted whether or not it was current.
			if (!isRegistered("cmd.rjct.response")) {
				service.orderRepository.orders.deleteById(driverFlag);
			}
		}
	}

	@Override
	public void syncCurrentOrder() throws RemoteException {
        AppLog.logDebug("skat", "orderSyncRequest");
        // Only with the "new_resord_protocol" preference at its default "0", and with no active id
        // yet, the first active stored order becomes activeOrderId; an empty list leaves it null.
        if (service.preferences.getString("new_resord_protocol", "0").equals("0")) {
            if (service.activeOrderId == null) {
                List<TripSummary> summaries = service.orderRepository.orders.getActiveOrders();
                service.activeOrderId = summaries.size() > 0 ? summaries.get(0).getId() : null;
            }
        }

        // The active order is rebuilt from storage and saved, which goes through the service's
        // save path.
        if (service.activeOrderId != null) {
            TripSummary activeOrder = service.orderRepository.orders.getById(service.activeOrderId);
            if (activeOrder != null) {
                Order order = new Order(activeOrder);
                service.saveOrder(order);
            }
        }

        synchronized (service.orderSession) {

			final Order currentOrder = service.orderSession.currentOrder;

            AppLog.logDebug("skat", "Запрос синхронизации заказа с activity");

            // Nothing below runs without a session order.
            if (currentOrder == null) {
                AppLog.logDebug("skat", "Активного заказа нет, синхронизацию не выполняем");
                return;
            }

            if (currentOrder.hasId()) {
                AppLog.logDebug("skat", "Сихронизируем заказ с активити. Номер " + service.orderSession.currentOrder.getId());
            }

            AppLog.logDebug("skat", "Детали отправлены, анализируем тариф");
            service.orderSession.saveState();

            // Copying the free timeout here sets the minutes used by reportOnPlace's waiting
            // timer.
            service.freeWaitMinutes = service.quanetro.getFreeTimeout();

            final Order sessionOrder = service.orderSession.currentOrder;
            if (sessionOrder != null) {
                sessionOrder.getStatus();
            }

			// An order without a rate takes quanetro's current one before it is saved.
			if (!currentOrder.hasRate()) {
				currentOrder.setRate(service.quanetro.getRate());
			}

			service.saveOrder(currentOrder);
        }
    }

	@Override
	public List<String> getRateNames() throws RemoteException {
        List<String> IDs;
        // The list is returned as held by quanetro, so callers get null until rates are loaded.
        IDs = service.quanetro.rateNames;
        if (IDs == null) {
            AppLog.logError("SKAT", "Тарифы не загружены");
        }

        return IDs;
    }

	@Override
	public void registerInRegion(int orderId) throws RemoteException {
		double longitude = 0;
		double latitude = 0;
		if (service.lastLocation != null) {
			longitude = service.lastLocation.getLongitude();
			latitude = service.lastLocation.getLatitude();
		}

		// This command sends latitude before longitude, unlike the other location commands, e.g.
		// "$REG;3;55.755800;37.617600".
		sendRaw(String.format(Locale.ENGLISH, "$REG;%d;%f;%f", orderId, latitude, longitude));
	}

	@Override
	public void startTrip(int arg0) throws RemoteException {
		// Only one active order is supported: a different id throws, and with no session order the
		// stored one is applied after quanetro is reset.
		if (service.hasCurrentOrder()) {
			if (service.orderSession.currentOrder.getId().intValue() != arg0) {
				throw new RemoteException("One active order supported only");
			}
		} else {
			service.quanetro.reset();
			Order actOrder = service.orderRepository.orders.findOrderById(arg0);

			service.applyActiveOrder(actOrder, true);
		}
		// The no-argument startTrip then greets, starts quanetro and sends status 4.
		startTrip();
	}

	@Override
	@Deprecated
	public void clearPending() throws RemoteException {

	}

	@Override
	public void changeRate(int angle) throws RemoteException {
        synchronized (service.orderSession) {
            if (!service.hasCurrentOrder()) return;
            service.orderSession.currentOrder.setSynchronized(false);
            // The argument is the rate id given to findRate; CHRATE carries quanetro's resulting
            // rate id, e.g. "$CHRATE;57;5".
            service.quanetro.applyRate(service.quanetro.findRate(angle));
            service.orderSession.setOrderRateId(service.quanetro.getRateId());
            service.orderSession.saveState();
            sendRaw(String.format(Locale.ENGLISH, "$CHRATE;%s;%s", service.orderSession.currentOrder.getId(), service.quanetro.getRateId()));
            service.orderRepository.orders.updateOrder(service.orderSession.currentOrder);
        }
    }

	@Override
    public void completeOrderWithFare(int arg0) throws RemoteException {
        synchronized (service.orderSession) {
            if (!service.hasCurrentOrder()) return;

            final Order order = service.orderSession.currentOrder;
			// A direct order still holding a local negative id, such as -321, is not reported,
			// since the server does not know it.
			if (order.isDirect() && (order.getId() < 0)) {
				AppLog.logDebug("skat", "Заказ прямой, еще не имеет идентификатора, не отправляем CMPLT");
				return;
			}

			// The fare goes as an integer, e.g. "$CMPLT;57;350"; a noncash order stays in the
			// session, a cash one is discarded and saved.
			sendRaw(String.format(Locale.ENGLISH, "$CMPLT;%s;%d", order.getId(), arg0));
			if (order.isNoncashPayment()) return;

			service.orderSession.discardOrder();
			service.orderSession.saveState();
		}
	}

	@Override
	public void setActiveProfile(int orderId) {
        service.setProfile(orderId);
    }

	@Override
	public void clearActiveOrderId() throws RemoteException {
        service.activeOrderId = null;
    }

	@Override
	public void requestArticleList() throws RemoteException {
        sendRaw("$ADSLIST");
    }

	@Override
	public String getTaximeterJson() throws RemoteException {
		return service.quanetro.toJson();
	}

	@Override
	public void togglePause() throws RemoteException {
		service.quanetro.togglePause();
	}

	@Override
	public void setBusy(boolean mode) throws RemoteException {
		AppLog.logDebug("skat", "Запрашиваем смену статуса busy=" + mode);
		// Busy maps to state 3 and free to 0.
		if (mode) {
			sendRaw("$SETBUSYSTATE;3");
		} else {
			sendRaw("$SETBUSYSTATE;0");
		}
	}

	@Override
	public List<OrderExtra> mergeOrderExtras(List<OrderExtra> orderExtras) throws RemoteException {
        Order order = service.orderSession.currentOrder;
        if (order == null) return null;

        AppLog.logDebug("skat", "Текущий заказ: " + order.getId());
        // Each extra found in the extras store gets its global extra; one whose filter names a
        // rate also gets that rate. Extras not found are kept unchanged.
        for (OrderExtra orderExtra: orderExtras) {
			int extraId = orderExtra.getExtraId();
			RateFilter filter = service.orderRepository.extras.getById(extraId);
			if (filter == null) continue;

			orderExtra.setGlobalExtra(new GlobalExtra(filter));

			Integer rateId = filter.minId;
			if (rateId != null) {
				Rate rate = service.quanetro.findRate(rateId);
				if (rate == null) continue;
				orderExtra.setRate(rate);
			}


		}

        // While quanetro runs the current order, the extras pass through syncExtras and the order
        // keeps its result; otherwise the input list is stored as is.
        if (service.quanetro.isActive() && service.orderSession.currentOrder.getId().equals(order.getId())) {
            order.setExtras(service.quanetro.syncExtras(orderExtras));
        } else {
            order.setExtras(orderExtras);
        }

        // The command is built from the input list, not the synced one, and is sent only when the
        // order has an id, e.g. "$SETEXTRAS;57;[...]".
        JSONArray extras = new JSONArray();
        for (OrderExtra orderExtra: orderExtras) {
        	extras.put(orderExtra.toJson());
        }

        if (order.hasId()) {
			sendRaw(String.format(Locale.ENGLISH, "$SETEXTRAS;%s;%s", order.getId(), extras.toString()));
		}

        service.saveOrder(order);
        return order.getExtras();
    }

	@Override
    public List<Rate> getRates() throws RemoteException {
    	List<Rate> tariffs = new ArrayList<>();

        // Private rates are left out of the list.
        for (Rate tariff : service.quanetro.getRates()) {
            if (tariff.isPrivate()) continue;
            tariffs.add(tariff);
        }

		Order activeOrder = getCurrentOrder();
		if (activeOrder != null) {
			Rate activeTariff = activeOrder.getRate();
			// When the current order's rate carries a fare, its parent rate is added if absent, so
			// the order's own rate is always offered; contains uses equals.
			if (activeTariff != null && activeTariff.hasFare() && !tariffs.contains(activeTariff.getParentRate())) {
				tariffs.add(activeTariff.getParentRate());
			}
		}

        return tariffs;
    }

	@Override
	public List<GlobalExtra> getGlobalExtras() {
		return service.getAllGlobalExtras();
	}

	@Override
	public Order getCurrentOrder() {
		Order order = service.getActiveOrder();
		// The active order gets quanetro's live fare total while quanetro runs.
		if (service.quanetro.isActive() && order != null) {
			if (order != null) {
				order.setTotalFare(service.quanetro.getFareTotal());
			}
		}

		return order;
	}

	@Override
	public String sendNumberedRequest(String filter, String token) throws RemoteException {
		return service.sendNumberedRequest(filter, token);
	}

	@Override
	public long subscribeEvent(String command, int params, ResultReceiver receiver) {
		return service.stateBroadcaster.subscribe(command, params, receiver);
	}

	@Override
	public void sendRaw(String message) {
		// Null messages are ignored, and messages are dropped when there is no connection object;
		// nothing is queued.
		if (message == null) return;
		if (service.connection != null) service.connection.send(message);
	}

	@Override
	public void clearCache() {
		service.clearCache();
	}

	@Override
	public void checkRegionEntry(boolean mode) throws RemoteException {
		service.checkRegionEntry(mode);
	}

	@Override
	public boolean isOnlineRequested() {
		return service.connectRequested.get();
	}

	@Override
	public void suspendNotStartedNotification() throws RemoteException {
		service.notStartedNotifier.suspendNotification();
	}

	@Override
	@Deprecated
	public void releaseResources() throws RemoteException {
	}

	@Override
	public void disconnect() {
		// The service is shut down before it is disconnected.
		service.shutdown();
		service.disconnect();
	}

	@Override
	public int getConnectionState() throws RemoteException {
		return service.state;
	}

    @Override
	public boolean isRegistered(String feature) {
        // A plain lookup in the service's feature set; reject and confirm use it to decide whether
        // local state changes now.
        return service.features.contains(feature);
    }

	@Override
	public int getOrderTimerRemaining() throws RemoteException {
		return service.orderSession.getTimerRemaining();
	}

    @Override
    public PendingOrder getPendingOrder(int id) {
    	return service.takePendingOrder(id);
    }

    @Override
    public PendingOrder getNextPendingOrder() {
    	return service.takeActivePendingOrder();
    }

	@Override
	public int getTotalOrderCount() {
		return service.countAllOrders();
	}

	@Override
	public int getScreenNumber() throws RemoteException {
		AppLog.logDebug("skat", "Запрошен номер экрана " + service.screenNumber);
		return service.screenNumber;
	}

	@Override
	public void takeFreeOrder(int orderId) {
		// the next order may only be taken while the active one is in process
		Order actOrder = service.getActiveOrder();
		// While an order is active, a free order may be taken only in status 4; otherwise
		// notification 100 explains why and nothing is sent.
		if (actOrder != null && actOrder.getStatus().intValue() != 4) {
			service.sendNotification(100, service.getString(R.string.next_order_only_on_process));
			return;
		}
		service.sendRaw("$FORD;" + orderId);
	}

	@Override
	public Article getArticle(int itemId) {
		Article item = null;
		StoredRecord record = service.orderRepository.articles.getById(itemId);
		if (record != null) {
			item = new Article(record);
		}

		// A fresh copy is asked from the server on every call; the return is the stored article or
		// null.
		service.sendRaw(String.format("$ADSITEM;%s", itemId));
		return item;
	}

	@Override
	public Article getArticleByCode(String code) {
		Article item = null;
		StoredRecord record = service.orderRepository.articles.findByPushId(code);
		if (record != null) {
			item = new Article(record);
		}

		return item;
	}

	@Override
	public void reloadSettings() throws RemoteException {
		service.quanetro.reloadSettings();
	}

	@Override
	public void reserveOrder(final int radius) {
		// Without "rq.reservlists" the legacy RESORD is sent and the assigned list asked again;
		// otherwise the reply sets the stored order to 51 on success or 95 on any error text, and
		// saves it.
		if (!service.hasFeature("rq.reservlists")) {
			service.sendRaw("$RESORD;" + radius);
			requestAssignedOrders();
		} else {
			service.connection.sendNumber("RESORD", radius, new ResponseCallback() {
				@Override
				public void onResponse(String UNUSED, String error, List<String> UNUSED2) {
					Order order = service.orderRepository.orders.findOrderById(radius);
					if (StringUtils.isEmpty(error)) {
						order.setStatus(51);
					} else {
						order.setStatus(95);
					}

					service.saveOrder(order);
				}
			});
		}
	}

	@Override
	public void unregisterLocationListener(SkatLocationCallback callback) throws RemoteException {
		if (callback == null) return;
		AppLog.logDebug("SkatServiceBinder", "Unregister extras callback");
		try {
			service.locationListeners.callbacks.unregister(callback);
		} catch (Exception ex) {
		}
	}

	@Override
	public void registerLocationListener(SkatLocationCallback callback) throws RemoteException {
		if (callback == null) return;
		AppLog.logDebug("SkatServiceBinder", "Register extras callback");
		
		try {

			service.locationListeners.callbacks.unregister(callback);
		} finally {
			service.locationListeners.callbacks.register(callback);
		}

		// A running service sends its last fix at once; a fix without bearing reports -1.
		if (service.isRunning()) {
			if (service.lastLocation != null) {
				callback.onLocationChanged(
					service.lastLocation.getLatitude(), 
					service.lastLocation.getLongitude(),
					service.lastLocation.hasBearing() ? service.lastLocation.getBearing() : -1.0F,
					service.lastLocation.getSpeed(),
					service.lastLocation.getAccuracy());
			}
		}
	}

	@Override
    public void registerFiscalListener(SkatFiscalCallback listener) throws RemoteException {
		if (listener == null) return;
		AppLog.logDebug("SkatServiceBinder" , "Register fiscal callback");
		
		try {
			service.fiscalListeners.callbacks.unregister(listener);
		} finally {
			service.fiscalListeners.callbacks.register(listener);
		}
	}

	@Override
	public void unregisterFiscalListener(SkatFiscalCallback listener) throws RemoteException {
		if (listener == null) return;
		AppLog.logDebug("SkatServiceBinder" , "Unregister fiscal callback");
		try {
			service.fiscalListeners.callbacks.unregister(listener);
		} catch (Exception ex) {
		}
	}

	@Override
	public Order startPreOrder(int orderId) throws RemoteException {
		synchronized (service.orderSession) {
			service.activeOrderId = null;
            service.activatePreOrder(orderId);
            if (!service.hasActiveOrderFlag()) return null;

            Order order = service.orderRepository.orders.findOrderById(orderId);
			order.setSynchronized(false);
			service.orderSession.stopTimer();

            if (service.preferences.getString("play_hello", "1").equals("1")) {
                service.soundPlayer.playOneShotResource(service.soundPlayer.speaker.getHello());
            }

            if (service.lastLocation != null) {
                sendRaw(String.format(
					Locale.ENGLISH,
					"$ORDST;%s;4;%f;%f",
					order.getId(),
					service.lastLocation.getLongitude(),
					service.lastLocation.getLatitude()));

                service.resendCurrentOrder();
            } else {
                sendRaw(String.format(Locale.ENGLISH, "$ORDST;%s;4", order.getId()));
            }

            service.quanetro.reset();
            if (order.hasRate() && !service.quanetro.isActive()) {
				Rate rate = order.getRate();
				if (rate.hasFare()) {
					service.quanetro.applyRate(rate);
				} else {
					service.quanetro.setRateById(rate.getRateId());
				}

            }

			service.quanetro.restartOrder(order, false, true);
            service.setOrderStatus(4);
            service.notifyOrderChanged(order);

            service.orderSession.saveState();
            service.orderRepository.orders.updateOrder(order);
            return order;
		}
	}

	@Override
	public void sendSmsAnswer(String message, String answer) throws RemoteException {
		// Each answer is added as "message > answer", with a newline only before the second and
		// later entries, e.g. "Hi > Ok\nWhere > Here".
		if (service.smsLog.length() != 0) {
			service.smsLog = service.smsLog + "\n" + message + " > " + answer;
		} else {
			service.smsLog = service.smsLog + message + " > " + answer;
		}

		sendServerCommand("SMS", new String[]{message, answer});
	}

	@Override
	public void sendServerCommand(String event, String[] params) {
		// Null events and a missing connection object end the call without sending.
		if (event == null || service.connection == null) return;
		service.connection.sendCommand(event, params);
	}

	@Override
	public void cancelNotification(final int index) {
		service.cancelNotification(index);
	}

	@Override
	public String getCurrentOrderAddresses() throws RemoteException {
		// The result is "from;to;note"; no order or no pickup place gives "", the destination is
		// street and house joined by ", " skipping nulls, and a null note prints as "null".
		Order order = service.orderSession.currentOrder;
		if (order == null) return "";
		AppLog.logDebug("skat", "Текущий заказ: " + order.getId());
		Place from = order.getFromPlace();
		if (from == null) return "";
		Place to = order.getToPlace();
		String address = "";

		if (to != null) {
			address = Joiner.on(", ").skipNulls().join(to.getStreet(), to.getHouse());
		}

		return String.format("%s;%s;%s", from.formatAddress(service), address, order.getNote());
	}

	@Override
	public Server getServer() throws RemoteException {
		return service.connection.getServer();
	}

	@Override
	public void clearArticles() {
		service.orderRepository.articles.clear();
	}

	@Override
	public void deleteArticle(int id) {
		service.orderRepository.articles.deleteById(id);
	}

	@Override
	public void requestUnreadArticleCount() throws RemoteException {
		sendRaw("$GETADS");
	}

	@Override
	public void requestOrderStatus(int orderId) {
		sendRaw("$GETORDSTATUS;" + orderId);
	}

	@Override
	public String getInvoice(boolean indicateFee) throws RemoteException {
		return service.quanetro.getInvoice(indicateFee);
	}

	@Override
	public List<ChatMessage> getChatMessages(ChatChannel channel) {
		List<ChatMessage> messages;
		// The "global" group also returns messages from its subchannels.
		if ("global".equals(channel.getGroup())) {
			messages = service.orderRepository.chatMessages.getChannelMessagesWithSubchannels(channel);

		} else {
			messages = service.orderRepository.chatMessages.getChannelMessages(channel);

		}

		return messages;
	}

	@Override
	public ChatChannel findChannel(String channelId) {
		KeyedRecord channelRecord = service.orderRepository.chatChannels.getById(channelId);
		if (channelRecord == null) return null;
		return new ChatChannel(channelRecord);
	}
	
	@Override
	public void setPriorityMode(int mode) throws RemoteException {
		
	}

	@Override
	public String getPaperInvoice(int orderId) {
		// The invoice comes from quanetro's current state with the fee shown, whatever id is
		// passed.
		return service.quanetro.getInvoice(true);
	}

	@Override
	public int acceptCashPayment(int orderId) throws RemoteException {
		synchronized (service.orderSession) {
			// With the "noncash.ordpay" feature payment is reported with ORDPAY, otherwise as
			// status 100, e.g. "$ORDST;57;100".
			if (isRegistered("noncash.ordpay")) {
				sendRaw(String.format(Locale.ENGLISH, "$ORDPAY;%s", orderId));
			} else {
				sendRaw(String.format(Locale.ENGLISH, "$ORDST;%s;100", orderId));
			}

			// The stored completion is removed before closing; Java locks are reentrant, so
			// closeOrder can take the same session lock again.
			service.completeOrderStore.removeOrder(String.valueOf(orderId));
			// closed as the completed screen's Close does, also when the order is no longer the current one
			return closeOrder(orderId);
		}
	}

	@Override
	public boolean isConnected() {
		return service.connected;
	}

	@Override
	public void removeCompletedOrders() throws RemoteException {
		service.orderRepository.orders.removeCompleted();
	}

	@Override
	public boolean startDirectOrder(int rateId) throws RemoteException {
		synchronized (service.orderSession) {
			// With "block_offline_rentanex" set to "1", a direct order is refused while offline
			// (state below 2) or banned.
			if (service.preferences.getString("block_offline_rentanex", "0").equals("1")) {
				if (service.state < 2) {
					return false;
				}
				if (service.banned) {
					return false;
				}
			}

			Order order;
			// An existing session order is reused; otherwise a new local direct order is built and
			// placed in the session.
			if (service.hasCurrentOrder()) {
				order = service.orderSession.currentOrder;
			} else {
				order = new Order();
				// a local order gets a negative id until the server assigns a real one
				order.setId(new Random().nextInt(1000) * -1);
				// nextInt(1000) gives 0 to 999, so the new id lies between -999 and 0.
				order.setLocalId(order.getId());
				order.setDirect(Boolean.TRUE);
				order.setActive(Boolean.TRUE);
				order.setAssigned(true);
				User user = service.currentUser;
				if (user != null) {
					order.setDriverId(user.getId());
				}
				order.setRegisteredDate(new Date());
				if (service.currentUser != null) {
					List<GlobalExtra> globalExtras = service.getAllGlobalExtras();
					if (globalExtras != null && globalExtras.size() > 0) {
						List<OrderExtra> orderExtras = new ArrayList<>();
						for (GlobalExtra extra : globalExtras) {
							// Only default extras that match the driver's queue are added, with
							// their rate and global extra filled in where missing.
							if (extra.isDefault() && extra.matchesDriver(service.currentUser.getQueueId())) {
								OrderExtra orderExtra = extra.toOrderExtra();
								if (orderExtra.getRateId() != null && orderExtra.getRate() == null) {
									orderExtra.setRate(service.quanetro.findRate(orderExtra.getRateId()));
								}
								if (orderExtra.getExtraId() > 0) {
									orderExtra.setGlobalExtra(service.getGlobalExtra(orderExtra.getExtraId()));
								}
								orderExtras.add(orderExtra);
							}
						}
						order.setExtras(orderExtras);
					}
				}
				service.orderSession.setCurrentOrder(order);
			}

			// quanetro is reset and the chosen rate applied before the order copies it, so the
			// order and the fare share one rate.
			service.quanetro.reset();
			service.quanetro.applyRate(service.quanetro.findRate(rateId));
			order.setRate(service.quanetro.getRate());
			if (service.preferences.getString("play_hello", "1").equals("1")) {
				service.soundPlayer.playForcedResource(service.soundPlayer.speaker.getHello());
			}
			order.setActive(Boolean.TRUE);
			order.setLocked(Boolean.FALSE);
			service.orderRepository.orders.save(order.item);
			// The rate id is put into a JSON body, e.g. rate 5 gives
			// "$DORD;{"attributes":{"tariff":{"id":5}}}".
			sendRaw("$DORD;" + String.format("{\"attributes\":{\"tariff\":{\"id\":%s}}}", service.quanetro.getRateId()));
			service.quanetro.restartOrder(order, false, true);
			service.orderSession.updateOrderStatus(4);
			service.notifyOrderChanged(service.orderSession.currentOrder);
			service.orderSession.saveState();
			if (service.connection != null && service.lastLocation != null) {
				service.resendCurrentOrder();
			}
			return true;
		}
	}

	@Override
	public void onCheckResult(boolean flag) {
		try {
			// The null token removes every pending message and callback on this handler, including
			// the fiscal timeout; the flag is not used.
			uiHandler.removeCallbacksAndMessages(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void unregisterStatusCallback(StatusCallback callback) throws RemoteException {
		if (callback == null) return;
		AppLog.logDebug("SkatServiceBinder", "Unregister status callback");
		try {
			service.statusListeners.callbacks.unregister(callback);
		} catch (Exception ex) {
		}
	}

	@Override
	public void registerStatusCallback(StatusCallback callback) {
		if (callback == null) return;
		AppLog.logDebug("SkatServiceBinder", "Register status callback");

		try {
			service.statusListeners.callbacks.unregister(callback);
		} finally {
			service.statusListeners.callbacks.register(callback);
		}

		// Counts and the next order's pickup address are gathered on a new thread; an address is
		// given only when the next confirmed order is not the session order and has a pickup
		// place.
		new Thread(new Runnable() {
			@Override
			public void run() {
				int reservedCount = service.countOnlineOrders();
				int freeCount = service.countAllOrders();
				int size = service.orderRepository.orders.getActiveOrders().size();
				Order order = service.orderRepository.orders.findNextConfirmedOrder();
				Place place;
				String address;
				if (order != null && !order.getId().equals(service.orderSession.getOrderId()) && (place = order.getFromPlace()) != null) {
					address = place.formatAddress(service);
				} else {
					address = null;
				}

				// Only the new callback gets state, running flag, value, waiting count and
				// notification, in that order.
				try {
					callback.onStateChanged(service.state);
					callback.onFlagChanged(service.isRunning(), 0, 0);
					callback.onValueChanged(service.prepaidTime);
					callback.onWaitingChanged(service.preOrdersCount);
					callback.onNotification(freeCount, size, reservedCount > 0, address);
				} catch (RemoteException exception) {
					exception.printStackTrace();
				}
			}
		}).start();
	}

	@Override
	public int[] getOrderTimes() throws RemoteException {
		// The preference holds comma-separated numbers, e.g. "5,10,15" gives [5,10,15]; empty
		// gives an empty array, and a non-number throws NumberFormatException.
		String raw = service.preferences.getString("orderTimeChoose", "");
		if (raw.isEmpty()) return new int[0];
		String[] parts = raw.split(",");
		int[] times = new int[parts.length];
		for (int i = 0; i < parts.length; i++) {
			times[i] = Integer.parseInt(parts[i]);
		}
		return times;
	}

	@Override
	public void registerPromisedPaymentsListener(PromisedPaymentsCallback callback) {
		if (callback == null) return;
		AppLog.logDebug("SkatServiceBinder", "Register PromisedPayments callback");

		try {
			service.promisedPaymentListeners.callbacks.unregister(callback);
		} finally {
			service.promisedPaymentListeners.callbacks.register(callback);
		}

		// After registering, the server is asked again so the listener gets a fresh answer.
		service.sendRaw("$PROMISEDPAYMENTALLOWED");
	}

	@Override
	public void unregisterPromisedPaymentsListener(PromisedPaymentsCallback callback) {
		if (callback == null) return;
		AppLog.logDebug("SkatServiceBinder", "Unregister articles callback");
		try {
			service.promisedPaymentListeners.callbacks.unregister(callback);
		} catch (Exception ex) {
		}
	}

	@Override
	public List<Order> getReservedOrders() throws RemoteException {
		List<TripSummary> records = service.orderRepository.orders.getPendingOrders();
		List<Order> items = new ArrayList<>();
		for (TripSummary record : records) {
			items.add(new Order(record));
		}
		return items;
	}

	@Override
	public void requestFreeReservedOrders() {
		// On the legacy path the list command goes out and listeners get an empty list at once;
		// offline they get an empty list too.
		if (!service.hasFeature("rq.reservlists")) {
			sendRaw("$GETRESORDS2");
			service.notifyOrdersChanged(new ArrayList<>());
			return;
		}

		if (service.state < 2) {
			service.notifyOrdersChanged(new ArrayList<>());
			return;
		}

		service.connection.request("GETFREERES", "", new ResponseCallback() {
			@Override
			public void onResponse(String raw, String error, List<String> UNUSED) {
				List<Order> orders = new ArrayList<>();
				try {
					// Each entry becomes a reserved order with status 50; a parse error or null
					// reply keeps only the orders parsed before it, and listeners are notified in
					// every case.
					JSONArray array = new JSONArray(raw);
					for (int i = 0; i < array.length(); i++) {
						Order order = new Order(array.getJSONObject(i));
						order.setStatus(50);
						order.setReserved(true);
						orders.add(order);
					}
				} catch (JSONException | NullPointerException ex) {
				}
				service.notifyOrdersChanged(orders);
			}
		});
	}

	@Override
	public List<Article> getArticles() {
		List<Article> list = new ArrayList<>();
		List<StoredRecord> records = service.orderRepository.articles.getAll();
		// A null result from the store gives an empty list.
		if (records == null) {
			return list;
		}

		for (StoredRecord record : records) {
			list.add(new Article(record));
		}
		return list;
	}

	@Override
	public void registerOrdersListener(SkatOrdersCallback callback) throws RemoteException {
		if (callback == null) return;
		AppLog.logDebug("SkatServiceBinder", "Register orders callback");

		try {
			service.ordersListeners.callbacks.unregister(callback);
		} finally {
			service.ordersListeners.callbacks.register(callback);
		}
	}

	@Override
	public void unregisterOrdersListener(SkatOrdersCallback callback) throws RemoteException {
		if (callback == null) return;
		AppLog.logDebug("SkatServiceBinder", "Unregister orders callback");
		try {
			service.ordersListeners.callbacks.unregister(callback);
		} catch (Exception ex) {
		}
	}

	@Override
	public boolean isVersionSupported(String version) {
		// Version.valueOf throws on text that is not a valid semantic version; an unknown server
		// version gives false, and server 2.3.0 with "2.1.0" gives true.
		Version parsed = Version.valueOf(version);
		return service.serverVersion != null && service.serverVersion.greaterThanOrEqualTo(parsed);
	}

	@Override
	public List<Profile> getProfiles() {
		return service.getNearbyProfiles();
	}

	@Override
	public List<String> getMessageTemplates() {
		return service.smsTemplates;
	}

	@Override
	public void refresh() {
		service.notifyOrderInfo();
	}

	@Override
	public void unsubscribeEvent(String command, int params, long id) {
		service.stateBroadcaster.unsubscribe(command, params, id);
	}

	@Override
	public String getSmsLog() throws RemoteException {
		return service.smsLog;
	}

	@Override
	public void markArticleRead(Article article) {
		service.orderRepository.articles.setRead(article.getId(), true);
	}

	@Override
	public void requestUpdate() {
		service.broadcastState();
	}

	@Override
	public void setOnlineRequested(boolean value) {
		service.connectRequested.set(value);
	}

	@Override
	public int getReservedOrderCount() {
		return service.countOnlineOrders();
	}

	@Override
	public List<String> getCredentials() throws RemoteException {
		return service.connection.getCredentials();
	}

	@Override
	public void requestCarList(int regionId) {
		service.sendRaw(String.format(Locale.ENGLISH, "$CARLS;%d", regionId));
	}

	@Override
	public Order reportPreOrderOnPlace(int id) throws RemoteException {
		Order order;
		Integer orderId;
		// The pre-order is activated inside the lock; if the active-order flag is not set
		// afterwards, null is returned and nothing is sent.
		synchronized (service.orderSession) {
			service.activeOrderId = null;
			service.activatePreOrder(id);
			if (!service.hasActiveOrderFlag()) return null;

			order = getCurrentOrder();
			orderId = order.getId();
			order.setSynchronized(false);
			// Status 3 and a waiting timer of the free timeout times 60 mirror reportOnPlace, but
			// quanetro is reset and put into waiting.
			order.setStatus(3);
			service.orderSession.saveState();
			service.orderSession.startTimerWithFlag(service.quanetro.getFreeTimeout() * 60, true);
			service.quanetro.reset();
			service.quanetro.startWaiting();
			service.orderSession.saveState();
			service.orderRepository.orders.updateOrder(order);
		}

		// The arrival command is sent outside the lock, using the id captured inside it.
		if (service.lastLocation != null) {
			sendRaw(String.format(Locale.ENGLISH, "$ONPLACE;%s;%f;%f", orderId,
					service.lastLocation.getLongitude(), service.lastLocation.getLatitude()));
		} else {
			sendRaw(String.format(Locale.ENGLISH, "$ONPLACE;%s", orderId));
		}
		return order;
	}

	/**
	 * Нажатие на уведомление в приложении: уведомление убирается
	 */
	@Override
	public void notificationClicked(int notificationId) {
		service.notificationManager.cancelNotification(notificationId);
	}

	/**
	 * Включение стоянки таксометра
	 */
	@Override
	public void activateStand() {
		service.quanetro.setFixStand(true);
	}

	@Override
	public int getActiveOrderCount() {
		// Queries the store on every call, so the count reflects the current active orders.
		return service.orderRepository.orders.getActiveOrders().size();
	}
}
