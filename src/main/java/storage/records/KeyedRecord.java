/*
 * Record keyed by a composite string of its right and left parts, plus a linked KeyedItem and an
 * enabled flag.
 */
package storage.records;

public class KeyedRecord implements Identifiable {
    public String key;
    public String left;
    public String right;
    public KeyedItem detail;
    public boolean enabled;

    public KeyedRecord() {
    }

    /**
     * Derives key from the parts so getId matches buildKey. Assigning left or right later does not
     * update key.
     */
    public KeyedRecord(String left, String right) {
        this.left = left;
        this.right = right;
        this.key = buildKey(left, right);
    }

    @Override
    public String getId() {
        return key;
    }

    /**
     * Same order as KeyedItem.buildKey, right then "|" then left, so the same parts give the same
     * key in both classes.
     */
    public static String buildKey(String left, String right) {
        return right + "|" + left;
    }
}
