/*
 * Advances a trip's time counters by one step on each periodic tick. When the meter is not
 * disabled, it records the tick time and looks up the counter for the current rate. On a fixed
 * trip it adds wait time only. Otherwise it adds total time, updates the traffic-light pause from
 * the current speed, and adds stand time when the car is standing. The fixed-fare counter replaces
 * the rate counter for total and stand time when enabled, and each inactive extra counter gets the
 * same kind of increment.
 */
package app.quanetro.task;

import app.support.AppLog;
import app.rentanex.RentanexState;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Rate;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.rentanex.counters.FixTaxCounter;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.rentanex.counters.TaxCounter;

public class TaxCounterUpdateTask extends PeriodicTask {

    RentanexState state;
    /**
     * Total and stand time go to fixCounter instead of the rate's counter only when this is true,
     * the rate has a fare and fixCounter is not null.
     */
    private final boolean useFixCounter;
    private final boolean verbose;

    public TaxCounterUpdateTask(RentanexState state, boolean useFixedRentanex, boolean verbose, long dt) {
        super(dt);
        this.state = state;
        this.useFixCounter = useFixedRentanex;
        this.verbose = verbose;
    }

    @Override
    public void onTick() {
        // Returning here skips the stamp below, so lastTickTime keeps the time of the last tick
        // that was counted.
        if (state.fixState.isDisabled()) {
            AppLog.logWarning("UpdateTimeTask", "Таксометр на паузе, ничего не делаем");
            return;
        }

        state.fixState.lastTickTime = System.currentTimeMillis();

        Rate rate = state.tripState.rate;

        if (rate == null) {
            AppLog.logVerbose("UpdateTimeTask", "Не загружен тариф. игнорим таймер");
            return;
        }


        // A missing counter is only logged; the steps below skip it but still advance stateCode or
        // zoneIndex and the extra counters.
        TaxCounter taxCounter = state.tripState.taxCounters.get(rate.getRateId());
        if (taxCounter == null) {
            AppLog.logVerbose("UpdateTimeTask", "Счетчик для тарифа " + state.tripState.rate.getLocalizedName() + " еще не загужен");
        }

        // The fixed branch returns early, so total time, the traffic-light pause and stand time
        // are left unchanged on these ticks.
        if (state.tripState.fixed) {
            state.tripState.stateCode++;
            if (taxCounter != null) {
                taxCounter.incrementWaitTime();
            }

            for (int i = 0; i < state.tripState.extraCounters.size(); i++) {
                TaxCounter extraCounter = state.tripState.extraCounters.valueAt(i);
                // Only inactive extra counters receive time.
                if (!extraCounter.active){
                    extraCounter.incrementWaitTime();
                }
            }

            AppLog.logVerbose("skatService", "режим ожидания таксометра. время "
                    + state.tripState.stateCode);
            return;
        }

        state.tripState.zoneIndex++;
        FixTaxCounter fixCounter;
        if (state.tripState.rate.hasFare() &&
                (fixCounter = state.tripState.fixCounter) != null && useFixCounter) {
            fixCounter.incrementTotalTime();
        } else {
            if (taxCounter != null) {
                taxCounter.incrementTotalTime();
            }
        }

        for (int i = 0; i < state.tripState.extraCounters.size(); i++) {
            TaxCounter extraCounter = state.tripState.extraCounters.valueAt(i);
            if (!extraCounter.active){
                extraCounter.incrementTotalTime();
            }
        }

        // при скорости выше скорости перехода пауза светофора начинается заново
        if (state.fixState.speed >= state.tripState.rate.getChangeoverSpeed()) {
            // A speed at or above the changeover speed resets the pause to its full length; below
            // that speed it drops by one per tick until zero, so a pause of 5 leaves 1 after four
            // slow ticks.
            state.fixState.startTrafficLightPause(state.tripState.rate.getTrafficLightPause());
        } else if (state.fixState.getTrafficLightPauseLeft() > 0) {
            state.fixState.decrementTrafficLightPause();
        }

        if (state.fixState.isStanding()) {
            // A standing tick adds stand time on top of the total time already added this tick,
            // using the same choice between fixCounter and the rate counter.
            state.tripState.waitSeconds++;
            FixTaxCounter fixTaxCounter;
            if (state.tripState.rate.hasFare() &&
                    (fixTaxCounter = state.tripState.fixCounter) != null && useFixCounter) {
                fixTaxCounter.incrementStandTime();
            } else if (taxCounter != null) {
                taxCounter.incrementStandTime();
            }

            for (int i = 0; i < state.tripState.extraCounters.size(); i++) {
                TaxCounter extraCounter = state.tripState.extraCounters.valueAt(i);
                if (!extraCounter.active){
                    extraCounter.incrementStandTime();
                }
            }
        }
    }
}
