/*
 * Computes the fare of a taxi trip from rates read from an encrypted file, GPS distance and the
 * order's extras. All running values live in the inherited state object: its trip part holds the
 * rate, counters, extras and accumulated costs, and its meter part holds the order, pause flags
 * and meter costs. startOrder syncs extras, saves state and starts three timer tasks. onLocation
 * then feeds accepted distance into the rate, fixed-fare and extra counters, and switches rate
 * when the car crosses the rate's region border. closeOrder stops the tasks, runs one last price
 * tick and turns the meter cost into the result; getInvoice, toJson and toCheckJson render the
 * same state for the screen, printing and the receipt.
 */
package app.rentanex;

import android.content.SharedPreferences;
import android.location.Location;
import android.os.Debug;
import android.os.RemoteException;
import android.os.SystemClock;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.sound2.SoundPlayer;
import app.support.AppLog;
import app.support.PasswordCipher;
import app.support.StringUtils;
import app.quanetro.task.OrderPriceTask;
import app.quanetro.task.RefreshTask;
import app.quanetro.task.TaxCounterUpdateTask;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.CipherInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.App;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Order;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.OrderExtra;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Place;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Rate;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.SkatService;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.rentanex.RentanexResult;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.rentanex.counters.ExtraTaxCounter;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.rentanex.counters.FixTaxCounter;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.rentanex.counters.TaxCounter;

/**
 * Таксометр: считает стоимость поездки по тарифам, пройденной дистанции и дополнениям заказа.
 */
public class Rentanex extends RentanexPersistence {
    public Integer tariffIndex = 0;

    /**
     * Версия тарифов (первая строка файла rates)
     */
    public String ratesVersion = null;

    /**
     * Названия публичных тарифов
     */
    public List<String> rateNames;

    /**
     * Время обработки последней координаты (SystemClock.elapsedRealtime)
     */
    private long lastFixTime = 0;

    /**
     * Первая координата еще не получена
     */
    private boolean firstFix = true;

    /**
     * Учитывать дистанцию на малой скорости (настройка rentanex_calc_slow)
     */
    private boolean slowCalc = true;

    /**
     * Индекс тарифа в общем списке по позиции его названия в rateNames
     */
    private Map<Integer, Integer> fixRateIndexes;

    /**
     * Plays the looping pause sound started by togglePause; togglePause and silence stop it.
     */
    private final SoundPlayer sound;

    /**
     * Определение региона тарифа
     */
    public RegionMonitor region;

    /**
     * Настройки приложения
     */
    private final SharedPreferences prefs;

    /**
     * Read from the rentanex_multi preference. When true, every non-fixed rate keeps its own
     * counter in taxCounters, and distance on a fixed-fare rate goes to fixCounter. When false,
     * applyRate replaces the single rate counter and carries its accumulated values over.
     */
    private boolean multiRate;

    public Rentanex(SkatService context) {
        // A fresh state is created here, so a saved trip only comes back through loadState.
        state = new RentanexState();

        skatService = context;
        sound = new SoundPlayer(context);

        rates = new ArrayList<>();
        rateIndexMap = new HashMap<>();
        rateNames = new ArrayList<>();
        fixRateIndexes = new HashMap<>();
        region = new RegionMonitor(skatService);


        this.prefs = App.getDefaultPreferences();
        // Preference values are stored as strings; a non-numeric interval makes Integer.parseInt
        // throw out of the constructor. The flags below count as on only when the stored string is
        // exactly "1".
        saveIntervalSeconds = Integer.parseInt(prefs.getString("taxometrsave_interval", "10"));
        fixStand = prefs.getString("rentanex_fix_stand", "0").equals("1"); //воспринимать как фиксированное ожидание
        standWithoutGps = prefs.getString("rentanex_stand_without_gps", "0").equals("1"); //ведём расчёт ожидания на стоянке без gps
        slowCalc = prefs.getString("rentanex_calc_slow", "1").equals("1");

        multiRate = prefs.getString("rentanex_multi", "0").equals("1");

        log("Выполнен конструктор таксометра");
    }

    public String toCheckJson(BigDecimal extraSum) {
        Rate rate = state.trip.rate;
        Order order = state.meter.order;
        JSONObject data = new JSONObject();

        // Without a rate or an order the result is the empty object "{}".
        if (rate == null || order == null) return data.toString();

        //рендерим доп счетчики
        JSONObject extrasCounters = new JSONObject();
        // extraCounters is keyed by extra id, so keyAt gives the id used as the JSON key and the
        // lookup key.
        for (int i = 0; i < state.trip.extraCounters.size(); i++) {
            int id = state.trip.extraCounters.keyAt(i);
            TaxCounter extraTaxCounter = state.trip.extraCounters.get(id);

            // Each extra counter has its own try, so one counter that fails to serialize only
            // drops its own entry and the others are still written.
            try {
                JSONObject detailJson = extraTaxCounter.toDetailJson();
                detailJson.put("amount", extraTaxCounter.getTotalAmount());
                extrasCounters.put(String.valueOf(id), detailJson);
            } catch (JSONException e) {
                AppLog.logDebug("skatService", "Ошибка формирования json чека: " + e.getStackTrace().toString());
            }
        }

        //рендерим счетчики тарифов
        JSONObject rateCounters = new JSONObject();
        // A JSON error from here on skips the remaining fields, but whatever was already put into
        // data is still returned.
        try {
            if (state.trip.fixCounter != null)
                rateCounters.put("fix", state.trip.fixCounter.toDetailJson());

            for (int i = 0; i < state.trip.taxCounters.size(); i++) {
                TaxCounter taxCounter = state.trip.taxCounters.valueAt(i);
                rateCounters.put(String.valueOf(taxCounter.getRate().getRateId()), taxCounter.toDetailJson());
            }

            // Markup and discount are computed on extraSum and written only when positive, so a
            // zero markup or discount leaves the key out entirely.
            if (order.computeMarkup(extraSum).signum() > 0) {
                data.put("margin", order.computeMarkup(extraSum).toPlainString()); //если наценка
            }

            if (order.computeDiscount(extraSum).signum() > 0) {
                data.put("discount", order.formatDiscount(extraSum)); //если скидка
            }

            data.put("seat", state.trip.cost);

            //общая стоимость ожидания
            data.put("wait", state.trip.totalCost);
            data.put("waitTime", state.trip.stateCode);

            data.put("counters", rateCounters);
            //добавим по всем доп счетчикам результат
            data.put("extrasCounters", extrasCounters);

            //записываем список дополнений, если таковые имеются
            if (order.getExtras() != null && order.getExtras().size() > 0) {
                JSONArray array = new JSONArray();

                for (OrderExtra e : order.getExtras()) {
                    // An extra with no price or a zero price gets its price computed from extraSum
                    // and the extra counters, and that price is stored back on the extra. A later
                    // call then keeps the stored value, unless the computed price was itself zero.
                    if (e.getTotalPrice() == null || e.getTotalPrice().compareTo(BigDecimal.ZERO) == 0) {
                        e.setTotalPrice(e.calculatePrice(extraSum, state.trip.extraCounters));
                    }
                    array.put(e.toJson());
                }

                data.put("extras", array);
            }
        } catch (JSONException e) {
            AppLog.logDebug("skatService", "Ошибка формирования json чека: " + e.getStackTrace().toString());
        }

        return data.toString();
    }

