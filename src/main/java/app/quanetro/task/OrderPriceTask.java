/*
 * Recomputes the running trip price on each tick and pushes it to the service. onTick reads the
 * shared RentanexState, uses calcFixed for a rate with a fixed fare and calcTimed otherwise,
 * writes the totals back into the state, applies the order's markup and discount, and sends
 * distance, time, price, a details text and rate labels through sendQuanetroData. Both calculators
 * also copy extra tariff counter totals into the order's extras via applyTaxCounters. Exceptions
 * inside a tick are printed and swallowed, so one bad tick does not stop the next.
 */
package app.quanetro.task;

import static java.lang.String.format;
import static java.math.BigDecimal.ZERO;

import com.google.common.base.Joiner;

import app.sound2.CurrencyUtils;
import app.support.AppSettings;
import app.support.StringUtils;
import app.rentanex.RentanexState;

import java.math.BigDecimal;
import java.util.Locale;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Order;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.OrderExtra;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Rate;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.SkatService;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.rentanex.counters.TaxCounter;

/**
 * Периодический подсчет стоимости поездки.
 */
public class OrderPriceTask extends PeriodicTask {
    private final RentanexState state;
    private final SkatService service;
    /**
     * multiCounter sums per-tariff counters kept in the trip state instead of pricing from the
     * single rate; priceEnabled gates the standing and waiting charges and the rounding of
     * fixed-fare prices.
     */
    private final boolean multiCounter;
    private final boolean priceEnabled;
    private final AppSettings currency;

    public OrderPriceTask(SkatService service, RentanexState state, boolean multiCounter, boolean priceEnabled, long tickDelayMillis) {
        super(tickDelayMillis);

        this.service = service;
        this.state = state;
        this.multiCounter = multiCounter;
        this.priceEnabled = priceEnabled;
        // Only currencySymbol is read from this, as the suffix of the markup, discount and raw
        // price lines.
        this.currency = CurrencyUtils.getCurrency(service);
    }

    // заносим данные по доп. тарифу в extras
    private void applyTaxCounters() {
        // For each non-null extra counter, the first order extra with the same id gets the
        // counter's total as its rate price. setExtras runs once per non-null counter, so with no
        // such counters the order's extras are not touched.
        for (int i = 0; i < state.tripState.extraCounters.size(); i++) {
            TaxCounter counter = state.tripState.extraCounters.valueAt(i);
            if (counter == null) {
                continue;
            }
            int extraId = state.tripState.extraCounters.keyAt(i);
            for (OrderExtra ex : state.tripState.extras) {
                if (extraId == ex.getExtraId()) {
                    ex.setRatePrice(counter.getTotalAmount());
                    break;
                }
            }
            state.fixState.order.setExtras(state.tripState.extras);
        }
    }

    /**
     * Fixed-fare price: the fare, or the fix counter total in multi-counter mode, plus standing
     * and waiting charges. With priceEnabled false both charges stay zero, so the result is the
     * bare fare or counter total.
     */
    private PriceResult calcFixed(Rate rate) {
        BigDecimal totalCost;
        BigDecimal waitAmount, standAmount = ZERO;
        TaxCounter fixCounter;

        // A null rate yields an all-zero result.
        if (rate == null)
            return new PriceResult();

        // Минуты стоянки сверх бесплатного времени
        double stationaryMinutes = state.tripState.waitSeconds / 60. - rate.getFreeStationaryTime();
        // Used only for logging; the standing charge itself comes from calcStandAmount.
        if (stationaryMinutes < 0) {
            log("Не считаем время стоянки: " + stationaryMinutes);
        }

        if (priceEnabled) {
            standAmount = TaxCounter.calcStandAmount(state.tripState.waitSeconds, rate);
            waitAmount = TaxCounter.calcWaitAmount(state.tripState.stateCode, rate);
        } else {
            waitAmount = standAmount;
        }

        // In multi-counter mode with a fix counter only the waiting charge is added to the counter
        // total; the standing charge is still returned but not added.
        if (multiCounter && (fixCounter = state.tripState.fixCounter) != null) {
            totalCost = fixCounter.getTotalAmount().add(waitAmount);
        } else {
            totalCost = rate.getFare().add(standAmount).add(waitAmount);
        }

        applyTaxCounters();

        log(format("Фиксированная цена: стоимость + стояночное время + временя ожидания: %s+%s+%s", totalCost, standAmount, waitAmount));

        // сначала накинем стоимость стояночного времени на стоимость поездки, а затем округлим
        if (priceEnabled && rate.isRoundFareRealtime() && rate.getRoundTo().compareTo(ZERO) != 0) {
            // Rounding needs priceEnabled, real-time rounding on the rate and a nonzero roundTo;
            // it goes through state.tripState.rate, the same object onTick passes in.
            totalCost = state.tripState.rate.roundFare(totalCost);
        }

        return new PriceResult(totalCost, standAmount, waitAmount);
    }

