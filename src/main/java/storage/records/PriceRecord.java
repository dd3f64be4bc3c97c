/*
 * Pricing record keyed by an Integer id, with BigDecimal money amounts, day and hour bounds, trip
 * counts, a zone range, ordering fields and a parent PriceRecord. Defaults: hours is 0, enabled is
 * true and both step lists are empty. Every other reference field starts null, and the remaining
 * primitives start at 0 or false.
 */
package storage.records;

import java.math.BigDecimal;
import java.util.ArrayList;

public class PriceRecord implements Identifiable {
    public Integer id;
    public Boolean active;
    public Integer hours = 0;
    public String name;
    public BigDecimal base;
    public BigDecimal fee;
    public BigDecimal minPrice;
    public int minDays;
    public BigDecimal maxPrice;
    public int maxDays;
    public boolean flag;
    public PriceRecord parent;
    public Integer dayCode;
    public Boolean weekend;

    public BigDecimal rate;
    public int level;
    public Boolean night;
    public Boolean holiday;
    public Integer startHour;
    public Integer endHour;

    public BigDecimal extra;
    public BigDecimal perKm;
    public BigDecimal perHour;
    public BigDecimal perMinute;
    public BigDecimal surcharge;

    public Integer minTrips;
    public Integer maxTrips;
    public BigDecimal discountRate;
    public BigDecimal deposit;

    public Integer fromZone;
    public Integer toZone;
    public Integer ordinal;
    public Integer priority;
    /**
     * steps and stepsCopy are separate list objects, so a change to one does not appear in the
     * other.
     */
    public ArrayList<BigDecimal> steps = new ArrayList<>();
    public ArrayList<BigDecimal> stepsCopy = new ArrayList<>();
    public boolean enabled = true;

    @Override
    public Integer getId() {
        return id;
    }
}