    /**
     * Ищет тариф по идентификатору. Если тариф не найден, возвращает первый доступный.
     * @param id
     * @return
     */
    public Rate findRate(Integer id) {
        // The entry at index 0 is the fallback for an unknown id. It is null when copyRate finds
        // nothing there, which is logged but still returned.
        Rate rate = copyRate(0); //берем первый тариф как фоллбэк, на это следует смотреть как на ошибку

        if (rate == null) {
            AppLog.logDebug("Rentanex", "No rates available");
        }

        // rateIndexMap maps a rate id to its position in rates, as built by loadRates. With
        // duplicate ids in the file, the last line wins.
        Integer index = rateIndexMap.get(id);
        if (null != index) {
            rate = copyRate(index);
        } else {
            // An unknown id is logged as both a warning and an error, and the method still returns
            // the first rate, so callers cannot tell a fallback from a real match.
            AppLog.logWarning("Rentanex", String.format(Locale.US,
                    "Rate %d not found. Returning first available rate #%s", id, rate != null ? rate.getRateId() : "null"));

            AppLog.logError("Rentanex", "Rate not found. Returning first available rate");
        }

        return rate;
    }

    /**
     * Разбирает строку тарифа: "_сумма" задает фиксированную стоимость, иначе это идентификатор тарифа.
     * Все, что идет после '+' или '-', отбрасывается.
     *
     * @param rateString
     * @return
     */
    public Rate parseRate(String rateString) {
        try {
            // Example: "12+3" becomes "12"; "_350-5" becomes "_350". "+5" splits into an empty
            // first part and gives null. The '+' part is cut first, so "7-2+1" becomes "7-2" and
            // then "7".
            if (rateString.contains("+")) {
                String[] data = rateString.split("\\+");
                rateString = data.length > 0 ? data[0] : "";
            }

            if (rateString.contains("-")) {
                String[] data = rateString.split("-");
                rateString = data.length > 0 ? data[0] : "";
            }

            if (StringUtils.isEmpty(rateString)) return null;

            Rate rate;
            // "_350" becomes a rate that is not in rates, with fare 350 and a null id. "_" alone
            // passes an empty string to BigDecimal, which throws; the catch below turns that into
            // null.
            if (rateString.startsWith("_")) {
                rate = new Rate();
                rate.setFare(new BigDecimal(rateString.substring(1)));
                rate.setId(null);
            } else {
                // A non-numeric id throws NumberFormatException, and a numeric id that is not
                // loaded falls back to the first rate inside findRate.
                rate = findRate(Integer.parseInt(rateString));
            }

            return rate;
        } catch (Exception e) {
            // Every failure is reported to Crashlytics and yields null. A null input fails on
            // contains and is reported the same way.
            FirebaseCrashlytics.getInstance().log(String.format("Error parsing rateString: %s", rateString));
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Запускает таймеры таксометра
     */
    public void startTimers() {
        log("Запускаем таймеры");

        // The counter and price tasks get a 1000 ms interval and the save task gets
        // saveIntervalSeconds in milliseconds, for example 10 s gives 10000. New task objects
        // replace the fields, so callers such as startOrder call stopTimers before this.
        counterTask = new TaxCounterUpdateTask(state, fixStand, standWithoutGps, 1000L);

        priceTask = new OrderPriceTask(skatService, state, multiRate, fixStand, 1000L);
        saveTask = new RefreshTask(this, saveIntervalSeconds * 1000);

        // The counter and price tasks are started with true and the save task with false.
        counterTask.start(true);
        priceTask.start(true);
        saveTask.start(false);
    }

    /**
     * Останавливает все таймеры таксометра
     */
    public void stopTimers() {
        log("Убиваем все таймеры таксометра");
        // Each stop has its own try, so a task that is still null before the first startTimers, or
        // a stop that throws, does not keep the other tasks running. All exceptions are swallowed.
        try {counterTask.stop();
        } catch (Exception e) {}
        try {priceTask.stop();
        } catch (Exception e) {}
        try {saveTask.stop();
        } catch (Exception e) {}
    }

    /**
     * Загружает тарифы из зашифрованного файла rates.
     *
     * @return false, если сохраненных тарифов нет или их не удалось прочитать
     */
    public boolean loadRates() {
        log("Загружаем тарифы");
        // The four collections are cleared before reading, so after a failed load they stay empty
        // and findRate can only return null.
        rates.clear();
        rateIndexMap.clear();
        rateNames.clear();
        fixRateIndexes.clear();

        // The selected rate is taken from state before reloading, because the rates list is about
        // to be rebuilt.
        Rate rateSave = state.trip.rate;

        if (rateSave != null) {
            if (rateSave.hasId()) {
                log("Загружен тариф " + rateSave.getRateId());
            }
        }

        BufferedReader reader = null;
        try {
            PasswordCipher.getCipherHolder();

            CipherInputStream cipherInputStream = new CipherInputStream(
                    skatService.openFileInput("rates"), PasswordCipher.getDecryptCipher()
            );
            reader = new BufferedReader(new InputStreamReader(cipherInputStream, "UTF-8"));
            // The first line of the decrypted file is the version; every following line is parsed
            // into one Rate.
            ratesVersion = reader.readLine();

            int i = 0;
            String line;
            while ((line = reader.readLine()) != null) {
                Rate rate = new Rate();
                rate.loadFromString(line);

                rates.add(rate);
                // The position i in rates is recorded for every rate, private or not. Example:
                // lines A (private), B, C give rates [A, B, C], rateNames [B, C] and
                // fixRateIndexes {0 to 1, 1 to 2}.
                rateIndexMap.put(rate.getRateId(), i);
                if (!rate.isPrivate()) {
                    rateNames.add(rate.getLocalizedName());
                    fixRateIndexes.put(rateNames.size() - 1, i); //индекс тарифа в rates
                }

                i++;
            }
        } catch (FileNotFoundException fnf) { // файла нет - сохраненных тарифов нет
            AppLog.logInfo("skat", "Нет сохраненных тарифов");
            // A missing file is a normal case (nothing saved yet): version "0" and false are
            // returned without a Crashlytics report.
            this.ratesVersion = "0";

            return false;
        } catch (Exception e) {
            if(e.getClass() != FileNotFoundException.class) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            e.printStackTrace();

            // On any other failure the collections stay partly filled up to the failing line, the
            // version is reset to "0" and false is returned.
            this.ratesVersion = "0";

            log("Ошибка при загрузке тарифов");
            return false;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    log("Ошибка при закрытии файла тарифов");
                    // This return in finally also replaces a successful read: a failed close gives
                    // false and skips the rate restore below.
                    return false;
                }
            }
        }

        //если тарифа нет и нет публичных тарифов, берем первый
        if (rateSave == null && fixRateIndexes.size() == 0) {
            rateSave = copyRate(0);
        }

        //если заказ в работе
        if (isActive() && rateSave != null) {
            log("Восстанавливаем тариф с учетом обновленных данных");
            applyRateAndSave(rateSave, true);
        }

        return true;
    }