    /**
     * Time and distance pricing. Multi-counter mode adds the trip's base cost, the fix counter
     * total and each tariff counter's total while summing their waiting and standing parts;
     * single-rate mode builds the total from the time, distance, base cost and standing charges of
     * the one rate. Waiting is added afterwards in both modes.
     */
    private PriceResult calcTimed(Rate rate) {
        BigDecimal totalCost = ZERO;
        BigDecimal preciseTotalCost, waitCost = ZERO, standCost = ZERO;

        if (rate == null)
            return new PriceResult();

        if (multiCounter) {
            log("Ведем расчет в режиме мультисчетчик");

            totalCost = state.tripState.cost;
            TaxCounter fixCounter = state.tripState.fixCounter;
            if (fixCounter != null) {
                totalCost = totalCost.add(fixCounter.getTotalAmount());
            }

            preciseTotalCost = waitCost;

            for (int i = 0; i < state.tripState.taxCounters.size(); i++) {
                TaxCounter counter = state.tripState.taxCounters.valueAt(i);
                if (counter == null) {
                    continue;
                }

                preciseTotalCost = preciseTotalCost.add(counter.getDistanceAmount());

                BigDecimal wait = counter.getWaitAmount();
                waitCost = waitCost.add(wait);

                BigDecimal stand = counter.getStandAmount();
                standCost = standCost.add(stand);

                totalCost = totalCost.add(counter.getTotalAmount());
            }
        } else {
            log("Ведем расчет в режиме одного тарифа");

            standCost = TaxCounter.calcStandAmount(state.tripState.waitSeconds, rate);
            // Distance is cast to int before pricing, so 1234.9 counts as 1234.
            totalCost = TaxCounter.calcTimeAmount(state.tripState.zoneIndex, rate)
                    .add(TaxCounter.calcDistanceAmount((int) state.tripState.distance, rate))
                    .add(state.tripState.cost)
                    .add(standCost);
            waitCost = TaxCounter.calcWaitAmount(state.tripState.stateCode, rate);
        }

        applyTaxCounters();

        // Вычисляем общую стоимость поездки
        if (rate.isShowMinFare() && totalCost.compareTo(rate.getMinFare()) < 0) {
            // Below the minimum the minimum replaces the running total before waiting is added:
            // with minimum 100 and waiting 15, a total of 80 becomes 115 and a total of 120
            // becomes 135.
            totalCost = rate.getMinFare().add(waitCost);
        } else {
            totalCost = totalCost.add(waitCost);
        }

        // Добавляем доплату к поездке
        if (state.tripState.lastCost != null) {
            // Added after the minimum-fare check, so this extra charge never counts toward
            // reaching the minimum.
            totalCost = totalCost.add(state.tripState.lastCost);
        }

        // сначала накинем стоимость ожидания на стоимость поездки, а потом округлим
        if (rate.isRoundFareRealtime() && rate.getRoundTo().compareTo(ZERO) != 0) {
            // Unlike calcFixed, rounding here does not depend on priceEnabled.
            totalCost = state.tripState.rate.roundFare(totalCost);
        }

        return new PriceResult(totalCost, standCost, waitCost);
    }

