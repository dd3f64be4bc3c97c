/*
 * Record keyed by a string id holding a title, a list of string items and an owning ListRecord.
 */
package storage.records;

import java.util.List;

public class GroupRecord implements Identifiable {
    public String id;
    public String title = null;
    public List<String> items;
    public ListRecord owner = null;

    @Override
    public String getId() {
        return id;
    }
}
