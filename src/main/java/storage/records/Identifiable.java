package storage.records;

/**
 * Records implement this to expose their key; the key type differs between records.
 */
public interface Identifiable {

    Object getId();
}
