package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.rentanex.counters;

import android.os.Parcelable;

import app.support.ModelCreatorFactory;
import app.support.StringUtils;
import app.support.UserData;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Order;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.ParcelableJsonObject;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Rate;

/**
 * Класс представтяет одну из частей счета.
 * Счет состоит из произвольного количества счетчиков
 *
 */
public class TaxCounter extends ParcelableJsonObject {

    /** Точность, с которой считаем сумму*/
    protected static final MathContext precision = new MathContext(14, RoundingMode.HALF_UP);;

    public Order order;

    public Rate rate;

    /** Использовалось ли время таксометра*/
    public boolean active = false;

    /** Дистанция, м*/
    public double distance = 0;

    /** Время стоянки по которому начислять сумму, сек */
    public int standTime = 0;

    /** Время на которое считаем общую аренду*/
    public int totalTime = 0;

    /** Время на которое считаем ожидание */
    public int waitTime = 0;

    public int sortKey = 0;

    /**
     * Конструктор
     *
     * @param newOrder - заказ
     * @param newRate  - тариф
     */
    public TaxCounter(Order newOrder, Rate newRate, int key) {
        this.order = newOrder;
        this.rate = newRate;
        this.sortKey = key;
    }

    /**
     * Рассчитывает стоимость дистанции таксометра с учетом разовых надбавок тарифа
     *
     * @return сумма
     */
    public static BigDecimal calcDistanceAmount(int dist,Rate rate) {
        // Metres are converted to km and truncated to 3 places, for example 12345 → 12.345.
        final BigDecimal distance = BigDecimal.valueOf(dist).divide(BigDecimal.valueOf(1000),3,RoundingMode.DOWN);
        BigDecimal resultSum = BigDecimal.ZERO;

        if (rate.getModifierCount() == 0) {
            // Тариф простой. Умножаем стоимомть километра на расстояние и вырезаем разовую стоимость в первом километре
            final BigDecimal skipCost = new BigDecimal(rate.getSkipFirstKm());

            // Free kilometres are removed here. The result may be negative and is clamped to zero
            // in the branches that need it.
            resultSum = distance.subtract(skipCost);

            // Example with skip 1, second fare from 10, 20 per km then 15 per km, and 15 km
            // driven. 14 > 10, so 10 × 20 = 200 plus 4 × 15 = 60, giving 260.
            if(rate.getSecondFareStart() > 0 && distance.doubleValue() > rate.getSecondFareStart()) {
                // Первая часть дистанции между skipCost и secondFareStart
                // вторая между secondFareStart и концом
                if(resultSum.compareTo(new BigDecimal(rate.getSecondFareStart())) > 0) {

                    // Сумма первого участка между skipCost и SecondFareStart
                    final BigDecimal firstSection = new BigDecimal(rate.getSecondFareStart()).multiply(rate.getFarePerKm());

                    // Вырезаем вторую часть
                    resultSum = resultSum.subtract(new BigDecimal(rate.getSecondFareStart()));

                    resultSum = resultSum.multiply(rate.getSecondFarePerKm());

                    resultSum = resultSum.add(firstSection);
                }
                else
                {
                    // Не заехали во вторую часть
                    resultSum = resultSum.max(BigDecimal.ZERO);
                    resultSum = resultSum.multiply(rate.getFarePerKm());
                }
            }
            else{
                // Второго тарифа нет
                resultSum = resultSum.max(BigDecimal.ZERO);
                resultSum = resultSum.multiply(rate.getFarePerKm());
            }

        } else {
            // Сложный тариф. Читаем значение дистанции по диапазоном
            // в зависимости от расстояния
            final ArrayList<BigDecimal> limits = rate.getStarts();
            // starts must hold at least one entry. The part up to starts[0] is charged at the base
            // per-km fare, less the free kilometres.
            final BigDecimal end = limits.get(0);

            // Берем начальную точку, уменьшаем ее на размер бесплатной зоны,
            // приводим к нулю если ушли в минус, умножаем на первый тариф (без модификаторов)
            resultSum = distance.min(end)
                    .subtract(BigDecimal.valueOf(rate.getSkipFirstKm()))
                    .max(BigDecimal.ZERO)
                    .multiply(rate.getFarePerKm());

            // Тут будет сумма по учаокам (с нулевого)
            BigDecimal rangeSum = BigDecimal.ZERO;

            // Октуда надо считать
            int rangeStart = -1;

            // По сколько считать и с кааким модификаторм
            for (int i = 0; i < rate.getModifierCount(); i++) {
                // Picks the last start strictly below the distance. When starts are ascending,
                // this is the range the distance ends in.
                if (rate.getStarts().get(i).compareTo(distance) < 0) {
                    rangeStart = i;
                }
            }

            if (rangeStart != -1) {
                // Если нет дистанции (мы не уехали из стартовой точки) то не мучаемся и не вычисляем
                for (int i = 0;i < rangeStart; i++) {
                    final BigDecimal section = rate.getStarts()
                            .get(i + 1)
                            .subtract(rate.getStarts()
                                    .get(i))
                            .multiply(rate.getCosts()
                                    .get(i))
                            .setScale(2,RoundingMode.HALF_UP);
                    rangeSum = rangeSum.add(section);
                }

                final BigDecimal temp = distance.subtract(rate.getStarts()
                        .get(rangeStart))
                        .multiply(rate.getCosts().get(rangeStart))
                        .setScale(2,RoundingMode.HALF_UP);
                rangeSum = rangeSum.add(temp);
            }

            resultSum = resultSum.add(rangeSum);
        }

        // Выбираем расчеты с наценкой или нет
        if (rate.getMarkupRatio() > 0) {
            // Markup is a percentage added on top. Ratio 10 turns 300 into 330.00.
            resultSum = resultSum
                    .multiply(BigDecimal.valueOf(rate.getMarkupRatio() + 100))
                    .divide(BigDecimal.valueOf(100),precision)
                    .setScale(2, RoundingMode.HALF_UP);
        }

        return resultSum;
    }

