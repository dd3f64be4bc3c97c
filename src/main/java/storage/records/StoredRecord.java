package storage.records;

/**
 * Named record keyed by an Integer id, with code, description and note; status starts at 0 and
 * active starts false.
 */
public class StoredRecord implements Identifiable {
    public Integer id;
    public String name;
    public String code;
    public String description;
    public int status = 0;
    public String note;
    public Boolean active = false;

    @Override
    public Integer getId() {
        return id;
    }
}
