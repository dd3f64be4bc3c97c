/*
 * Place record keyed by an Integer id, with name, city, address and a latitude.
 */
package storage.records;

public class LocationRecord implements Identifiable {
    public Integer id;
    public String name;
    public String city;
    public String address;
    public double latitude;

    @Override
    public Integer getId() {
        return id;
    }
}