    /**
     * Обрабатывает новую координату: учитывает пройденную дистанцию в счетчиках
     * и переключает тариф при выходе за пределы его региона.
     *
     * @param location
     */
    public void onLocation(Location location) {
        // With a debugger attached, the speed is recomputed from the distance and the time since
        // the last fix, because metres * 3600 / milliseconds gives km/h. Example: 10 m in 1000 ms
        // gives 36 km/h. Values above 200 leave the speed at 0.
        if (Debug.isDebuggerConnected()) {
            location.setSpeed(0);
            if (lastLocation != null) {
                // Умножаем на 3600 получая скорость в км/ч
                double speed = (location.distanceTo(lastLocation)) * 3600.0D
                        / (SystemClock.elapsedRealtime() - lastFixTime);
                if (speed <= 200) {
                    location.setSpeed((float) speed);
                }
            }
        }

        // Only "gps" and "fused" fixes are used. Other providers return before lastLocation or
        // lastFixTime change, so the next GPS fix is measured from the last accepted one.
        if (location.getProvider() == null
                || !(location.getProvider().equals("gps") ||
                location.getProvider().equals("fused"))) {
            log("Игнорируем координату не от GPS приемника");
            return;
        }

        if (state.meter.isDisabled()) {//в паузе
            log("Quanetro is paused. Do not process coordinates");
            // While paused, lastLocation still moves with the car, so the distance driven during a
            // pause is never added after resuming.
            lastLocation = location;
            return;
        }

        try {
            // скорость в км/ч
            state.meter.speed = location.getSpeed() * 3600f / 1000f;
        } catch (Exception e) {
        }

        // Текущий выбранный тариф
        Rate current = state.trip.rate;
        // Without a rate the fix is dropped and neither lastLocation nor lastFixTime is updated.
        if (current == null) {
            log("Не загружен тариф. игнорим координаты");
            return;
        }

        //счётчик текущего тарифа
        TaxCounter currentCounter = null;

        // The counter can be missing, for example in multi-rate mode before applyRate created it.
        // Distance then still adds to the trip total and the extra counters, but to no rate
        // counter.
        if (state.trip.taxCounters.get(current.getRateId())!= null) {
            currentCounter = state.trip.taxCounters.get(state.trip.rate.getRateId());
        } else {
            log("Счетчик для тарифа " + state.trip.rate.getLocalizedName() + " еще не загужен");
        }

        // дистанция от предыдущей координаты, м
        double distance = 0;

        if (null != lastLocation) {
            log(location.getProvider() + " p: "+ state.meter.isDisabled() + " speed: " + state.meter.speed + "(" + state.trip.rate.getChangeoverSpeed() + ") lon,lat "
                    + location.getLongitude() + "," + location.getLatitude()
                    + " fix: "+ state.meter.isMoving()
                    + " dist:" + state.trip.distance + " last:" + lastLocation.getLongitude() + "," + lastLocation.getLatitude());

            distance = location.distanceTo(lastLocation);
            double speed = 0;

            // lastFixTime is 0 until the first fix has been fully processed, so the first measured
            // step counts as speed 0. Example: 50 m in 1000 ms is 180 km/h and is kept; 60 m is
            // 216 km/h and is rejected.
            if (lastFixTime != 0) {
                // Умножаем на 3600 получая скорость в км/ч
                speed = (distance * 3600.0d) / (SystemClock.elapsedRealtime() - lastFixTime);
            }

            if (speed > 200) { //скачок координаты
                log(String.format("Скачок координаты. Не учитываем ms %s", speed));
                Toast.makeText(skatService.getApplicationContext(), "Скачок координаты. Не учитываем ", Toast.LENGTH_LONG).show();

                AppLog.logVerbose("skatService", "myspeed: " + speed + " speed: " + state.meter.speed + " dist: " + distance + " time: " + ((SystemClock.elapsedRealtime() - lastFixTime) / 1000.0));
                // A jump returns before lastLocation and lastFixTime are updated, so the next fix
                // is measured against the older point over the longer interval.
                return;
            }

            log("myspeed: " + speed + " speed: " + state.meter.speed + " dist: " + distance + " time: " + ((SystemClock.elapsedRealtime() - lastFixTime) / 1000.0));
        } else {
            log("lastLocation is null");
        }

        if(null != lastLocation) {
            //едем быстрее скорости перехода
            if (state.meter.speed > state.trip.rate.getChangeoverSpeed()) {
                state.trip.distance += distance;

                if (state.trip.rate.hasFare() && multiRate && state.trip.fixCounter != null) {
                    state.trip.fixCounter.addDistance(distance);
                } else if (null != currentCounter) {
                    currentCounter.addDistance(distance);
                }

                // Extra counters receive distance only while their active flag is false.
                // syncExtras sets it to false for unpriced extras still on the order and to true
                // for extras no longer on it.
                for (int i = 0; i < state.trip.extraCounters.size(); i++) {
                    TaxCounter extraCounter = state.trip.extraCounters.valueAt(i);
                    if (!extraCounter.active)
                        extraCounter.addDistance(distance);
                }

                // Moving fast puts the meter into paused=true with flag=false; the slow branch
                // below sets flag=true.
                state.meter.setPaused(true);
                state.meter.flag = false;
                lastLocation = location;
            }
            else {
                // Below the changeover speed, distance counts only when speed is above 1 km/h and
                // either the rate has automatic stationary fare or the rentanex_calc_slow
                // preference is on. At 1 km/h or less nothing is added, but lastLocation still
                // moves.
                if (state.meter.speed > 1 && (
                        state.trip.rate.isEnableAutoStationaryFare() || slowCalc)) {
                    state.trip.distance += distance;

                    if (state.trip.rate.hasFare() && multiRate && state.trip.fixCounter != null) {
                        state.trip.fixCounter.addDistance(distance);
                    }
                    else if (null != currentCounter)
                        currentCounter.addDistance(distance);

                    for (int i = 0; i < state.trip.extraCounters.size(); i++) {
                        TaxCounter extraCounter = state.trip.extraCounters.valueAt(i);

                        if (!extraCounter.active)
                            extraCounter.addDistance(distance);
                    }
                }

                lastLocation = location;

                // Only rates with automatic stationary fare clear the paused flag when slow; for
                // other rates it keeps its last value.
                if (state.trip.rate.isEnableAutoStationaryFare())
                    state.meter.setPaused(false);

                state.meter.flag = true;
            }
        } else {
            //первая координата
            lastLocation = location;
        }

        // Region switching is skipped for fixed-fare rates. The two branches switch to the rate's
        // getSwitchTo target either when the car leaves a rate marked in-region or when it enters
        // the region while on a rate not marked so.
        if (region.isEnabled() && !state.trip.rate.hasFare()) {
            boolean isInRegion = region.isInRegion(location);

            AppLog.logVerbose("skatService","Попадание в регион: " + isInRegion);
            if (!isInRegion && state.trip.rate.isInRegion()) {
                AppLog.logVerbose("skatService","Выход за пределы региона тарифа, переключаем тариф");
                Toast.makeText(skatService.getApplicationContext(), "Выход за пределы региона тарифа, переключаем тариф", Toast.LENGTH_LONG).show();
                int switchToRate = state.trip.rate.getSwitchTo();
                // switchRate with true also saves state. A failed server notification is only
                // logged and the local switch stays.
                switchRate(switchToRate, true);

                try {
                    skatService.sendChangeRate(switchToRate);
                } catch (Exception e) {
                    AppLog.logVerbose("skatService","Ошибка при сообщении о смене тарифа");
                }

            } else if (isInRegion && !state.trip.rate.isInRegion()) {
                AppLog.logVerbose("skatService","Выход за пределы региона тарифа, переключаем тариф");
                Toast.makeText(skatService.getApplicationContext(), "Выход за пределы региона тарифа, переключаем тариф", Toast.LENGTH_LONG).show();
                int switchToRate = state.trip.rate.getSwitchTo();
                switchRate(switchToRate, true);

                try {
                    skatService.sendChangeRate(switchToRate);
                } catch (Exception e) {
                    AppLog.logVerbose("skatService","Ошибка при сообщении о смене тарифа");
                }
            }
        }
        else {
            AppLog.logVerbose("skatService","определение региона тарифа неактивно");
        }

        // The fix time is recorded only for fixes that reach this point, not for rejected jumps,
        // paused fixes, missing rates or non-GPS providers.
        lastFixTime = SystemClock.elapsedRealtime();

        // The first fix that gets this far sets the trip cost to the rate's pickup price and marks
        // it manual. firstFix goes back to true only in reset, not in startOrder.
        if (firstFix) {
            AppLog.logVerbose("skatService", "Получена первая координата - берем посадку с определенного тарифа");
            state.trip.cost = state.trip.rate.getPickUp();
            state.trip.manual = true;

            firstFix = false;
        }
    }

