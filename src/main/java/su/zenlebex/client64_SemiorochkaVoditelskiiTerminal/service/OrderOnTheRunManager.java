/*
 * Manages one "on the run" order offer at a time. offerOrderOnRun posts a timeout task on a
 * Handler, stores the current order and asks the service to show the offer. confirm or rejectOrder
 * cancel that task and send "$BINDORD" or "$RJCT" through service.sendRaw, updating the stored
 * order. If the task fires first, it rejects with a timeout reason, hides the notification and
 * saves the order with status 95. The running flag, currentOrder and timeoutTask are shared
 * between these methods and the timer callback.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service;

import android.content.SharedPreferences;
import android.os.Handler;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import app.notify.OrderNotifications;
import app.storage.StorageManager;
import app.support.AppLog;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.App;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Order;

public class OrderOnTheRunManager {

	private final int tickMillis = 1000;
	private StorageManager storage;
	private SkatService service;
	/**
	 * Replaced in the constructor by the "timeselect_timeout" preference, default "30";
	 * Integer.parseInt throws on a non-numeric value.
	 */
	private int timeoutSeconds = 30;

	private Date deadline = null;
	private boolean running = false;
	private Order currentOrder = null;

	private Handler handler;
	private Runnable timeoutTask;

	/**
	 * Lets the anonymous Runnable call rejectOrder on this manager.
	 */
	private OrderOnTheRunManager self = this;

	public OrderOnTheRunManager(SkatService newService, StorageManager newStorage) {
		service = newService;
		storage = newStorage;

		handler = new Handler();

		SharedPreferences prefs = App.getAppPreferences(service.getApplicationContext());
		String intervalString = prefs.getString("timeselect_timeout", "30");
		Objects.requireNonNull(intervalString);
		timeoutSeconds = Integer.parseInt(intervalString);
	}

	/**
	 * A new offer cancels the pending timeout of the previous one without rejecting it and
	 * replaces currentOrder. With 30 seconds the task is posted for 30 * 1000 = 30000 ms.
	 */
	public void offerOrderOnRun(final Order order,  boolean onRun) {

		if (handler != null && timeoutTask != null) {
			handler.removeCallbacks(timeoutTask);
		}

		timeoutTask = new Runnable() {
			@Override
			public void run() {
				AppLog.logDebug("OrderOnTheRunManager", "Заказ вдогонку отклоняем по времени");

				// This deletes the order from storage and sends ON_RUN_TIMEOUT before the status
				// is set and the order saved through the service.
				self.rejectOrder(true);

				try {
					OrderNotifications.hideOrderNotification(service, order.getId());

					AppLog.logDebug("OrderOnTheRunManager", "Оповещаем activity об отмене заказа в догонку");

						order.setStatus(95);
						service.saveOrder(order);
				} catch (NullPointerException e) {
					// игнорируем
				}
			}
		};

		Calendar c = Calendar.getInstance();
		c.add(Calendar.SECOND, timeoutSeconds);
		deadline = c.getTime();

		handler.postDelayed(timeoutTask, timeoutSeconds * tickMillis);

		running = true;
		currentOrder = order;

		AppLog.logDebug("OrderOnTheRunManager", "Оповещаем activity о заказе в догонку");

		service.askForOrder(order, 2, timeoutSeconds);
	}

	public Order getCurrentOrder() {
		return currentOrder;
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * Precondition: an offer was made, since currentOrder.getId() throws NullPointerException when
	 * currentOrder is null. The order is re-read from storage, so currentOrder becomes null if it
	 * is no longer stored.
	 */
	public void confirm(Integer bindMinutes) {

		AppLog.logDebug("OrderOnTheRunManager", "Подтвержден заказ вдогонку");

		running = false;
		if (handler != null && timeoutTask != null) {
			handler.removeCallbacks(timeoutTask);
		}

		//обновить состояние в StorageManager
		currentOrder = storage.orders.findOrderById(currentOrder.getId());
		if (currentOrder != null) {
			currentOrder.setSynchronized(false);
			currentOrder.setConfirmedDate(new Date());
			currentOrder.setBindMinutes(bindMinutes);

			storage.orders.save(currentOrder.item);

			//отправить команду обработки подтверждения заказа
			//$BINDORD;<guid>;<minutes>
			service.sendRaw(String.format("$BINDORD;%s;%s", currentOrder.getId(), bindMinutes));
		} else {
			//ошибка: нет такого заказа в бд
			AppLog.logError("OrderOnTheRunManager", "Подтвержденный заказ не найден в базе");
		}
	}


	/**
	 * currentOrder is not cleared here, so a second call sends the reject again.
	 */
	public void rejectOrder(boolean timedOut) {

		AppLog.logDebug("OrderOnTheRunManager", "Заказ вдогонку отклонен");

		running = false;
		if (handler != null && timeoutTask != null) {
			handler.removeCallbacks(timeoutTask);
		}
		if (currentOrder == null) {
			return;
		}
		//отправить команду отказа
		//$RJCT;<guid>;<reason>;<lon>;<lat>
		//<reason> ON_RUN
		currentOrder.setSynchronized(false);

		// Coordinates are appended only when a last location is known; Locale.ENGLISH keeps '.' as
		// the decimal separator and %f prints six decimals, e.g. 37.6 becomes "37.600000".
		if (service.lastLocation != null) {
			if (timedOut) {
				service.sendRaw(String.format(Locale.ENGLISH, "$RJCT;%s;ON_RUN_TIMEOUT;%f;%f", currentOrder.getId(), service.lastLocation.getLongitude(), service.lastLocation.getLatitude()));
			} else {
				service.sendRaw(String.format(Locale.ENGLISH, "$RJCT;%s;ON_RUN;%f;%f", currentOrder.getId(), service.lastLocation.getLongitude(), service.lastLocation.getLatitude()));
			}
		} else {
			if (timedOut) {
				service.sendRaw(String.format(Locale.ENGLISH, "$RJCT;%s;ON_RUN_TIMEOUT", currentOrder.getId()));
			} else {
				service.sendRaw(String.format(Locale.ENGLISH, "$RJCT;%s;ON_RUN", currentOrder.getId()));
			}
		}
		//обновить состояние в StorageManager
		storage.orders.deleteById(currentOrder.getId());
	}


	public void rejectOnRun() {
		rejectOrder(false);
	}
}
