/*
 * Saves and restores a taxometer's trip state as JSON in an encrypted file named "taxometrstate"
 * in the service's files directory. loadState must run first: it creates the RentanexState that
 * saveState, getState, getOrder and setOrder all dereference, then fills it from the decrypted
 * file if one exists. saveState builds the JSON on the caller's thread and posts the
 * encrypt-and-write step to a dedicated background thread. JSON keys differ from field names (for
 * example "totalTime" holds zoneIndex and "waitTime" holds stateCode), so loadState and saveState
 * must keep the same pairing. skatService and rates must be set before loading, saving or
 * deleting.
 */
package app.rentanex;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.SparseArray;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.support.PasswordCipher;
import app.support.AppLog;
import app.quanetro.task.PeriodicTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Order;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.OrderExtra;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Rate;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.SkatService;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.rentanex.counters.ExtraTaxCounter;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.rentanex.counters.FixTaxCounter;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.rentanex.counters.TaxCounter;

public abstract class RentanexPersistence {
    protected SkatService skatService;
    protected RentanexState state;

    protected boolean standWithoutGps;
    protected Map<Integer,Integer> rateIndexMap;
    /**
     * Passed unchanged to each FixTaxCounter rebuilt by parseFixCounter.
     */
    protected boolean fixStand;

    protected Location lastLocation = null;

    protected PeriodicTask counterTask;
    protected PeriodicTask priceTask;
    protected PeriodicTask saveTask;

    /**
     * Indexed by position in copyRate; entry 0 is the last fallback rate for a restored fixed
     * counter.
     */
    protected List<Rate> rates;
    /**
     * Only toggled by enable and disable and read by isActive within this class.
     */
    protected boolean active = false;

    protected Integer saveIntervalSeconds = 15;
    protected HandlerThread writeThread;
    protected Handler writeHandler;


    public RentanexPersistence() {
        // One looper thread per instance; runnables posted to writeHandler run on it one at a time
        // in posting order, so two saves posted here never write the file at once.
        writeThread = new HandlerThread("PersistenceLayer Write Handler");
        writeThread.start();
        writeHandler = new Handler(writeThread.getLooper());
    }

    /**
     * Rebuilds rate counters from the "counters" array, keyed by rate id; a later entry with the
     * same id replaces the earlier one. Any failure, including a missing array, stops parsing and
     * returns the counters read so far.
     */
    private SparseArray<TaxCounter> parseTaxCounters(JSONObject json) {
        SparseArray<TaxCounter> counters = new SparseArray<>();
        try {
            log("Загружаем счетчики");
            JSONArray array = json.getJSONArray("counters");
            for (int i = 0; i < array.length(); i++) {
                JSONObject orderJSON = array.getJSONObject(i);
                TaxCounter counter = new TaxCounter(orderJSON);
                counters.put(counter.getRate().getRateId(), counter);
            }
        } catch (Exception e) {
            log("Ошибка загрузки счетчиков" + e.toString());
        }
        return counters;
    }

    /**
     * Парсит из JSON список существующих / раннее заказанных доп услуг
     * @param json JSON описание
     * @return список с доп услугами
     */
    private List<OrderExtra> parseExtras(JSONObject json) {
        List<OrderExtra> extras = new ArrayList<>();
        try {
            log("Загружаем доп услуги");
            // A missing "extras" key or a bad element stops parsing and returns whatever was added
            // before it.
            JSONArray array = json.getJSONArray("extras");
            for (int i = 0; i < array.length(); i++) {
                JSONObject orderJSON = array.getJSONObject(i);
                OrderExtra extra = new OrderExtra(orderJSON);
                extras.add(extra);
            }
        } catch (Exception e) {
            log("Ошибка загрузки доп услуг" + e.toString());
        }
        return extras;
    }

    /**
     * Same pattern as parseTaxCounters, keyed by the id of each counter's global extra instead of
     * a rate id.
     */
    private SparseArray<ExtraTaxCounter> parseExtraCounters(JSONObject json) {
        SparseArray<ExtraTaxCounter> counters = new SparseArray<>();
        try {
            log("Загружаем счетчики доп услуг");
            JSONArray array = json.getJSONArray("extrasCounters");
            for (int i = 0; i < array.length(); i++) {
                JSONObject orderJSON = array.getJSONObject(i);
                ExtraTaxCounter counter = new ExtraTaxCounter(orderJSON);
                counters.put((Integer) counter.getGlobalExtra().getId(), counter);
            }
        } catch (Exception e) {
            log("Ошибка загрузки доп услуг " + e.toString());
        }
        return counters;
    }

