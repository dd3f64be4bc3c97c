/*
 * A plain address record with a place's position, which can be null since it is boxed, and its
 * fixed and percent markups.
 */
package storage.records;

import java.math.BigDecimal;

public class PlaceRecord {
    public String street;
    public String cityName;
    public String regionName;
    public String house;
    public String entrance;
    public String floor;
    public String apartment;
    public String name;
    public Double latitude;
    public Double longitude;
    public BigDecimal markupFixed;
    public BigDecimal markupPercent;
}
