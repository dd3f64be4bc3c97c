/*
 * Numeric reading with a validity flag; getId boxes the int id.
 */
package storage.records;

public class MeasurementRecord implements Identifiable {
    public int id;
    public float value;
    public boolean valid = false;

    @Override
    public Integer getId() {
        return id;
    }
}
