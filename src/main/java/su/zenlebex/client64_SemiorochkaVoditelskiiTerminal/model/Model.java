/*
 * Base model backed by an Identifiable record in item. getItemId returns that record's id, or null
 * when item is null.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model;

import storage.records.Identifiable;

public abstract class Model<T extends Identifiable> extends ParcelableJsonObject {
    public T item;
    public Object getItemId() {
        return this.item != null ? this.item.getId() : null;
    }
}
