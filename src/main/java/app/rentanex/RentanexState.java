package app.rentanex;

import android.content.SharedPreferences;
import android.util.SparseArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.App;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Order;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.OrderExtra;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Rate;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.rentanex.counters.ExtraTaxCounter;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.rentanex.counters.FixTaxCounter;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.rentanex.counters.TaxCounter;

/**
 * Хранит состояние таксометра
 */
public class RentanexState {
    /** Состояние фиксации */
    public FixState fixState = new FixState();

    /** Состояние выезда */
    public TripState tripState = new TripState();

    /** Те же состояния под именами, которыми пользуется Rentanex */
    public final FixState meter = fixState;
    /**
     * meter and trip are bound when the object is built. Assigning a new fixState or tripState
     * later leaves them pointing at the old objects.
     */
    public final TripState trip = tripState;

    /**
     * Состояние фиксации
     */
    public class FixState {
        public Order order;
        /** Текущая скорость */
        public float speed;

        public boolean flag;
        public long startTime;

        public BigDecimal cost;
        public BigDecimal totalCost;

        /** кол-во стоянок: если больше 0, то фиксация отключена */
        private int stopCount;
        /** Признак движения:
         * true -- едем
         * false -- стоим */
        private boolean moving;
        private boolean paused;
        private boolean disabled;
        private boolean fixActive;
        private final SharedPreferences prefs = App.getDefaultPreferences();

        /** Время последнего тика таймера таксометра, мс */
        public long lastTickTime;


        /**
         * startTime is the moment of construction. Both costs start at zero, not null.
         */
        public FixState() {
            startTime = System.currentTimeMillis();
            cost = BigDecimal.ZERO;
            totalCost = BigDecimal.ZERO;
        }


        public void setMoving(boolean movingState) {
            moving = movingState;
            updateFixState();
        }


        public void setPaused(boolean pausedState) {
            paused = pausedState;
            updateFixState();
        }


        public void setDisabled(boolean disabledState) {
            disabled = disabledState;
            updateFixState();
        }


        /** метод для изменения счетчика стоянок */
        public void setStopCount(int count) {
            stopCount = count;
            updateFixState();
        }


        /** Пересчитываем признак активности фиксации */
        public void updateFixState() {
            // Checks run in order: pause, disable, standing without permission, then the stop
            // counter. Fixing is active only when none of them applies.
            if (fixState.paused) {
                setFixActive(false);
                return;
            }

            if (fixState.disabled) {
                setFixActive(false);
                return;
            }

            // The preference is stored as a string. Only "1" allows fixing while standing, and a
            // missing key counts as "0".
            boolean fixStand = prefs.getString("rentanex_fix_stand", "0")
                    .equals("1");

            if (!fixStand && !fixState.moving) {
                setFixActive(false);
                return;
            }

            // Any positive count turns fixing off. Zero or below allows it.
            if (fixState.stopCount > 0) {
                setFixActive(false);
                return;
            }

            // здесь активируем фиксацию:
            // 1. если разрешено фиксировать на стоянке
            // 2. или если в движении
            setFixActive(true);
        }


        private void setFixActive(boolean active) {
            this.fixActive = active;
        }


        public void decrementStopCount() {
            // There is no floor at zero. Extra calls make the count negative, which still allows
            // fixing and counts as standing.
            setStopCount(stopCount - 1);
        }


        public int getStopCount() {
            return stopCount;
        }


        public boolean isMoving() {
            return moving;
        }


        public boolean isPaused() {
            return paused;
        }


        public boolean isDisabled() {
            return disabled;
        }


        public boolean isFixActive() {
            return fixActive;
        }


        /** Пауза светофора: сколько секунд остановки не считаем стоянкой (отсчёт идёт счетчиком стоянок) */
        public void startTrafficLightPause(int seconds) {
            // The traffic-light pause reuses the stop counter. For example, a pause of 5 followed
            // by five decrements brings it to 0, so fixing can turn on again.
            setStopCount(seconds);
        }


        public int getTrafficLightPauseLeft() {
            return stopCount;
        }


        public void decrementTrafficLightPause() {
            decrementStopCount();
        }


        /** Стоим: таксометр не на паузе и пауза светофора истекла */
        public boolean isStanding() {
            // The moving flag is ignored here.
            return !paused && stopCount <= 0;
        }
    }



    /**
     * Clears only the trip. fixState and the trip rate are left as they are. lastCost becomes null
     * while cost returns to zero.
     */
    public void reset()
    {
        tripState.distance = 0;
        tripState.waitSeconds = 0;
        tripState.stateCode = 0;
        tripState.totalCost = BigDecimal.ZERO;
        tripState.zoneIndex = 0;
        tripState.cost = BigDecimal.ZERO;
        tripState.lastCost = null;
        tripState.manual = false;
        tripState.fixed = false;

        tripState.taxCounters.clear();
        tripState.fixCounter = null;

        tripState.extras.clear();
        tripState.extraCounters.clear();
    }

    /** Класс хранит состояние (стоимости) выезда */
    public class TripState {
        public float distance;
        public int waitSeconds;
        public int stateCode;
        public BigDecimal totalCost;
        public boolean fixed;
        /** true -- состоянии ручного управления */
        public boolean manual;

        /** данные по тарифу */
        public Rate rate;

        /** кеш индекса зоны */
        public int zoneIndex;

        public TripState() {
            totalCost = BigDecimal.ZERO;
            cost = BigDecimal.ZERO;
        }


        // кеш значений стоимости по зоне
        /** общая стоимость */
        public BigDecimal cost;
        /** стоимость предыдущей зоны */
        public BigDecimal lastCost;

        public SparseArray<TaxCounter> taxCounters = new SparseArray<>();

        /** Счетчик фиксированной стоимости */
        public FixTaxCounter fixCounter;

        // данные дополнительных услуг
        public List<OrderExtra> extras = new ArrayList<>();
        /** кеш расчета стоимости доп услуг по зоне */
        public SparseArray<ExtraTaxCounter> extraCounters = new SparseArray<>();
    }
}
