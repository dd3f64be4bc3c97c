/*
 * Record holding a list of strings under a string id; both fields start null.
 */
package storage.records;

import java.util.List;

public class ListRecord implements Identifiable {
    public String id = null;
    public List<String> values = null;

    @Override
    public String getId() {
        return id;
    }
}
