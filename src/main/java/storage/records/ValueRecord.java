/*
 * Labelled range with low, high and average values, keyed by an Integer id returned as Object.
 */
package storage.records;

public class ValueRecord implements Identifiable {
    public Integer id;
    public String label;
    public Double low;
    public Double high;
    public Double average;

    @Override
    public Object getId() {
        return id;
    }
}
