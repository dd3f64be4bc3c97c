/*
 * Wraps an Order with a timestamp and flags. getId reads the wrapped order's id, so order must be
 * set first.
 */
package storage.records;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Order;

public class OrderWrapper implements Identifiable {
    public Order order;
    public long timestamp;
    public int flags;

    @Override
    public Integer getId() {
        return order.getId();
    }
}
