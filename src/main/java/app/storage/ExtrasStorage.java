/*
 * Stores rate filter records in the "extras" table with the default cached storage behaviour.
 */
package app.storage;

import net.rehacktive.waspdb.WaspDb;

import storage.records.RateFilter;

public class ExtrasStorage extends CachedEntityStorage<RateFilter> {

    ExtrasStorage(WaspDb database) {
        super(database);
    }

    @Override
    protected String getTableName() {
        return "extras";
    }
}
