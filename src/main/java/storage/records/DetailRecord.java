/*
 * Plain data record keyed by an Integer id, holding a code, name, address, zone, type and group
 * ids with their names, a label, a radius and coordinates.
 */
package storage.records;

public class DetailRecord implements Identifiable {
    public Integer id;
    public String code;
    public String name;
    public String address;
    public Integer zoneId;
    public String zoneName;
    public Integer typeId;
    public String typeName;
    public Integer groupId;
    public String groupName;
    public String label;

    public Double radius;
    public Double longitude;
    public Double latitude;

    @Override
    public Integer getId() {
        return id;
    }
}
