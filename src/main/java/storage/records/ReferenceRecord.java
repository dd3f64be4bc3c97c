package storage.records;

/**
 * Coded, named record keyed by an Integer id, with a parentId link.
 */
public class ReferenceRecord implements Identifiable {
    public Integer id;
    public String code;
    public String name;
    public Integer parentId;

    @Override
    public Integer getId() {
        return id;
    }
}
