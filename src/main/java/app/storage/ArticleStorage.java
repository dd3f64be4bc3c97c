/*
 * Persists article records in the "articles" table through the cached storage base and keeps
 * reader-facing lists ordered. Both returned lists, from getAll and markAllRead, are fresh copies
 * sorted by the comparator, so sorting never reorders the shared cache. Lookups by id go through
 * the cache, while findByPushId scans the table directly. Every method holds the lock on
 * StorageManager.class, the same lock the base classes use.
 */
package app.storage;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;

import app.support.AppLog;
import app.support.StringUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.rehacktive.waspdb.WaspDb;

import storage.records.StoredRecord;

public class ArticleStorage extends CachedEntityStorage<StoredRecord> {
    /**
     * Orders unread records (active false) before read ones, then higher status first, then by
     * description parsed as a number, descending. For two unread records with status 2 and
     * descriptions "5" and "9", the "9" record comes first. An empty description counts as 0.
     */
    Comparator<StoredRecord> comparator = new Comparator<StoredRecord>() {
        @Override
        public int compare(final StoredRecord left, final StoredRecord right) {
            // просмотренные позже
            final int a = Boolean.compare(left.active, right.active);
            if (a != 0)
                return a;
            final int n = Integer.compare(right.status, left.status);
            if (n != 0)
                return n;
            // Long.parseLong throws NumberFormatException for any non-numeric description, and
            // that exception escapes from Collections.sort.
            final long rHour = StringUtils.isEmpty(left.description) ? 0 : Long.parseLong(left.description);
            final long lHour = StringUtils.isEmpty(right.description) ? 0 : Long.parseLong(right.description);
            return Long.compare(lHour, rHour);
        }
    };

    ArticleStorage(WaspDb database) {
        super(database);
    }

    @Override
    public List<StoredRecord> getAll() {
        synchronized (StorageManager.class) {
            // Goes through CachedEntityStorage.getAll, which returns a new list, so the sort below
            // only reorders this copy.
            List<StoredRecord> out = super.getAll();
            if (out == null) {
                return null;
            }
            java.util.Collections.sort(out, comparator);
            return out;
        }
    }

    /**
     * Returns the first record whose note equals pushId, or null. A null pushId matches a record
     * whose note is null. The scan reads the hash directly rather than the cache, so it also sees
     * records saved since the cache was last filled.
     */
    public StoredRecord findByPushId(final String pushId) {
        synchronized (StorageManager.class) {
            AppLog.logDebug("StorageArticles", "Поиск ArticleEntity по pushId " + pushId);
            List<StoredRecord> all = getHash().getAllValues();
            if (all == null) {
                return null;
            }
            Optional<StoredRecord> out = FluentIterable.from(all)
                    .firstMatch(new Predicate<StoredRecord>() {
                        @Override
                        public boolean apply(StoredRecord input) {
                            if (input == null) {
                                return false;
                            }
                            if (pushId == null) {
                                return input.note == null;
                            }

                            return pushId.equals(input.note);
                        }
                    });
            AppLog.logDebug("StorageArticles", "Поиск ArticleEntity по pushId завершен");
            if (out.isPresent()) {
                StoredRecord output = out.get();
                AppLog.logDebug("StorageArticles", "ArticleEntity по pushId найдено");
                return output;
            }
            else {
                AppLog.logDebug("StorageArticles", "ArticleEntity по pushId не найдено");
                return null;
            }
        }
    }

    public void setRead(int id, boolean mark) {
        synchronized (StorageManager.class) {
            // getById returns the cached instance, so the flag is set on the shared object before
            // save writes it back and drops the cache.
            StoredRecord item = getById(id);

            if (item != null) {
                item.active = mark;
                save(item);
                invalidateCache();
            }
        }
    }

    /**
     * Marks every unread record as read and returns all records sorted by the comparator.
     */
    public List<StoredRecord> markAllRead() {
        synchronized (StorageManager.class) {
            List<StoredRecord> out = super.getAll();
            if (out == null) {
                return null;
            }

            // Only records that change are written, so records that are already read cost no
            // write. Each save also clears the cache.
            for (StoredRecord e : out) {
                if (!e.active) {
                    e.active = true;
                    save(e);
                }
            }

            invalidateCache();
            java.util.Collections.sort(out, comparator);
            return out;
        }
    }

    @Override
    protected String getTableName() {
        return "articles";
    }
}