    /**
     * Сброс таксометра до первоначальных значений.
     */
    public void reset() {
        AppLog.logVerbose("skatService", "Сбрасываем таксометр");
        // Disables the meter and stops the timers before clearing state, so no task runs against
        // half-reset values.
        disable();

        stopTimers();
        state.reset();

        // state.reset is followed by clearing the paused-by-user flag, so the meter starts out
        // unpaused.
        state.meter.setDisabled(false);

        lastLocation = null;
        // With firstFix back to true, the next fix sets the pickup price again.
        firstFix = true;
    }

    /**
     * Синхронизирует счетчики дополнений со списком дополнений заказа.
     *
     * @param newExtras
     * @return
     */
    public List<OrderExtra> syncExtras(List<OrderExtra> newExtras) {
        // Collects ids of extras that still need a counter, meaning they have a rate and no or
        // zero price. Counters are created once per id, with the current counter count as their
        // index, and are never removed here.
        List<Integer> containedIds = new ArrayList<>();

        if (newExtras != null) {
            for (OrderExtra extra : newExtras) {
                //счетчики нужны неоплаченным дополнениям с тарифом
                if (extra.getRate() != null && (extra.getTotalPrice() == null || extra.getTotalPrice().compareTo(BigDecimal.ZERO) == 0)) {
                    if (state.trip.extraCounters.indexOfKey(extra.getExtraId()) < 0) {
                        state.trip.extraCounters.put(
                                extra.getExtraId(),
                                new ExtraTaxCounter(skatService.getGlobalExtra(extra.getExtraId()), extra.getRate(), state.trip.extraCounters.size())
                        );
                    }

                    // active=false means the counter still receives distance in onLocation.
                    state.trip.extraCounters.get(extra.getExtraId()).active = false;

                    containedIds.add(extra.getExtraId());

                }
            }
        }

        List<OrderExtra> disabledExtras = new ArrayList<>();

        //отмечаем счетчики дополнений, которых больше нет в списке
        for (int i = 0; i < state.trip.extraCounters.size(); i++) {
            int id = state.trip.extraCounters.keyAt(i);

            if (!containedIds.contains(id)) {
                state.trip.extraCounters.get(id).active = true;

                OrderExtra ex = null;
                for (OrderExtra e : state.trip.extras) {
                    if (e.getExtraId() == id) {
                        ex = e;
                        break;
                    }
                }

                if (ex != null) {
                    // Lookup uses equals via contains and indexOf. An old extra missing from the
                    // new list is disabled and kept after the new ones; one still present, for
                    // example now priced, is disabled inside the new list.
                    if (newExtras == null || !newExtras.contains(ex)) {
                        //отключаем дополнение и оставляем его в списке
                        ex.setEnabled(false);
                        disabledExtras.add(ex);

                    } else {
                        //отключаем дополнение в новом списке
                        newExtras.get(newExtras.indexOf(ex)).setEnabled(false);
                    }
                }
            }
        }

        // Result order is the new extras followed by the disabled old ones. The same list is set
        // on the order, so its extras and trip.extras become one list. A null newExtras leaves
        // only the disabled extras.
        state.trip.extras.clear();
        if (newExtras != null) {
            state.trip.extras.addAll(newExtras);
        }
        state.trip.extras.addAll(disabledExtras);
        state.meter.order.setExtras(state.trip.extras);

        return state.trip.extras;
    }