    /**
     * Returns null when "fix_counter" is absent or anything in it fails to load. The rate falls
     * back in order: the stored rate string, then the rate of state.fixState.order, then a copy of
     * rates entry 0, which is null when rates is empty.
     */
    private FixTaxCounter parseFixCounter(JSONObject json) {
        FixTaxCounter counter = null;
        try {
            log("Загружаем фиксированный счетчик");
            if (json.has("fix_counter")) {
                JSONObject orderJSON = json.getJSONObject("fix_counter");
                Rate rate;
                try
                {
                    rate = new Rate(orderJSON.getString("rate"));
                }
                catch (JSONException e) {
                    rate = null;
                    log("Не удалось загрузить данные тарифа для фиксированного счетчика");
                }
                if(rate == null) {
                    // If state.fixState.order is null this throws, and the outer catch drops the
                    // whole fixed counter.
                    rate = state.fixState.order.getRate();
                }
                if (rate == null) {
                    rate = copyRate(0);
                    log("Используем первый доступный тариф");
                }
                BigDecimal fixPrice = new BigDecimal(orderJSON.getString("fix_amount"));
                counter = new FixTaxCounter(state.fixState.order, rate, fixPrice, fixStand);
                // Set after construction, so the counter returned holds the saved totals.
                counter.totalTime = orderJSON.getInt("totalTime");
                counter.standTime = orderJSON.getInt("standTime");
                counter.waitTime = orderJSON.getInt("waitTime");
                counter.distance = orderJSON.getDouble("dist");
            }else{
                log("Фикс счетчик отсутствует в сохранененном состоянии");
            }
        }catch (Exception e) {
            log("Ошибка загрузки фикс счетчика" + e.toString());
            e.printStackTrace();
        }
        return counter;
    }

