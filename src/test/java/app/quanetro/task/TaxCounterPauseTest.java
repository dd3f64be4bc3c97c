package app.quanetro.task;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.rentanex.RentanexState;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Rate;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.rentanex.counters.TaxCounter;

/**
 * The taximeter's two pauses as its one-second timer counts them: the driver's pause (Rentanex.togglePause,
 * FixState disabled) stops the meter; suspended stand (FixState paused: Rentanex.startWaiting on place, a rate
 * without automatic stand, driving above the changeover speed) still counts the waiting and the trip time.
 */
@RunWith(RobolectricTestRunner.class)
public class TaxCounterPauseTest {

    // stand 5/min after 3 free min, waiting 6/min, time 4/min after 10 free min (server line format)
    private static final String CITY = "1|City|20|0|5|50|150|10|30|0|1|0|0|1|2|3|0|6|0|0|0|0|1|4|10|1|0||0";

    /**
     * Each onTick counts one second, so the test sets the time without any real clock.
     */
    private static void tick(TaxCounterUpdateTask task, int seconds) {
        for (int i = 0; i < seconds; i++) {
            task.onTick();
        }
    }

    private static void assertAmount(String expected, BigDecimal actual) {
        // setScale(2) with no rounding mode throws when more than two decimals are needed, so
        // every amount must be exact to the cent.
        assertEquals(expected, actual.setScale(2).toPlainString());
    }

    @Test
    public void suspendedStandStillCountsWaitingAndTimeButTheDriversPauseStopsTheMeter() {
        RentanexState state = new RentanexState();
        Rate city = new Rate();
        city.loadFromString(CITY);
        state.tripState.rate = city;
        TaxCounter counter = new TaxCounter(null, city, 0);
        state.tripState.taxCounters.put(city.getRateId(), counter);
        TaxCounterUpdateTask task = new TaxCounterUpdateTask(state, false, false, 1000);

        state.fixState.setPaused(true);     // on place: stand suspended
        state.tripState.fixed = true;       // client does not come out: paid waiting
        // 120 s of paid waiting: 2 min * 6 = 12.00.
        tick(task, 120);
        state.tripState.fixed = false;      // trip, standing still with stand suspended
        // The time amount counts only these 1200 s, not the 120 s of waiting: 1200 s = 20 min,
        // less 10 free min, * 4 = 40.00.
        tick(task, 1200);

        assertAmount("12.00", counter.getWaitAmount());     // 2 min * 6
        assertAmount("40.00", counter.getTimeAmount());     // (20 - 10) min * 4
        // Standing still adds no stand amount while stand is suspended.
        assertAmount("0.00", counter.getStandAmount());

        state.fixState.setDisabled(true);   // the driver's pause
        // These 600 s add nothing: the amounts and zoneIndex stay where the trip left them.
        tick(task, 600);

        assertAmount("12.00", counter.getWaitAmount());
        assertAmount("40.00", counter.getTimeAmount());
        // 1200 is the trip's seconds only; neither the waiting nor the driver's pause advanced it.
        assertEquals(1200, state.tripState.zoneIndex);
    }
}
