/*
 * Keeps the driver's active order, the current page and a one-second countdown, and stores page,
 * timer and on-place values as JSON in the private file "currentorder" so they survive a restart.
 * The constructor starts a background write thread and then calls loadState, which restores those
 * values, restarts counting if the timer was running, and takes the active order from storage
 * rather than from the file. setCurrentOrder and clearOrder update storage, call saveState and
 * broadcast code 4 with the order so listeners follow it. OrderTimer decrements the shared
 * timerSeconds each tick, saves on even values and reports the remaining seconds to the service.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.json.JSONException;
import org.json.JSONObject;

import app.storage.StorageManager;
import app.support.AppLog;
import app.quanetro.task.PeriodicTask;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Order;

public class OrderStateController {

    public int currentPage = 0;
    /**
     * Counts down only while timerActive is true; each tick of an inactive timer resets it to 0.
     */
    public int timerSeconds = 0;
    /**
     * Starting value from startTimerWithFlag, returned by getTimerRemaining while the timer is
     * inactive; loadState does not restore it, so after a restart it stays 0 until a timer is set.
     */
    public int timerSavedSeconds;
    public boolean timerActive = false;
    /**
     * Set by the timer when it reaches zero in on-place mode and "wait_autostart" is not "1".
     */
    public boolean timerExpired;
    /**
     * All file writes go through this one thread, so they run one at a time in the order saveState
     * posted them.
     */
    public HandlerThread writeThread = new HandlerThread("StateController Write Handler");
    public Handler writeHandler;
    public Order currentOrder;
    /**
     * Last order passed through clearOrder; discardOrder does not set it.
     */
    public Order finishedOrder;

    /**
     * Whether reaching zero triggers the waiting logic; stored in the file as "onplace" and
     * optional when loading.
     */
    private boolean onPlace;
    private PeriodicTask timer;
    private SkatService service;

    private StorageManager storage;

    /**
     * The thread must be started before its looper is taken, and the timer must exist before
     * loadState, because loadState may call resumeTimer, which stops the current timer.
     */
    public OrderStateController(SkatService service, StorageManager storage) {
        AppLog.logDebug("skatService", "Создаем контроллер заказа");
        this.service = service;
        this.storage = storage;
        writeThread.start();
        writeHandler = new Handler(writeThread.getLooper());
        timer = new OrderTimer();
        boolean loadState = loadState();
        if (loadState) {
            AppLog.logDebug("skatService", "Состояние заказа успешно загружено из файла");
        } else {
            AppLog.logDebug("skatService", "Загрузить состояние заказа не удалось");
        }
    }

    /**
     * A null order is ignored; otherwise it is marked active and written to storage before being
     * saved to the file and broadcast.
     */
    public synchronized void setCurrentOrder(Order order) {
        if (order == null) return;

        order.setActive(true);
        storage.orders.updateOrder(order);

        this.currentOrder = order;

        saveState();
        notifyOrderChanged();
    }

    /**
     * With no current order the parcel value is null, which receivers treat as no active order.
     */
    public synchronized void notifyOrderChanged() {
        Bundle data = new Bundle();
        data.putParcelable("activeOrder", currentOrder);
        service.stateBroadcaster.broadcast("SkatServiceState", 4, data, true);
    }

    /**
     * Needs a current order, since its id is read without a null check; if reassignId returns
     * null, setCurrentOrder ignores it and the old id stays current.
     */
    public synchronized void changeOrderId(int newOrderId) {
        Integer oldOrderId = currentOrder.getId();
        AppLog.logDebug("skat", String.format("Замена идентификатора заказа %s -> %s", oldOrderId, newOrderId));

        Order changedOrder = storage.orders.reassignId(oldOrderId, newOrderId);
        setCurrentOrder(changedOrder);
    }

    /**
     * The order is marked inactive and its item saved before the field is cleared, because
     * saveState only saves an order item while one is current; the timer is left untouched.
     */
    public synchronized void clearOrder() {
        if (currentOrder == null) return;
        finishedOrder = currentOrder;
        currentOrder.setActive(false);

        storage.orders.save(currentOrder.item);
        currentOrder = null;
        saveState();
        notifyOrderChanged();
    }

    /**
     * Returns null both when there is no order and when the order has no id.
     */
    public synchronized Integer getOrderId() {
        if (currentOrder != null && currentOrder.hasId()) {
            return currentOrder.getId();
        }
        return null;
    }

    /**
     * Example: after startTimer(300) the timer is inactive, so this returns 300 even though ticks
     * have reset timerSeconds to 0.
     */
    public synchronized Integer getTimerRemaining() {
        if (!timerActive) return timerSavedSeconds;
        return timerSeconds;
    }

    /**
     * Reads the whole file, joining lines with no separator, which works for the single-line JSON
     * that saveState writes; a missing file returns false after only a warning.
     */
    public synchronized boolean loadState() {
        AppLog.logDebug("skatService", "Читаем состояние заказа из файла");
        String buffer = "";
        try {
            InputStream inputStream = service.openFileInput("currentorder");
            if (inputStream != null) {

                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                StringBuilder stringBuilder = new StringBuilder();
                String receiveString;

                while ((receiveString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(receiveString);
                }

                inputStream.close();
                buffer = stringBuilder.toString();
            }
        } catch (FileNotFoundException e) {
            AppLog.logWarning("skatService", "Файл заказа не найден: " + e.toString());
            return false;
        } catch (IOException e) {
            AppLog.logError("skatService", "Ошибка чтения файла заказа: " + e.toString());
            FirebaseCrashlytics.getInstance().log("Ошибка чтения файла заказа: " + e.toString());
            FirebaseCrashlytics.getInstance().recordException(e);
            return false;
        }

        try {
            AppLog.logDebug("skatService", buffer);
            JSONObject jsonObject = new JSONObject(buffer);

            // Fields are set one by one, so a missing key part way through leaves the earlier ones
            // already changed while the method returns false.
            currentPage = jsonObject.getInt("currentPage");
            timerActive = jsonObject.getBoolean("timer_active");
            timerSeconds = jsonObject.getInt("timer_sec");
            // A fresh timer continues from the restored timer_sec.
            if (timerActive) resumeTimer();
            try {
                // Older files without this key keep the current value, which is false on a new
                // controller.
                onPlace = jsonObject.getBoolean("onplace");
            } catch (Exception e) {
                AppLog.logDebug("skatService", "onplace не сохранен");
            }
        } catch (JSONException e) {
            AppLog.logError("skatService", "Ошибка загрузки json состояния: " + e.toString());
            return false;
        } catch (Exception e) {
            AppLog.logError("skatService", "Ошибка парсинга файла состояния: " + e.toString());
            return false;
        }
        // The order comes from storage's active flag, which setCurrentOrder and clearOrder keep in
        // step with this controller.
        currentOrder = storage.orders.findActiveOrder();
        notifyOrderChanged();
        return true;
    }

    /**
     * Unlike clearOrder, this sets no finishedOrder and writes no file, and it only marks the
     * timer inactive; the running timer keeps ticking and resets timerSeconds to 0.
     */
    public synchronized void discardOrder() {
        if (currentOrder != null) {
            currentOrder.setActive(false);
            storage.orders.save(currentOrder.item);
        }
        currentOrder = null;
        timerActive = false;
        notifyOrderChanged();
    }

    public synchronized void clearOnPlace() {
        AppLog.logDebug("skatService", "Выключаем режим на месте");
        onPlace = false;
    }

    /**
     * The snapshot is built under the lock, but the disk write is posted to the write thread so
     * callers such as the timer tick do not wait on it; each write replaces the whole file.
     */
    public void saveState() {
        JSONObject jsonObject = new JSONObject();
        synchronized (this) {
            AppLog.logVerbose("skatService", "Сохраняем состояние заказа в файл");

            if (currentOrder != null) {
                storage.orders.save(currentOrder.item);
            }

            try {
                jsonObject.put("currentPage", currentPage);
                jsonObject.put("timer_sec", timerSeconds);
                jsonObject.put("timer_active", timerActive);
                jsonObject.put("onplace", onPlace);
                AppLog.logVerbose("skatService", jsonObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The file is written on the background write thread
        writeHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    FileOutputStream fos = service.openFileOutput("currentorder", Context.MODE_PRIVATE);
                    OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fos);
                    outputStreamWriter.write(jsonObject.toString());
                    outputStreamWriter.flush();
                    // Forces the written bytes to the storage device before closing, so a crash
                    // right after the save keeps the new state.
                    fos.getChannel().force(false);
                    outputStreamWriter.close();
                } catch (IOException e) {
                    AppLog.logError("skatService", "Ошибка записи файла заказа: " + e.toString());
                    FirebaseCrashlytics.getInstance().log("Ошибка записи файла заказа: " + e.toString());
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                AppLog.logVerbose("skatService", "Состояние заказа сохранено в файл");
            }
        });
    }

    public synchronized void setOrderRateId(int rateId) {
        if (currentOrder != null) {
            currentOrder.setRateId(rateId);
        }
    }

    public synchronized void setOrderLocked(boolean flag) {
        if (currentOrder != null) {
            currentOrder.setLocked(flag);
        }
    }

    /**
     * Status 4 reactivates an order that was marked inactive; the order is persisted through the
     * service rather than through storage directly.
     */
    public synchronized void updateOrderStatus(int newStatus) {
        if (currentOrder == null) return;
        currentOrder.setStatus(newStatus);
        if (!currentOrder.isActive() && newStatus == 4) {
            currentOrder.setActive(true);
        }
        service.saveOrder(currentOrder);
    }

    public synchronized void setOnPlace() {
        AppLog.logDebug("skatService", "Включаем режим на месте");
        onPlace = true;
    }

    public synchronized void startTimer(int seconds) {
        startTimerWithFlag(seconds, false);
    }

    /**
     * Stops any counting and sets both counters, but leaves timerActive false, so the countdown
     * only runs after resumeTimer.
     */
    public synchronized void startTimerWithFlag(int seconds, boolean onPlace) {
        AppLog.logDebug("skatService", "устанавливаем таймер заказа" + seconds);
        stopTimer();
        timerSeconds = seconds;
        timerSavedSeconds = seconds;
        this.onPlace = onPlace;
        service.sendWaitingData(seconds);
    }

    /**
     * Errors from stopping the old timer are ignored; a new OrderTimer starts ticking as soon as
     * it is built and continues from the current timerSeconds.
     */
    public synchronized void resumeTimer() {
        try {
            timer.stop();
        } catch (Exception ignored) { }
        timer = new OrderTimer();
        timerActive = true;
        AppLog.logDebug("skatService", "запускаем таймер заказа" + timerSeconds);
    }

    public synchronized void stopTimer() {
        timer.stop();
        timerActive = false;
    }

    public void setOrderAssigned(boolean assigned) {
        if (currentOrder != null) {
            currentOrder.setAssigned(assigned);
        }
    }

    /**
     * Ticks every 1000 ms and starts itself in its constructor, so creating one is enough to begin
     * counting.
     */
    class OrderTimer extends PeriodicTask {
        OrderTimer() {
            super(1000L);
            start(false);
        }

        @Override
        public void onTick() {
            if (!timerActive) {
                timerSeconds = 0;
                return;
            }
            timerSeconds--;

            // Example: started at 3 with onPlace set, the ticks give 2, 1, 0; at 0 the service
            // enters waiting mode when "wait_autostart" is "1", otherwise timerExpired is set and
            // the state saved.
            if (timerSeconds == 0 && onPlace) {
                AppLog.logDebug("skatService", "Таймер ожидания истек. wait_autostart" + service.preferences.getString("wait_autostart", "0"));
                if (service.preferences.getString("wait_autostart", "0").equals("1")) {
                    AppLog.logDebug("skatService", "Сработал автоматический таймер платного ожидания");
                    service.startWaitingMode();
                } else {
                    timerExpired = true;
                    saveState();
                }
            }

            // This case is only logged.
            if (timerSeconds == 0 && currentOrder != null && !currentOrder.isAssigned()) {
                AppLog.logDebug("skatService", "Таймаут установки времени");
            }

            // Persist the timer state every other tick
            if (timerSeconds % 2 == 0) {
                saveState();
            }
            service.sendWaitingData(timerSeconds);
        }
    }
}
