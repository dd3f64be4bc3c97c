/*
 * Adds an in-memory copy of all records on top of BaseEntityStorage. The cache is filled on demand
 * by getAll or getById and dropped by save, deleteById and clear. Writes go to the hash first and
 * then clear the cache, so the next read reloads from storage. All access runs under the
 * StorageManager.class lock, which guards the cache field.
 */
package app.storage;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;

import app.support.AppLog;

import java.util.ArrayList;
import java.util.List;

import net.rehacktive.waspdb.WaspDb;

import storage.records.Identifiable;

public abstract class CachedEntityStorage<T extends Identifiable> extends BaseEntityStorage<T> {
    /**
     * Null means not loaded. Otherwise it holds the full list last read from the hash.
     */
    private List<T> cache = null;

    CachedEntityStorage(WaspDb database) {
        super(database);
    }

    @Override
    public List<T> getAll() {
        synchronized (StorageManager.class) {
            if (cache == null) {
                cache = super.getAll();
            }

            // Callers get a new list, so adding to, removing from or sorting it leaves the cache
            // intact. The elements are the cached objects themselves.
            return new ArrayList<>(cache);
        }
    }

    @Override
    public void clear() {
        synchronized (StorageManager.class) {
            super.clear();
            invalidateCache();
        }
    }

    @Override
    public T getById(final Object id) {
        synchronized (StorageManager.class) {
            if (id == null) {
                return null;
            }
            AppLog.logDebug(CachedEntityStorage.class.getSimpleName(), String.format("Получение %s, #%s", this.getClass().getSimpleName(), id));
            if (cache == null) {
                cache = super.getAll();
            }
            Optional<T> found = FluentIterable.from(cache)
                    .firstMatch(new Predicate<T>() {
                        @Override
                        public boolean apply(T input) {
                            if (input == null) {
                                return false;
                            }
                            else if (input.getId() != null && id.equals(input.getId())) {
                                return true;
                            }
                            else {
                                return false;
                            }
                        }
                    });
            if (found.isPresent()) {
                return found.get();
            }
            return null;
        }
    }

    @Override
    public void deleteById(Object id) {
        synchronized (StorageManager.class) {
            super.deleteById(id);
            invalidateCache();
        }
    }

    @Override
    public void save(Identifiable item) {
        synchronized (StorageManager.class) {
            super.save(item);
            invalidateCache();
        }
    }

    /**
     * Also used by subclasses after editing cached objects in place.
     */
    protected void invalidateCache() {
        synchronized (StorageManager.class) {
            AppLog.logDebug(CachedEntityStorage.class.getSimpleName(), String.format("Очистка кэша %s", this.getClass().getSimpleName()));
            cache = null;
        }
    }
}
