/*
 * Event record keyed by a string id, carrying title, body, timestamp, source, a linked KeyedItem
 * and a count.
 */
package storage.records;

public class KeyedEvent implements Identifiable {
    public String id;
    public String title;
    public String body;
    public Long timestamp;
    public String source;
    public KeyedItem detail;
    public int count;

    @Override
    public String getId() {
        return id;
    }

    /**
     * Joins a and b with "|", treating null as empty: ("x", null) gives "x|".
     */
    public static String buildKey(String a, String b) {
        return (a == null ? "" : a) + "|" + (b == null ? "" : b);
    }
}
