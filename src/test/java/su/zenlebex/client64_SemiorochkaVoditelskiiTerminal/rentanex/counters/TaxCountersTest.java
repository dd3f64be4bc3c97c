package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.rentanex.counters;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.quanetro.task.TaxCounterUpdateTask;
import app.rentanex.RentanexState;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.GlobalExtra;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Rate;

/**
 * Counters are filled as the app fills them: distance from location fixes (addDistance), one
 * TaxCounterUpdateTask tick per second, the meter speed deciding drive / traffic-light pause / stand.
 */
@RunWith(RobolectricTestRunner.class)
public class TaxCountersTest {

    // 20/km after 2 free km, changeover 10 km/h, traffic-light pause 30 s, stand 5/min after 3 free min,
    // waiting 6/min, time 4/min after 10 free min, pick-up 50, minimum fare 150 (server line format)
    private static final String CITY = "1|City|20|0|5|50|150|10|30|0|1|0|0|1|2|3|0|6|0|0|0|0|1|4|10|1|0||0";

    /**
     * A rate parsed from a server rate line, as CITY is.
     */
    private static Rate rate(String line) {
        Rate rate = new Rate();
        rate.loadFromString(line);
        return rate;
    }

    /**
     * Sets the meter speed once, then runs one tick per simulated second at that speed.
     */
    private static void tick(TaxCounterUpdateTask task, RentanexState state, float speed, int seconds) {
        state.fixState.speed = speed;
        for (int i = 0; i < seconds; i++) {
            task.onTick();
        }
    }

    private static void assertAmount(String expected, BigDecimal actual) {
        // setScale(2) without a rounding mode throws ArithmeticException if an amount has more
        // than two decimals.
        assertEquals(expected, actual.setScale(2).toPlainString());
    }

    @Test
    public void rateCounterSumsDistanceTimeAndStandAfterTrafficLightPause() {
        RentanexState state = new RentanexState();
        Rate city = rate(CITY);
        state.tripState.rate = city;
        TaxCounter counter = new TaxCounter(null, city, 0);
        state.tripState.taxCounters.put(city.getRateId(), counter);
        TaxCounterUpdateTask task = new TaxCounterUpdateTask(state, false, false, 1000);

        state.tripState.fixed = true;  // waiting for the client before the trip
        tick(task, state, 0, 120);
        state.tripState.fixed = false;
        // 7500 m less 2 free km leaves 5.5 km billed at 20, which is 110.
        counter.addDistance(7500);
        tick(task, state, 40, 600);   // 10 min driving
        tick(task, state, 0, 329);    // stopped: 29 s inside the traffic-light pause, then 300 s of stand

        assertAmount("10.00", counter.getStandAmount());        // (5 - 3) min * 5
        // 929 s is the driving plus stopped time (600 + 329); the 120 s waited before the trip are
        // not counted.
        assertAmount("24.00", counter.getTimeAmount());         // ceil(929 s / 60 - 10) * 4
        assertAmount("144.00", counter.getTotalAmount());       // 110 (5.5 km * 20) + 10 + 24
        assertAmount("12.00", counter.getWaitAmount());         // 2 min * 6, billed apart from the total
        // Only the 300 s of stand after the pause are counted in waitSeconds.
        assertEquals(300, state.tripState.waitSeconds);
    }

    @Test
    public void fixedCounterAddsOnlyStandToTheFixedPriceInWaitingMode() {
        RentanexState state = new RentanexState();
        Rate fixed = rate(CITY);
        fixed.setFare(new BigDecimal("350"));
        state.tripState.rate = fixed;
        FixTaxCounter counter = new FixTaxCounter(null, fixed, fixed.getFare(), true);
        state.tripState.fixCounter = counter;
        state.fixState.setStopCount(fixed.getTrafficLightPause());   // as Rentanex.startOrder does
        TaxCounterUpdateTask task = new TaxCounterUpdateTask(state, true, false, 1000);

        // 12 km driven, yet the fixed counter bills no distance.
        counter.addDistance(12000);
        tick(task, state, 0, 329);

        assertAmount("360.00", counter.getTotalAmount());       // 350 fixed + (5 - 3) min * 5, no distance/time
    }

    @Test
    public void extraCounterAddsPickUpAndIsRaisedToItsMinimumFare() {
        RentanexState state = new RentanexState();
        state.tripState.rate = rate(CITY);
        // 2/min from the first minute, pick-up 30, minimum 100
        Rate extraRate = rate("7|Extra|0|0|0|30|100|10|0|0|1|0|0|1|0|0|0|0|0|0|0|0|1|2|0|1|0||0");
        // The counter is keyed by 7, the extra rate's id.
        ExtraTaxCounter counter = new ExtraTaxCounter(new GlobalExtra(), extraRate, 7);
        state.tripState.extraCounters.put(7, counter);
        TaxCounterUpdateTask task = new TaxCounterUpdateTask(state, false, false, 1000);

        tick(task, state, 40, 600);
        assertAmount("100.00", counter.getTotalAmount());       // 20 + 30 is below the minimum

        tick(task, state, 40, 1800);
        assertAmount("110.00", counter.getTotalAmount());       // 40 min * 2 + 30
    }
}
