package storage.records;

/**
 * Minimal record: an Integer id and a name.
 */
public class SimpleRecord implements Identifiable {
    public Integer id;
    public String name;

    @Override
    public Integer getId() {
        return id;
    }
}
