/*
 * Generic key-value storage over one named WaspDb hash per subclass, which names its table through
 * getTableName. Every public method locks StorageManager.class, so all storages and
 * StorageManager.getInstance are serialized on one global lock. Failures are absorbed rather than
 * thrown: a failed read returns null, a missing key on delete is only logged, and a failed put is
 * retried once after removing the key.
 */
package app.storage;

import app.support.AppLog;

import java.util.ArrayList;
import java.util.List;

import net.rehacktive.waspdb.WaspDb;
import net.rehacktive.waspdb.WaspHash;
import net.rehacktive.waspdb.internals.collision.exceptions.KeyNotFoundException;

import storage.records.Identifiable;

/**
 * Класс доступа к хранилищу базовых сущностей.
 *
 * @param <T> тип хранимого объекта
 */
abstract public class BaseEntityStorage<T extends Identifiable> {
    protected final WaspDb database;

    BaseEntityStorage(WaspDb database) {
        this.database = database;
    }

    /**
     * If the hash yields no value list, the table is flushed and an empty list is returned, so
     * callers get an empty list instead of null.
     */
    public List<T> getAll() {
        synchronized (StorageManager.class) {
            AppLog.logDebug(BaseEntityStorage.class.getSimpleName(), String.format("Получение всех %s", this.getClass().getSimpleName()));
            List<T> out = getHash().getAllValues();
            if (out == null) {
                clear();
                return new ArrayList<>();
            }
            return out;
        }
    }

    public void clear() {
        synchronized (StorageManager.class) {
            AppLog.logDebug(BaseEntityStorage.class.getSimpleName(), "Очистка " + getClass().getSimpleName());
            getHash().flush();
            AppLog.logDebug(BaseEntityStorage.class.getSimpleName(), "Очистка " + getClass().getSimpleName() + " завершена");
        }
    }

    /**
     * Any exception from the hash, including a missing key, is turned into a null result.
     */
    public T getById(Object id) {
        synchronized (StorageManager.class) {
            if (id == null) {
                return null;
            }
            AppLog.logDebug(BaseEntityStorage.class.getSimpleName(), String.format("Получение %s, #%s", this.getClass().getSimpleName(), id));
            try {
                return getHash().get(id);
            } catch (Exception e) {
                return null;
            }
        }
    }

    /**
     * A missing key is expected and only logged at debug level. Any other exception prints its
     * stack trace and is not rethrown. A null id is ignored.
     */
    public void deleteById(Object id) {
        synchronized (StorageManager.class) {
            if (id == null) {
                return;
            }

            AppLog.logDebug(BaseEntityStorage.class.getSimpleName(), String.format("Удаление %s, #%s", this.getClass().getSimpleName(), id));
            try {
                getHash().remove(id);
            } catch (Exception e) {
                if (e.getClass().equals(KeyNotFoundException.class)) {
                    AppLog.logDebug(BaseEntityStorage.class.getSimpleName(), String.format("Запись %s, #%s не найдена", this.getClass().getSimpleName(), id));
                } else {
                    e.printStackTrace();
                }
            }
            AppLog.logDebug(BaseEntityStorage.class.getSimpleName(), String.format("Удаление %s, #%s завершено", this.getClass().getSimpleName(), id));
        }
    }

    /**
     * Requires a non-null item with a non-null id, and otherwise returns without writing. The
     * record is keyed by item.getId(). If put throws, the key is removed and put is tried once
     * more. If that also fails, both stack traces are printed and the call still returns normally.
     */
    public void save(Identifiable item) {
        synchronized (StorageManager.class) {
            if (item == null) {
                return;
            }
            if (item.getId() == null) {
                AppLog.logDebug(BaseEntityStorage.class.getSimpleName(), "Объект не имеет идентификатора - сохранить невозможно");
                return;
            }
            AppLog.logDebug(BaseEntityStorage.class.getSimpleName(), String.format("Создание или обновление %s #%s", item.getClass().getSimpleName(), item.getId()));
            try {
                getHash().put(item.getId(), item);
            } catch (Exception e) {
                try {
                    getHash().remove(item.getId());
                    getHash().put(item.getId(), item);
                } catch (Exception e2) {
                    e.printStackTrace();
                    e2.printStackTrace();
                }
            }
            AppLog.logDebug(BaseEntityStorage.class.getSimpleName(), String.format("Создание или обновление %s #%s завершено", item.getClass().getSimpleName(), item.getId()));
        }
    }

    protected abstract String getTableName();

    /**
     * Calls openOrCreateHash on every access, so the table is created the first time any method
     * touches it.
     */
    WaspHash getHash() {
        return database.openOrCreateHash(getTableName());
    }
}
