/*
 * Trip data keyed by an Integer id: route, group, driver, client and vehicle ids, timestamps,
 * origin, destination and stops, and pricing with rates, extras and surcharges. The constructor
 * sets every Boolean flag to false, sets the four cost fields to BigDecimal.ZERO and creates empty
 * rates, extras and surcharges lists, so these are non-null on a new instance. Other reference
 * fields, such as distance, deadline and priceDetails, stay null.
 */
package storage.records;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TripSummary implements Identifiable {
    public Integer id;
    public Integer routeId;
    public Integer groupId;
    public Integer driverId;
    public Integer clientId;
    public Integer vehicleId;
    public Double distance;
    public String comment;
    public Integer priority;
    public Date createdAt;
    public Date startedAt;
    public Date finishedAt;
    public Date updatedAt;
    public PlaceRecord origin;
    public PlaceRecord destination;
    public Boolean paid;

    public Boolean cancelled;
    public Boolean urgent;
    public Boolean returned;
    public Boolean confirmed;
    public Boolean archived;
    public Boolean prepaid;
    public Boolean checked;

    public Boolean closed;
    public Boolean reviewed;

    public boolean hasRoundTrip = false;
    public Date deadline;
    public PriceRecord priceDetails;
    public Integer version;
    public Date scheduledAt;
    public List<PlaceRecord> stops;
    public BigDecimal totalCost;
    public boolean fixedPrice;
    public BigDecimal baseCost;
    public LocationRecord location;
    public BigDecimal tax;
    public BigDecimal discount;
    public List<RateItem> rates;
    public List<AmountRecord> extras;
    public List<AmountRecord> surcharges;
    public IntIdRecord driver;
    public SimpleRecord client;
    public int sortOrder;

    public TripSummary() {
        // One chained assignment sets all eight flags to the same autoboxed false.
        paid = cancelled = urgent = returned = confirmed = archived = prepaid = checked = false;
        closed = false;
        reviewed = false;
        // All four cost fields share the BigDecimal.ZERO instance; BigDecimal is immutable, so
        // this does not tie their later values together.
        totalCost = baseCost = tax = discount = BigDecimal.ZERO;
        fixedPrice = false;
        rates = new ArrayList<>();
        extras = new ArrayList<>();
        surcharges = new ArrayList<>();
    }

    @Override
    public Integer getId() {
        return id;
    }
}