    @Override
    public void onTick() {
        try {
            BigDecimal totalCost;
            Rate rate = state.tripState.rate;
            Order order = state.fixState.order;

            if (rate.hasFare()) {
                PriceResult totalResult = calcFixed(rate);
                // fixState.cost gets the total before markup and discount, while
                // tripState.totalCost gets the waiting part of the result.
                state.fixState.cost = totalResult.total;
                state.tripState.totalCost = totalResult.waiting;
            } else {
                PriceResult totalResult = calcTimed(rate);
                state.fixState.cost = totalResult.total;
                state.tripState.totalCost = totalResult.waiting;
            }

            // Markup is applied to the cost; the discount text is computed from this marked-up
            // amount, and fixState.totalCost is later set to the discounted marked-up amount.
            totalCost = order.applyMarkup(state.fixState.cost);

            String markup = order.formatMarkup(state.fixState.cost);
            if (markup != null) {
                markup = String.format("%s: %s%s", StringUtils.getString(R.string.markup), markup, currency.currencySymbol);
            }
            String discount = order.formatDiscount(totalCost);
            if (discount != null) {
                discount = format("%s: %s%s", StringUtils.getString(R.string.discount), discount, currency.currencySymbol);
            }


            String rawPrice = null;
            // The price before discount is listed only when a discount line exists.
            if (discount != null) {
                rawPrice = format(StringUtils.getString(R.string.raw_price) + ": %.2f%s", order.applyMarkup(state.fixState.cost), currency.currencySymbol);
            }

            String localizedName,
                    farePerKm = "-",
                    stationaryFare = "-";

            // If reading the localized name throws, the name becomes "-"; if only the fixed-name
            // fallback or fare formatting throws, the fare fields keep "-".
            try {
                localizedName = rate.getLocalizedName();
                try {
                    if (rate.hasFare() && localizedName == null) {
                        localizedName = service.getString(R.string.fixed);
                    }
                    farePerKm = format("%s", rate.getFarePerKm());
                    stationaryFare = format("%s", rate.getStationaryFare());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } catch (Exception ex) {
                localizedName = "-";
                ex.printStackTrace();
            }

            // With pricing disabled a fixed-fare rate shows the fixed label and no per-km or
            // stationary fare, whatever the rate reports.
            if (!priceEnabled && rate.hasFare()) {
                localizedName = service.getString(R.string.fixed);
                farePerKm = "-";
                stationaryFare = "-";
            }

            String waitTime = null;
            // stateCode is read as seconds and shown as minutes and seconds, so 125 becomes 02:05;
            // zero or less gives no wait line.
            if (state.tripState.stateCode > 0) {
                waitTime = format(StringUtils.getString(R.string.wait_time) + ": %02d:%02d", state.tripState.stateCode / 60, state.tripState.stateCode % 60);
            }

            // подробности расчета
            String currentDetails = Joiner.on("\n").skipNulls().join(rawPrice, markup, discount, waitTime);

            // A failure while logging or sending is caught here, so the counter logging below
            // still runs.
            try {
                log(format(Locale.ENGLISH, "distance: %.2f totalTime:%d-%d(%d) speed:%.1f waiting:%.2f (%.2f)",
                        state.tripState.distance,
                        state.tripState.zoneIndex,
                        state.tripState.waitSeconds,
                        state.fixState.getStopCount(),
                        state.fixState.speed,
                        rate.getWaitingRate(),
                        state.tripState.totalCost));

                state.fixState.totalCost = order.applyDiscount(totalCost);

                service.sendQuanetroData(
                        state.fixState.isFixActive(), state.fixState.isPaused(),
                        state.tripState.distance, state.fixState.totalCost,
                        state.tripState.waitSeconds, state.fixState.getStopCount(),
                        currentDetails,
                        state.fixState.speed,
                        state.tripState.stateCode,
                        state.tripState.zoneIndex,
                        state.fixState.isDisabled(),
                        localizedName, farePerKm, stationaryFare
                );
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            for (int i = 0; i < state.tripState.taxCounters.size(); i++) {
                TaxCounter counter = state.tripState.taxCounters.valueAt(i);
                if (counter == null) {
                    continue;
                }

                log(counter.describe());
            }

            log(("Посадка: " + state.tripState.cost));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing, so every log call in this class is discarded, though its message is still
     * built before the call.
     */
    public void log(String message) {
    }

    /**
     * Holds the three amounts one calculation returns; the no-argument form keeps all three at
     * zero for a null rate.
     */
    public class PriceResult {
        BigDecimal total = ZERO;
        BigDecimal standing = ZERO;
        BigDecimal waiting = ZERO;

        private PriceResult() {
        }

        private PriceResult(BigDecimal total, BigDecimal standing, BigDecimal waiting) {
            this.total = total;
            this.standing = standing;
            this.waiting = waiting;
        }

    }
}
