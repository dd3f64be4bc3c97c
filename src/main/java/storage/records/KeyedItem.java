/*
 * Item keyed by a string built from two parts, with an extra field.
 */
package storage.records;

public class KeyedItem implements Identifiable {
    public String key;
    public String left;
    public String right;
    public String extra;

    /**
     * Puts right first: ("a", "b") gives "b|a". A null part becomes the text "null".
     */
    public static String buildKey(String left, String right) {
        return right + "|" + left;
    }

    @Override
    public String getId() {
        return key;
    }
}