    /**
     * Переключает тариф и при необходимости сохраняет состояние
     * @param rateId
     * @param syncPriority
     */
    public void switchRate(int rateId, boolean syncPriority) {
        // With syncPriority false the rate is applied but not saved.
        setRateById(rateId);
        if (syncPriority) {
            saveState();
        }
    }

    public void setRateById(Integer id) {
        log("Устанавливаем тариф с идетрификатором: " + id);
        // A null id, null rates or null map leaves the current rate untouched.
        if (id == null) {
            return;
        }

        if (rates == null) {
            return;
        }

        if (rateIndexMap == null) {
            return;
        }

        // findRate falls back to the first rate for an unknown id, so such an id still applies
        // that rate.
        Rate rate = findRate(id);
        if (rate != null) {
            applyRate(rate);
        }
    }

    /**
     * Применяет тариф к текущей поездке.
     * @param rate
     */
    public void applyRate(Rate rate) {
        log("загружаем тариф " + rate.getLocalizedName());

        // The pause and flag values follow the rate's automatic stationary setting only when there
        // is no active trip or the meter's fix flag is not set.
        if (!isActive() || !state.meter.isFixActive()) {
            if (rate.isEnableAutoStationaryFare()) {
                AppLog.logVerbose("skatService","автоматическая стоянка включена");
                state.meter.setPaused(false);
                state.meter.flag = false;
            } else {
                AppLog.logVerbose("skatService","автоматическая стоянка выключена");
                state.meter.setPaused(true);
                state.meter.flag = true;
            }
        }

        TaxCounter counter;

        // During an active trip a fixed-fare rate is refused when the current rate is metered.
        // Otherwise it updates or creates fixCounter and returns early, without order.setRate or
        // notifyRateChanged.
        if (isActive() && rate.hasFare()) {
            if (state.trip.rate != null && !state.trip.rate.hasFare()) {
                log("Таксометр уже запущен, игнорируем переход в фиксированный режим");
                return;
            }

            state.trip.rate = rate;
            if (state.trip.fixCounter == null) {
                state.trip.fixCounter = new FixTaxCounter(state.meter.order, rate, rate.getFare(), fixStand);
            } else {
                state.trip.fixCounter.setFixAmount(rate.getFare());
            }

            return;
        } else {
            // Without an active trip, a fixed-fare rate replaces fixCounter with a new one built
            // from the rate's fare and the current fixStand flag.
            if (rate.hasFare()) {
                state.trip.fixCounter = new FixTaxCounter(state.meter.order, rate, rate.getFare(), fixStand);
            }
            else {
                if (this.multiRate) {
                    // A region number above 0 turns on monitoring for that region; otherwise
                    // monitoring is given null.
                    if (rate.getRegion() > 0) {
                        region.enableMonitor(String.valueOf(rate.getRegion()));
                    } else {
                        region.enableMonitor(null);
                    }

                    //в многотарифном режиме у каждого тарифа свой счетчик
                    if (state.trip.taxCounters.get(rate.getRateId()) == null) {
                        state.trip.taxCounters.put(rate.getRateId(), new TaxCounter(state.meter.order, rate, state.trip.taxCounters.size()));
                    }
                }
                else{
                    // In single-rate mode the seat price is reset to the new rate's pickup price
                    // on every switch.
                    state.trip.cost = rate.getPickUp();


                    if (rate.getRegion() > 0) {
                        region.enableMonitor(String.valueOf(rate.getRegion()));
                    } else {
                        region.enableMonitor(null);
                    }

                    if (isActive() && state.trip.rate != null)
                        counter = state.trip.taxCounters.get(state.trip.rate.getRateId()); // счетчик текущего тарифа
                    else {
                        counter = null;
                    }

                    // The new counter always gets index 0. Distance, total, stand and wait times
                    // move over from the old rate's counter, which is then removed. Without an
                    // active trip nothing is carried and other entries stay in the map.
                    TaxCounter newCounter = new TaxCounter(state.meter.order, rate, 0);

                    //переносим накопленные значения со счетчика прежнего тарифа
                    if (null != counter) {
                        newCounter.distance = counter.distance;
                        newCounter.totalTime = counter.totalTime;
                        newCounter.standTime = counter.standTime;
                        newCounter.waitTime = counter.waitTime;

                        state.trip.taxCounters.remove(state.trip.rate.getRateId());
                    }

                    state.trip.taxCounters.put(rate.getRateId(), newCounter);
                }

            }
        }

        // Reached for every rate except an active fixed-fare one. The order's rate and the service
        // notification follow the trip rate.
        state.trip.rate = rate;

        Order order = state.meter.order;
        if (order != null) {
            order.setRate(rate);
        }

        skatService.notifyRateChanged((order != null) ? order.getId() : 0, state.trip.rate);
    }