    /**
     *  читает данные состояния из файла
     *
     * @return json объект с состоянием
     */
    private JSONObject readState() {
        JSONObject restored = null;
        String result = null;
        // Открываем файл
        try {
            // Called before the cipher getters both here and in saveState's write step.
            PasswordCipher.getCipherHolder();
            // Decrypts while reading, so it reads back what saveState's CipherOutputStream
            // produced.
            CipherInputStream in = new CipherInputStream(skatService.openFileInput("taxometrstate"),
                    PasswordCipher.getDecryptCipher());
            InputStreamReader inReader = new InputStreamReader(in);
            BufferedReader bufReader = new BufferedReader(inReader);
            StringBuilder builder = new StringBuilder();

            // считываем в строку json
            String nextLine;
            while((nextLine = bufReader.readLine()) != null) {
                // Lines are joined without separators; saveState writes JSONObject.toString
                // output, which escapes newlines inside values, so such files parse unchanged.
                builder.append(nextLine);
            }
            in.close();
            result = builder.toString();
        } catch (FileNotFoundException e) {
            log("Файл состояния таксометра не найден: " + e.toString());
        }  catch (IOException e) {
            log("Ошибка чтения файла состояния таксометра: " + e.toString());
            FirebaseCrashlytics.getInstance().log("Ошибка чтения файла состояния таксометра: " + e.toString());
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        // Парсим в json
        if( result != null ) {
            try {
                restored = new JSONObject(result);
            } catch (JSONException e) {
                log("Ошибка загрузки json состояния таксометра: " + e.toString());
            }
        }
        return restored;
    }

    /** Удаляет сохраненное состояние таксометра */
    public void deleteState() {
        AppLog.logVerbose("skatService", "Удаляем файл состояния таксометра");

        File filesDir = skatService.getFilesDir();
        // openFileInput and openFileOutput use this same directory, so this removes the file
        // saveState writes; the result of delete is ignored, so a missing file is not an error.
        File file = new File(filesDir, "taxometrstate");
        file.delete();
    }

    /**
     * Возвращает копию тарифа с заданным номером
     * @param number номер тарифа в списке
     * @return копия тарифа или null, если тарифа с таким номером нет
     */
    public Rate copyRate(int number) {
        Rate rate = null;
        try {
            Rate staticRate = rates.get(number);
            if (staticRate != null) {
                rate = staticRate.copy();
            }
        } catch (IndexOutOfBoundsException e ) {

        }
        return rate;
    }

    public void loadState() {
        // Replaced before reading, so a missing or unreadable file leaves an empty state rather
        // than the previous one.
        state = new RentanexState();
        JSONObject saved = readState();
        if( saved == null ) {
            return;
        }

        // Устанавливаем состояние из файла
        try {
            // считываем тариф
            state.tripState.rate = new Rate( saved.getString("rate"));

            // read total time
            state.tripState.zoneIndex = saved.getInt("totalTime");
            // read total distance
            state.tripState.distance = (float) saved.getDouble("totalDistance");


            state.tripState.cost = new BigDecimal(saved.getString("seatPrice"));

            state.tripState.totalCost = new BigDecimal(saved.getString("waitingPrice"));

            // read stand time
            state.tripState.waitSeconds = saved.getInt("standTime");
            // read waiting mode status
            state.tripState.fixed = saved.getBoolean("isWaitingModeEnabled");
            // read wait time
            state.tripState.stateCode = saved.getInt("waitTime");

            state.tripState.manual = saved.getBoolean("seatPriceHasAlreadySet");
            // saveState passes null when lastCost is null, and org.json's put drops a key given a
            // null value, so the key is absent and optString returns the null fallback.
            state.tripState.lastCost = saved.optString("waypointMarkup", null) != null
                    ? new BigDecimal(saved.getString("waypointMarkup")) : null;

        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().log(saved.toString());
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
            // A missing required key leaves tripState partly filled and skips all counters and
            // extras below.
            return;
        }

        // Each parser catches its own errors, so one bad section does not stop the others from
        // loading.
        state.tripState.taxCounters = parseTaxCounters(saved);
        state.tripState.extras = parseExtras(saved);
        state.tripState.extraCounters = parseExtraCounters(saved);
        state.tripState.fixCounter = parseFixCounter(saved);
    }

    /**
     * // Сохраняет состояние в файл
     */
    public void saveState() {
        // Without a rate nothing is posted, so the file keeps its previous contents.
        if( state.tripState.rate == null ) {
            log("Тариф не установлен, состояние не сохраняем");
            return;
        }

        // Collect state to json
        JSONObject state_json = new JSONObject();
        try {
            state_json.put("rate", state.tripState.rate.toJson().toString() );
            state_json.put("totalDistance",state.tripState.distance);
            state_json.put("standTime",state.tripState.waitSeconds);
            state_json.put("totalTime",state.tripState.zoneIndex);
            state_json.put("waitTime",state.tripState.stateCode);
            state_json.put("isWaitingModeEnabled",state.tripState.fixed);

            state_json.put("seatPrice",state.tripState.cost);
            state_json.put("waitingPrice",state.tripState.totalCost);
            state_json.put("seatPriceHasAlreadySet",state.tripState.manual);
            state_json.put("waypointMarkup",state.tripState.lastCost != null
                    ? state.tripState.lastCost.toString() : null);


        } catch (JSONException e) {
            log("Ошибка сохранения таксометра");
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        // сохраняет счетчики тарифа
        try {
            JSONArray counters = new JSONArray();
            for (int i = 0; i < state.tripState.taxCounters.size(); i++) {
                int key = state.tripState.taxCounters.keyAt(i);
                TaxCounter counter = state.tripState.taxCounters.get(key);
                JSONObject counter_json = counter.toJson();
                counters.put(counter_json);
            }
            state_json.put("counters",counters);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Сохраняет список дополнительных услуг
        try {
            JSONArray extras = new JSONArray();
            for(OrderExtra orderEx : state.tripState.extras) {
                JSONObject extra_json = orderEx.toJson();
                extras.put(extra_json);
            }
            state_json.put("extras", extras);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // сохраняем счетчики доп услуг
        try {
            JSONArray counters = new JSONArray();
            for (int i = 0; i < state.tripState.extraCounters.size(); i++) {
                int key = state.tripState.extraCounters.keyAt(i);
                ExtraTaxCounter counter =  state.tripState.extraCounters.get(key);
                JSONObject counter_json = counter.toJson();
                counters.put(counter_json);
            }
            state_json.put("extrasCounters", counters);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try
        {
            // The key is left out when there is no fixed counter; parseFixCounter then returns
            // null on the next load.
            if( state.tripState.fixCounter != null )
            {
                state_json.put("fix_counter", state.tripState.fixCounter.toJson());
            }
        }
        catch ( Exception e) {
            log("Ошибка сохранения фик счетчика " + e.getStackTrace().toString());
            e.printStackTrace();
        }

        // The object is assembled on the calling thread; only serialization, encryption and the
        // file write run on writeThread.
        final JSONObject json_save = state_json;
        writeHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    PasswordCipher.getCipherHolder();
                    OutputStreamWriter out = new OutputStreamWriter(new CipherOutputStream(
                            skatService.openFileOutput("taxometrstate", Context.MODE_PRIVATE),
                            PasswordCipher.getEncryptCipher()));
                    out.write(json_save.toString());
                    AppLog.logVerbose("skatService", "сохраняем таксометр\n"+json_save.toString());
                    // Closing finishes the cipher's final block, which readState's decrypting
                    // stream needs to read the whole file.
                    out.close();
                } catch (IOException e) {
                    log("Ошибка записи файла состояния таксометра: " + e.toString());
                    FirebaseCrashlytics.getInstance().log("Ошибка записи файла состояния таксометра: " + e.toString());
                    FirebaseCrashlytics.getInstance().recordException(e);
                }

                log("Состояние таксометра сохранено в файл");
            }
        });
    }

    void enable() {
        active = true;
    }

    void disable() {
        active = false;
    }

    /**
     * Null until loadState has run.
     */
    public RentanexState getState() {
        return state;
    }

    public Order getOrder() {
        // Throws if called before loadState, since state is created there.
        return state.fixState.order;
    }

    public List<Rate> getRates() {
        return rates;
    }

    public boolean isActive() {
        return this.active;
    }

    public void log(String string) {
        AppLog.logDebug("PersistenceLayer", string);
    }

    public void setOrder(Order order) {
        state.fixState.order = order;
    }
}