    /**
     * Рассчитывает стоимость стоянки таксометра
     *
     * @return сумма
     */
    public static BigDecimal calcStandAmount(int standTimeSecs, Rate rate) {
        // Seconds become minutes minus free minutes, floored at zero, then multiplied by the stand
        // fare per minute. Partial minutes are charged proportionally. For example, 600 s with 3
        // free minutes gives 7 × fare.
        return BigDecimal.valueOf(standTimeSecs)
                .divide(BigDecimal.valueOf(60),precision)
                .subtract(BigDecimal.valueOf(rate.getFreeStationaryTime()),precision)
                .max(BigDecimal.ZERO)
                .multiply(rate.getStationaryFare())
                .setScale(2, precision.getRoundingMode());
    }

    /**
     * Рассчитывает стоимость времени таксометра
     *
     * @return сумма
     */
    public static BigDecimal calcTimeAmount(int timeSecs,Rate rate) {
        // Time is billed in whole units rounded up, and the unit size must be non-zero. With a
        // unit of 5 minutes, 660 s is 2.2 units, which becomes 3 units × fare.
        return BigDecimal.valueOf(timeSecs)
                .divide(BigDecimal.valueOf(60).multiply(BigDecimal.valueOf(rate.getTimeUnitSize())),precision)
                .subtract(BigDecimal.valueOf(rate.getFreeTime()))
                .max(BigDecimal.ZERO)
                .setScale(0,RoundingMode.UP)
                .multiply(rate.getTimeUnitFare())
                .setScale(2,precision.getRoundingMode());
    }

    /**
     * Возвращает сумму ожидания таксометра
     *
     * @param time значение времени, на которое считаем
     * @param rate тариф, пос которому считаем
     * @return сумма
     */
    public static BigDecimal calcWaitAmount(int time,Rate rate) {
        // Rate per minute multiplied by seconds, then divided by 60 and rounded to cents.
        return BigDecimal.valueOf(time)
                .multiply(rate.getWaitingRate(),precision)
                .divide(BigDecimal.valueOf(60),2,precision.getRoundingMode());
    }

    /**
     * Messages are discarded, so JSON errors in invoice building pass silently.
     */
    public static void logError(Rate r,String err) {
        // Ошибки никуда не записываются
    }

    public BigDecimal getTotalAmount() {
        // The wait amount is not part of this total.
        return getDistanceAmount().add(getStandAmount()).add(getTimeAmount());
    }

    public Rate getRate() {
        return rate;
    }

    protected JSONObject buildInvoiceJson() {
        // Reformats the detail values for the template. Distance becomes km with two decimals, and
        // times become formatted seconds.
        final JSONObject json = toDetailJson();
        try {
            json.put("name", getRateName());
            json.put("dist", String.format(Locale.ENGLISH, "%.2f", json.getDouble("dist") / 1000));
            json.put("stand", StringUtils.formatSeconds(json.getInt("stand")));
            json.put("time", StringUtils.formatSeconds(json.getInt("time")));
            json.put("amount", String.format(Locale.ENGLISH, "%.2f", json.getDouble("amount")));
        } catch (JSONException e) {
            logError(rate, "Ошибка формирования json " + e.getStackTrace().toString());
        }
        return json;
    }

