/*
 * Filter settings for listing rates: text query, date range, driver, amount and id bounds, active
 * flag, mode, sort order, page and limit.
 */
package storage.records;

import java.math.BigDecimal;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Rate;

public class RateFilter implements Identifiable {
    public String query;
    public String fromDate;
    public String toDate;
    public String driverName;

    public int pageIndex = 0;
    public BigDecimal minAmount;
    /**
     * The chained assignment starts minAmount and maxAmount at the same BigDecimal.ZERO.
     */
    public BigDecimal maxAmount = minAmount = BigDecimal.ZERO;
    public Integer minId = null;
    public Integer maxId = null;
    public boolean onlyActive = false;
    public Rate rate = null;
    public String mode = "all";
    public boolean sortDescending = false;
    public Integer limit = null;

    /**
     * The key is the page index, so two filters for the same page share a key.
     */
    @Override
    public Integer getId() {
        return pageIndex;
    }
}
