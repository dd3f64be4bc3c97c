/*
 * One rate entry keyed by an int id, with amount and total, min and max values, count, label,
 * unit, a Rate and a GlobalExtra.
 */
package storage.records;

import java.math.BigDecimal;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.GlobalExtra;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Rate;

public class RateItem implements Identifiable {
    public boolean enabled = true;
    public BigDecimal amount;
    /**
     * The chained assignment starts amount and total at BigDecimal.ZERO; enabled starts true, and
     * id and sortOrder start at 0.
     */
    public BigDecimal total = amount = BigDecimal.ZERO;
    public int id = 0;
    public int sortOrder = 0;
    public Rate rate = null;
    public Integer count = null;
    public BigDecimal minValue = null;
    public BigDecimal maxValue = null;
    public String label = null;
    public String unit = null;
    public GlobalExtra extra = null;

    @Override
    public Integer getId() {
        return id;
    }
}