    public String getRateName() {
        return rate.getLocalizedName();
    }

    public String getStandTimeText() {
        return StringUtils.formatSeconds(standTime);
    }

    public String getWaitTimeText() {
        return StringUtils.formatSeconds(waitTime);
    }

    /**
     * Увеличиваем на единицу время на которое считаем аренду
     *
     * @return значение после увеличения
     */
    public int incrementTotalTime() {
        return ++totalTime;
    }

    public double addDistance(double add) {
        distance += add;
        return distance;
    }

    /**
     * Увеличиваем на единицу время на которое считаем ожидание
     *
     * @return значение после увеличения
     */
    public int incrementWaitTime() {
        return ++waitTime;
    }

    public BigDecimal getDistanceAmount() {
        // Fractional metres are dropped before pricing.
        return calcDistanceAmount((int) distance, rate);
    }

    public BigDecimal getStandAmount() {
        return calcStandAmount(standTime, rate);
    }

    public BigDecimal getTimeAmount() {
        return calcTimeAmount(totalTime, rate);
    }

    public BigDecimal getWaitAmount() {
        return calcWaitAmount(waitTime, rate);
    }

    public String getTotalTimeText() {
        return StringUtils.formatSeconds(totalTime);
    }

    public int incrementStandTime() {
        return ++standTime;
    }

    public String describe() {
        // Minutes here are whole minutes from integer division.
        return String.format("Rate: %s, dist %.2f, standtime %d(%d), alltime %d(%d)",
                rate.getLocalizedName(), distance, standTime, standTime / 60, totalTime, totalTime / 60);
    }

    /**
     * Returns null when the invoice JSON cannot be built.
     */
    public String renderInvoice(boolean print) {
        String template = print ? "assets/templates/invoice/print/counters" : "assets/templates/invoice/counters";
        try {
            return StringUtils.renderTemplate(template, UserData.fromJson(buildInvoiceJson()));
        } catch (JSONException e) {
            logError(rate, "Ошибка формирования json " + e.getStackTrace().toString());
        }
        return null;
    }

    /**
     * fromJson runs inside this constructor, before subclass field initializers. An initialized
     * field in a subclass would overwrite the values read here.
     */
    public TaxCounter(JSONObject o) {
        fromJson(o);
    }

    @Override
    public JSONObject toJson() {
        final JSONObject o = new JSONObject();
        try {
            // Without a rate the key is left out, and fromJson then leaves rate null.
            if (rate != null)
                o.put("rate", rate.toJson());
            o.put("dist", distance);
            o.put("standTime", standTime);
            o.put("totalTime", totalTime);
            o.put("waitTime", waitTime);
            o.put("sortKey", sortKey);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return o;
    }

    public JSONObject toDetailJson() {
        final JSONObject j = new JSONObject();
        try {
            j.put("stand", standTime);
            // Locale.ENGLISH keeps a dot as the decimal separator whatever the device locale.
            j.put("standAmount", String.format(Locale.ENGLISH, "%.2f", getStandAmount()));
            j.put("time", totalTime);
            j.put("timeAmount", String.format(Locale.ENGLISH, "%.2f", getTimeAmount()));
            j.put("dist", distance);
            j.put("distAmount", String.format(Locale.ENGLISH, "%.2f", getDistanceAmount()));
            // Stored as a number; buildInvoiceJson reads it back through getDouble.
            j.put("amount", getTotalAmount());
            j.put("sort", sortKey);
        } catch (JSONException e) {
            logError(rate, "Ошибка формирования json " + e.getStackTrace().toString());
        }
        return j;
    }

    @Override
    public void fromJson(JSONObject o) {
        try {
            if (o.has("rate")) {
                // Absent keys leave their fields unchanged. A parse error stops at that key, and
                // the fields read earlier stay set.
                final Rate r = new Rate();
                r.fromJson(o.getJSONObject("rate"));
                rate = r;
            }
            if (o.has("dist"))
                distance = o.getDouble("dist");
            if (o.has("standTime"))
                standTime = o.getInt("standTime");
            if (o.has("totalTime"))
                totalTime = o.getInt("totalTime");
            if (o.has("waitTime"))
                waitTime = o.getInt("waitTime");
            if (o.has("sortKey"))
                sortKey = o.getInt("sortKey");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static final Parcelable.Creator<TaxCounter> CREATOR =
            new ModelCreatorFactory<TaxCounter>().create(TaxCounter.class);
}