    public void applyRateAndSave(Rate rate, boolean syncPriority) {
        applyRate(rate);

        if (syncPriority) {
            saveState();
        }
    }

    /**
     * Запускает таксометр для заказа.
     *
     * @param order
     * @param fixed
     */
    public void startOrder(Order order, boolean fixed) {
        // Clearing lastLocation makes the first fix after start only an anchor, with no distance
        // counted.
        lastLocation = null;
        setOrder(order);

        syncExtras(order.getExtras());

        state.meter.setDisabled(false);

        state.trip.fixed = fixed;

        if (state.trip.rate != null) {
            // Waypoint markup is the rate's per-waypoint markup times the number of waypoints: for
            // example 3 waypoints at 50 give 150, and none gives 0. Without a rate, lastCost and
            // the stop count keep their previous values.
            state.trip.lastCost = order.hasWaypoints() ? state.trip.rate.getWaypointMarkup().multiply(new BigDecimal(order.getWaypoints().size())) : BigDecimal.ZERO;

            state.meter.setStopCount(state.trip.rate.getTrafficLightPause());
        }

        // Timers are stopped before the restart so the old tasks do not keep running next to the
        // new ones.
        stopTimers();

        // A fixed start (paid waiting for the client) does not call enable; state is still saved
        // and the timers still start.
        if (!fixed) {
            enable();

        }

        saveState();
        startTimers();

        log(String.format("Запукаем таксометр для заказа %s", order.getId()));

        // Every preference is dumped to the debug log; a null value throws NullPointerException on
        // toString, which is caught per entry.
        for (Map.Entry<String, ?> x : prefs.getAll().entrySet()) {
            try {
                AppLog.logDebug("skat", x.getKey() + ": " + x.getValue().toString());
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        log("Запускаем таксометр. режим ожидания: " + fixed);

        // Fixed-fare rates are not announced here.
        if (state.trip.rate != null && !state.trip.rate.hasFare()) {
            skatService.notifyRateChanged(order.getId(), state.trip.rate);
        }
    }

    /**
     * Перезапускает таксометр для заказа; при reset обнуляет дистанцию во всех счетчиках.
     * @param order
     * @param fixed
     * @param reset
     */
    public void restartOrder(Order order, boolean fixed, boolean reset) {
        // reset zeroes only distances: the trip total and every rate and extra counter. Times,
        // costs and fixCounter are kept.
        if (reset) {
            state.trip.distance = 0;
            for (int i = 0; i < state.trip.taxCounters.size(); i++) {
                int tarifId = state.trip.taxCounters.keyAt(i);
                state.trip.taxCounters.get(tarifId).distance = 0;
            }

            for (int i = 0; i < state.trip.extraCounters.size(); i++) {
                int extraId = state.trip.extraCounters.keyAt(i);
                state.trip.extraCounters.get(extraId).distance = 0;
            }
        }

        startOrder(order, fixed);
    }

    /**
     * Останавливает таксометр и считает итог поездки.
     * @param price - сумма, введенная вручную, или null
     * @return
     */
    public RentanexResult closeOrder(Double price) {
        // Clearing the pause first makes sure the pause sound stops when the trip ends.
        silence();

        stopTimers();

        // With the timers stopped, one last price tick updates state.meter.cost before it is read
        // below.
        if (priceTask != null) {
            priceTask.onTick();
        }


        Rate rate = state.trip.rate;
        Order order = state.meter.order;
        RentanexResult result;
        boolean manual;
        // Without a rate the trip is ended with an all-zero result that is still sent to the
        // service.
        if (rate == null) {
            AppLog.logError("skat", "No tariff in Rentanex on closing order");

            disable();
            deleteState();

            result = new RentanexResult(BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO);
            try {
                skatService.notifyRentanexResult(order, result, state.trip.stateCode);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            return result;
        }

        AppLog.logDebug("skatService", "Останавливаем таксометр " + String.format("Ожидание %d (%.2f). fix %s, multi %s", state.trip.stateCode, state.trip.totalCost, state.trip.rate.hasFare(), multiRate));

        BigDecimal cost;
        if (price != null) {
            AppLog.logDebug("skatService" ,"будет использована сумма введеная вручную " + price);
            manual = true;
            // A manual price is rounded to 2 decimals, half up.
            cost = new BigDecimal(price).setScale(2, RoundingMode.HALF_UP);
        } else {
            manual = false;
            cost = state.meter.cost;
        }

        // Example: minimum fare 150, waiting total 30 and a meter cost of 120 give 180. A manual
        // price below that limit is kept as entered.
        if (cost.compareTo(rate.getMinFare().add(state.trip.totalCost)) < 0) {
            if (!manual) {
                cost = rate.getMinFare().add(state.trip.totalCost);
            } else {
                log("Цена введена вручную, не добавляем ожидание");
            }
        }

        BigDecimal markUp = BigDecimal.ZERO;
        BigDecimal discount;
        BigDecimal fare;

        if (!manual) {
            //фиксированную стоимость не округляем
            if (rate.getRoundTo().compareTo(BigDecimal.ZERO) != 0
                    && (!rate.hasFare() || cost.compareTo(rate.getFare()) != 0)) {
                cost = rate.roundFare(cost);
            }

            if (order != null) {
                //наценка
                markUp = order.computeMarkup(cost);
                BigDecimal basePrice = cost.add(markUp);
                discount = order.computeDiscount(basePrice);
                // fare in the result is the cost before markup and discount.
                fare = cost;

                if (discount.compareTo(basePrice) > 0) {
                    //скидка не больше цены
                    cost = BigDecimal.ZERO;
                    discount = basePrice;
                } else {
                    cost = basePrice.subtract(discount);
                }
            } else {
                fare = cost;
                discount = markUp;
            }
        } else {
            // A manual price gets no markup or discount; both are zero.
            fare = cost;
            discount = markUp;
        }

        disable();
        deleteState();

        // The final amount after markup and discount is kept in meter.totalCost, which
        // getFareTotal, getSum and the invoice read.
        state.meter.totalCost = cost;

        result = new RentanexResult(fare, markUp, discount);
        try {
            // A RemoteException from the service is only printed; the result is still returned.
            skatService.notifyRentanexResult(order, result, state.trip.stateCode);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Ставит таксометр на паузу или снимает с нее
     */
    public void togglePause() {
        // While disabled, onLocation only moves lastLocation and counts nothing.
        state.meter.setDisabled(!state.meter.isDisabled());

        if (state.meter.isDisabled()) {
            sound.playLoop("sound:quanetro:paused");
        } else {
            sound.stopLoop();
        }
    }

    /**
     * Снимает паузу и останавливает звук паузы
     */
    public void silence() {
        state.meter.setDisabled(false);
        sound.stopLoop();
    }

    /**
     * Обновляем свойства приложения лежащие в памяти, в таксометре
     */
    public void reloadSettings() {
        // Rereads the same preferences as the constructor. The running tasks received fixStand,
        // standWithoutGps and multiRate as primitive values, so they see new values only after the
        // next startTimers.
        saveIntervalSeconds = Integer.parseInt(prefs.getString("taxometrsave_interval", "10"));
        fixStand = prefs.getString("rentanex_fix_stand", "0").equals("1"); //воспринимать как фиксированное ожидание
        standWithoutGps = prefs.getString("rentanex_stand_without_gps","0").equals("1"); //ведём расчёт ожидания на стоянке без gps
        slowCalc = prefs.getString("rentanex_calc_slow", "1").equals("1");

        multiRate = prefs.getString("rentanex_multi", "0").equals("1");
    }

    @Override
    public void loadState() {
        // After restoring, the region monitor is set from the restored non-fixed rate, as
        // applyRate does.
        super.loadState();

        if (state.trip.rate != null && !state.trip.rate.hasFare()) {
            if (state.trip.rate.getRegion() > 0) {
                region.enableMonitor(String.valueOf(state.trip.rate.getRegion()));
            } else {
                region.enableMonitor(null);
            }
        }
    }

    /**
     * Формирует текст чека по счетчикам, дополнениям и тарифу
     * @param paper
     * @return
     */
    public String getInvoice(boolean paper) {
        StringBuilder invoice = new StringBuilder();

        // Sections go in order: fixed-fare counter, rate counters, extra counters, extras without
        // a counter, then the rate template.
        if (state.trip.fixCounter != null) {
            invoice.append(state.trip.fixCounter.renderInvoice(paper))
                .append("\n");
        }

        for (int i = 0; i < state.trip.taxCounters.size(); i++) {
            invoice.append(state.trip.taxCounters.valueAt(i).renderInvoice(paper))
                    .append("\n");
        }

        for (int i = 0; i < state.trip.extraCounters.size(); i++) {
            invoice.append(state.trip.extraCounters.valueAt(i).renderInvoice(paper))
                    .append("\n");
        }

        //дополнения без своих счетчиков
        for (int j = 0; j < state.trip.extras.size(); j++) {
            OrderExtra orderExtra = state.trip.extras.get(j);
            // An extra with its own counter was already rendered in the loop above.
            if (state.trip.extraCounters.indexOfKey(orderExtra.getExtraId()) > -1) continue;

            invoice.append(orderExtra.renderInvoice(paper))
                .append("\n");
        }

        HashMap<String, Object> transfer = new HashMap<>();
        transfer.put("seatPrice", String.format(Locale.ENGLISH, "%.2f", state.trip.cost));

        String discount=null,margin = null;
        if (state.meter.order != null) {
            // Markup is formatted on the meter cost and discount on that cost with markup applied,
            // the same order closeOrder uses.
            margin = state.meter.order.formatMarkup(state.meter.cost);

            BigDecimal basePrice = state.meter.order.applyMarkup(state.meter.cost);
            discount = state.meter.order.formatDiscount(basePrice);
        }
        transfer.put("markup", margin != null ? margin : "0.00");
        transfer.put("discount", discount != null ? discount : "0.00");

        String minFare = "0.00", waitPrice = "0.00";
        BigDecimal roundTo = BigDecimal.ZERO;

        if (state.trip.rate != null) {
            minFare = String.format(Locale.ENGLISH, "%.2f", state.trip.rate.getMinFare());
            waitPrice = String.format(Locale.ENGLISH, "%.2f", state.trip.rate.getWaitingRate());
            roundTo = state.trip.rate.getRoundTo();
        }
        int time = state.trip.stateCode;
        // stateCode is in seconds: for example 3725 gives 1 hour, 2 minutes, 5 seconds, printed as
        // "01:02:05".
        int hour = time / 60 / 60;
        int minute = time / 60 % 60;
        int second = time % 60;

        transfer.put("minFare", minFare);
        transfer.put("waitingPrice", waitPrice);
        transfer.put("waitingTime", String.format(Locale.ENGLISH, "%02d:%02d:%02d", hour, minute, second));
        transfer.put("roundTo", roundTo);
        transfer.put("fare", String.format(Locale.ENGLISH, "%.2f", state.meter.totalCost));

        if (paper) {
            // The paper flag selects the print template instead of the screen template.
            invoice.append(StringUtils.renderTemplate("assets/templates/invoice/print/rate", transfer));
        } else {
            invoice.append(StringUtils.renderTemplate("assets/templates/invoice/rate", transfer));
        }

        //для печати убираем пустые строки
        return paper ? invoice.toString().replaceAll("(?m)^[ \t]*\r?\n", "") : invoice.toString();
    }

    public String toJson() {
        JSONObject data = new JSONObject();

        try {
            Locale locale = Locale.ENGLISH;
            // Unlike toCheckJson, this uses counters' toJson rather than toDetailJson and has
            // fallback "0.00" values when there is no order or rate.
            data.put("seatPrice", String.format(locale, "%.2f", state.trip.cost));

            String margin=null, discount=null;
            if (state.meter.order != null) {
                margin = state.meter.order.formatMarkup(state.meter.cost);

                BigDecimal priceTmp = state.meter.order.applyMarkup(state.meter.cost);
                discount = state.meter.order.formatDiscount(priceTmp);
            }

            data.put("markup", margin != null ? margin : "0.00");
            data.put("discount", discount != null ? discount : "0.00");

            BigDecimal roundTo = BigDecimal.ZERO;

            String minFare = "0.00";
            String waitPrice = "0.00";
            if (state.trip.rate != null) {
                minFare = String.format(locale, "%.2f", state.trip.rate.getMinFare());
                waitPrice = String.format(locale, "%.2f", state.trip.rate.getWaitingRate());
                roundTo = state.trip.rate.getRoundTo();
            }
            data.put("minFare", minFare);
            data.put("waitingPrice", waitPrice);

            data.put("waitingTime", StringUtils.formatSeconds(state.trip.stateCode));

            data.put("seatPrice", String.format(locale, "%.2f", state.trip.cost));
            data.put("roundTo", roundTo);
            data.put("fare", String.format(locale, "%.2f", state.meter.totalCost));

            JSONObject extraCounters = new JSONObject();
            for (int i = 0; i < state.trip.extraCounters.size(); i++) {
                int id = state.trip.extraCounters.keyAt(i);
                TaxCounter extraTaxCounter = state.trip.extraCounters.get(id);

                try {
                    JSONObject detailJson = extraTaxCounter.toJson();
                    detailJson.put("amount", extraTaxCounter.getTotalAmount());
                    extraCounters.put(String.valueOf(id), detailJson);

                } catch (JSONException e) {
                    AppLog.logException("Rentanex", "Ошибка формирования json чека", e);
                }
            }

            data.put("extrasCounters", extraCounters);

            //счетчики тарифов
            JSONObject taxCounters = new JSONObject();
            if (state.trip.fixCounter != null)
                taxCounters.put("fix", state.trip.fixCounter.toJson());

            for (int i = 0; i < state.trip.taxCounters.size(); i++) {
                TaxCounter taxCounter = state.trip.taxCounters.valueAt(i);
                taxCounters.put(String.valueOf(taxCounter.getRate().getRateId()), taxCounter.toJson());
            }

            data.put("counters", taxCounters);

            if (state.meter.order != null && state.meter.order.hasExtras()) {

                JSONArray extras = new JSONArray();
                for (OrderExtra extra : state.meter.order.getExtras()) {
                    JSONObject extraJsonObject = extra.toJson();
                    if(extra.getTotalPrice() == null || extra.getTotalPrice().compareTo(BigDecimal.ZERO) == 0) {
                        // An unpriced extra gets its price from the current meter cost, and that
                        // price is only written to the JSON, not stored on the extra.
                        extraJsonObject.put("total_price", extra.calculatePrice(getManualPrice(), state.trip.extraCounters).toPlainString());
                    }
                    else {
                        extraJsonObject.put("total_price", extra.getTotalPrice().toPlainString());
                    }

                    extras.put(extraJsonObject);
                }

                data.put("extras", extras);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return data.toString();
    }

    /**
     * @return идентификатор текущего тарифа или 1, если тариф не выбран
     */
    public int getRateId() {
        // Falls back to 1 when no rate is selected.
        return state.trip.rate == null ? 1 : state.trip.rate.getRateId();
    }

    public @Deprecated int getFixedRateId() {
        // Gives 0 for no rate, a fixed-fare rate or a rate without an id; otherwise the rate id.
        return state.trip.rate != null && !state.trip.rate.hasFare() ?
                (state.trip.rate.hasId() ? state.trip.rate.getRateId() : 0)
                : 0;
    }

    public int getFreeTimeout() {
        // Without a rate the free_timeout preference is used, default "10". A non-numeric value
        // throws.
        return state.trip.rate == null ? Integer.valueOf(prefs.getString("free_timeout", "10")) : state.trip.rate.getFreeWaitingTime();
    }

    public BigDecimal getManualPrice() {
        return state.meter.cost;
    }

    public int getStandCount() {
        return state.trip.waitSeconds;
    }

    public BigDecimal getFareTotal() {
        return state.meter.totalCost;
    }

    public int getWaitTime() {
        return state.trip.stateCode;
    }

    public void setFixStand(boolean inMove) {
        // The parameter is passed straight on as the meter's moving flag.
        state.meter.setMoving(inMove);
    }

    public void stopWaiting() {
        state.meter.setPaused(false);
    }

    /**
     * Водитель на месте и ждет клиента: стоянку не начисляем (ожидание считает режим ожидания)
     */
    public void startWaiting() {
        state.meter.setPaused(true);
    }

    public int getStandSeconds() {
        return state.trip.zoneIndex;
    }

    public Rate getRate() {
        return state.trip.rate;
    }

    public int getDistance() {
        // Truncates metres: for example 1234.9 m gives 1234.
        return (int)state.trip.distance;
    }

    /** Время поездки, сек (поле elapsed в $TRACK) */
    public int getElapsedTime() {
        return getStandSeconds();
    }

    /** Время стоянки поездки, сек (поле idle в $TRACK) */
    public int getIdleTime() {
        return getStandCount();
    }

    /** Текущая сумма таксометра (поле sum в $TRACK) */
    public BigDecimal getSum() {
        return getFareTotal();
    }

    /**
     * Режим таксометра (поле mode в $TRACK): 2 - на паузе, 1 - считается стоянка, 0 - движение
     * или стоянка не начисляется
     */
    public int getMode() {
        // Pause is checked first, so a paused meter reports 2 even while standing.
        if (state.meter.isDisabled()) return 2;
        return state.meter.isStanding() ? 1 : 0;
    }

    /**
     * Этап поездки (поле stage в $TRACK): 2 - поездка, 1 - платное ожидание клиента, 0 - таксометр не запущен
     */
    public int getStage() {
        if (isActive()) return 2;
        // An active meter wins over the fixed flag set by startOrder.
        return state.trip.fixed ? 1 : 0;
    }

    /**
     * Сервер изменил промежуточные точки заказа: пересчитываем надбавку за них, как при запуске
     * @param waypoints новые промежуточные точки
     */
    public void setStand(List<Place> waypoints) {
        // Example: 2 waypoints at 40 give 80, and an empty list gives 0. A null list or no rate
        // leaves the previous value.
        if (state.trip.rate != null && waypoints != null) {
            state.trip.lastCost = state.trip.rate.getWaypointMarkup().multiply(new BigDecimal(waypoints.size()));
        }
    }
}
