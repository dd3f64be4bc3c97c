/*
 * Stores trip records in the WaspDb "orders" hash and returns them either as Order wrappers or as
 * filtered, sorted TripSummary lists. Every read or write of the hash happens while this code
 * holds the lock on StorageManager.class. Java monitors are reentrant, so methods such as
 * getReadyOrders can call getConfirmedOrders while already holding that lock. The list queries
 * scan all stored values and skip nulls. They filter on the paid, archived, urgent, cancelled and
 * returned flags, then sort with the comparators declared at the top. Both remove methods build a
 * list with one of those queries and then delete each match by id.
 */
package app.storage;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;

import app.support.AppLog;
import app.status.StatusCodes;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import net.rehacktive.waspdb.WaspDb;
import net.rehacktive.waspdb.WaspHash;

import storage.records.TripSummary;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Order;

public class OrderStorage extends BaseEntityStorage<TripSummary> {

    /**
     * Puts the newest createdAt first by comparing date2 to date1, so 10:00 comes before 09:00. A
     * pair where either date is null counts as equal.
     */
    private static final Comparator<TripSummary> createdAtComparator = new Comparator<TripSummary>() {
        @Override
        public int compare(TripSummary o1, TripSummary o2) {
            Date date1 = o1.createdAt;
            Date date2 = o2.createdAt;
            return date1 == null || date2 == null ? 0 : date2.compareTo(date1);
        }
    };
    /**
     * Uses the same newest-first rule on startedAt, with null on either side counting as a tie.
     */
    private static final Comparator<TripSummary> startedAtComparator = new Comparator<TripSummary>() {
        @Override
        public int compare(TripSummary o1, TripSummary o2) {
            Date date1 = o1.startedAt;
            Date date2 = o2.startedAt;
            return date1 == null || date2 == null ? 0 : date2.compareTo(date1);
        }
    };
    /**
     * Puts the oldest finishedAt first and places undated records before all dated ones. For
     * example, compare(dated, null) returns 1, so the dated record sorts after the undated one.
     */
    private static final Comparator<TripSummary> finishedAtComparator = new Comparator<TripSummary>() {
        @Override
        public int compare(TripSummary o1, TripSummary o2) {
            Date date1 = o1.finishedAt;
            Date date2 = o2.finishedAt;
            if (date1 != null && date2 != null) {
                return date1.compareTo(date2);
            }

            if (date1 != null) {
                return 1;
            }

            if (date2 != null) {
                return -1;
            }

            return 0;
        }
    };

    /**
     * Moves a record from key oldId to newId and rewrites its id field to match. It then reads
     * newId back, so the returned Order wraps what the hash now holds. A record must exist under
     * oldId, because the cast result is dereferenced.
     */
    public Order reassignId(int oldId, int newId) {
        synchronized (StorageManager.class) {
            WaspHash hash = getHash();
            final TripSummary item = (TripSummary) hash.get(oldId);
            hash.remove(oldId);
            item.id = newId;
            hash.put(newId, item);
            return new Order((TripSummary) hash.get(newId));
        }
    }

    /**
     * Deletes every record that getInProgressOrders returns: archived, unpaid, urgent and not
     * returned. The query and the deletes share one hold of the lock, so no method here can change
     * that set in between.
     */
    public void removeFinished() {
        synchronized (StorageManager.class) {
            List<TripSummary> orders = getInProgressOrders();
            for (TripSummary order : orders) {
                deleteById(order.id);
            }
        }
    }

    /**
     * Returns the first record with paid set, in whatever order getAllValues yields. It returns
     * null when the store is empty or no record is paid.
     */
    public Order findActiveOrder() {
        synchronized (StorageManager.class) {
            AppLog.logDebug("storage", "Поиск активного заказа");
            List<Object> all = getHash().getAllValues();

            if (all == null) {
                return null;
            }

            Optional<Object> order =
                    FluentIterable.from(all).
                            firstMatch(new Predicate<Object>() {
                                @Override
                                public boolean apply(Object input) {
                                    TripSummary cOrder = (TripSummary) input;
                                    return cOrder != null && cOrder.paid;
                                }
                            });

            AppLog.logDebug("storage", "Поиск активного заказа завершен");
            if (order.isPresent()) {
                AppLog.logDebug("storage", "Поиск активного заказа завершен");
                TripSummary cOrder = (TripSummary) order.get();
                return new Order(cOrder);
            }

            AppLog.logDebug("storage", "Поиск активного заказа завершен. Заказ не найден");
            return null;
        }
    }

    /**
     * Returns every archived record, paid or not, sorted by finishedAtComparator. The result is a
     * Guava immutable list, except when the store returns null, where a new mutable ArrayList
     * comes back.
     */
    public List<TripSummary> getActiveOrders() {
        synchronized (StorageManager.class) {
            List<TripSummary> all = getHash().getAllValues();

            if (all == null) {
                return new ArrayList<TripSummary>();
            }

            return FluentIterable.from(all).filter(new Predicate<Object>() {
                @Override
                public boolean apply(Object input) {
                    TripSummary order = (TripSummary) input;
                    return order != null && order.archived;
                }
            }).toSortedList(finishedAtComparator);
        }
    }

    /**
     * A pending record has createdAt set and is neither paid nor archived. The createdAt null
     * check also keeps the comparator's null-tie case out of this sort.
     */
    public List<TripSummary> getPendingOrders() {
        synchronized (StorageManager.class) {
            List<TripSummary> all = getHash().getAllValues();

            if (all == null) {
                return new ArrayList<TripSummary>();
            }

            return FluentIterable.from(all).filter(new Predicate<Object>() {
                @Override
                public boolean apply(Object order) {
                    TripSummary cOrder = (TripSummary) order;
                    return cOrder != null && cOrder.createdAt != null && !cOrder.paid && !cOrder.archived;
                }
            }).toSortedList(createdAtComparator);
        }
    }

    /**
     * Returns archived, unpaid records, oldest finishedAt first with undated ones leading.
     * getReadyOrders, getCompletedOrders, getInProgressOrders and findNextConfirmedOrder all start
     * from this list.
     */
    public List<TripSummary> getConfirmedOrders() {
        synchronized (StorageManager.class) {
            List<TripSummary> all = getHash().getAllValues();
            if (all == null) {
                return new ArrayList<TripSummary>();
            }

            return FluentIterable.from(all).filter(new Predicate<Object>() {
                @Override
                public boolean apply(Object order) {
                    TripSummary cOrder = (TripSummary) order;
                    return cOrder != null && cOrder.archived && !cOrder.paid;
                }
            }).toSortedList(finishedAtComparator);
        }
    }

    /**
     * Walks the confirmed list in its finishedAt order and returns the first record that is
     * neither urgent nor cancelled. Its priority must also be null or a value for which
     * StatusCodes.isAtLeast90 returns false. Returns null when no record qualifies.
     */
    public Order findNextConfirmedOrder() {
        synchronized (StorageManager.class) {
            AppLog.logDebug("storage", "Поиск следующего подтвержденного заказа");
            List<TripSummary> all = getConfirmedOrders();

            Optional<TripSummary> order =
                    FluentIterable.from(all).
                            firstMatch(new Predicate<TripSummary>() {
                                @Override
                                public boolean apply(TripSummary cOrder) {
                                    return cOrder != null &&
                                            !cOrder.paid &&
                                            !cOrder.urgent &&
                                            !cOrder.cancelled &&
                                            (cOrder.priority == null || !StatusCodes.isAtLeast90(cOrder.priority));
                                }
                            });

            AppLog.logDebug("storage", "Поиск следующего заказа завершен");
            if (order.isPresent()) {
                AppLog.logDebug("storage", "Поиск следующего подтвержденного заказа завершен");
                TripSummary cOrder = order.get();
                return new Order(cOrder);
            }

            AppLog.logDebug("storage", "Поиск следующего подтвержденного заказа завершен. Заказ не найден");
            return null;
        }
    }

    /**
     * A negative id is first matched against clientId through findOrderByTempId. Only if that
     * finds nothing is the id used as a hash key. Any exception from the hash read or the Order
     * constructor is logged as a warning, so a failed read and a missing id both return null.
     */
    public Order findOrderById(int id) {
        // Negative ids are looked up among temporary ids first
        if (id < 0) {
            Order newOrder = findOrderByTempId(id);
            if (newOrder != null) {
                return newOrder;
            }
        }

        synchronized (StorageManager.class) {
            Order order = null;
            AppLog.logDebug("StorageOrders", String.format("Поиск заказа по идентификатору %s", id));

            try {
                final TripSummary cOrder = (TripSummary) getHash().get(id);
                if (cOrder != null) order = new Order(cOrder);
            } catch (Exception e) {
                AppLog.logWarning("StorageOrders", "Не удалось получишь заказ из хранилища");
            }

            AppLog.logDebug("StorageOrders", "Поиск заказа по идентификатору завершен");
            return order;
        }
    }

    /**
     * Only zero or negative values are searched; null or positive values return null at once.
     * Matches on clientId rather than the hash key and returns the first hit in getAllValues
     * order.
     */
    public Order findOrderByTempId(final Integer tempId) {
        if (tempId == null || tempId > 0) {
            return null;
        }

        synchronized (StorageManager.class) {
            List<Object> all = getHash().getAllValues();
            if (all == null) {
                return null;
            }

            Optional<Object> order =
                    FluentIterable.from(all).
                            firstMatch(new Predicate<Object>() {
                                @Override
                                public boolean apply(Object input) {
                                    TripSummary tempOrder = (TripSummary) input;
                                    return tempOrder != null && tempId.equals(tempOrder.clientId);
                                }
                            });
            if (order.isPresent()) {
                TripSummary cOrder = (TripSummary) order.get();
                return new Order(cOrder);
            }

            return null;
        }
    }

    /**
     * Returns confirmed records that are neither urgent nor cancelled. toList does not re-sort, so
     * they keep the finishedAt order from getConfirmedOrders.
     */
    public List<TripSummary> getReadyOrders() {
        synchronized (StorageManager.class) {
            List<TripSummary> orders = getConfirmedOrders();

            if (orders == null) {
                return new ArrayList<>();
            }

            return FluentIterable.from(orders).filter(new Predicate<TripSummary>() {
                @Override
                public boolean apply(TripSummary trip) {
                    return trip != null && !trip.urgent && !trip.cancelled;
                }
            }).toList();
        }

    }

    /**
     * Returns confirmed records with cancelled set, re-sorted newest createdAt first.
     * removeCompleted deletes exactly this set.
     */
    public List<TripSummary> getCompletedOrders() {
        synchronized (StorageManager.class) {
            List<TripSummary> orders = getConfirmedOrders();

            if (orders == null) {
                return new ArrayList<>();
            }

            return FluentIterable.from(orders).filter(new Predicate<TripSummary>() {
                @Override
                public boolean apply(TripSummary trip) {
                    return trip != null && trip.cancelled;
                }
            }).toSortedList(createdAtComparator);
        }

    }

    /**
     * Returns confirmed records that are urgent and not yet returned, still in finishedAt order.
     */
    public List<TripSummary> getInProgressOrders() {
        synchronized (StorageManager.class) {
            List<TripSummary> orders = getConfirmedOrders();

            if (orders == null) {
                return new ArrayList<>();
            }

            return FluentIterable.from(orders).filter(new Predicate<TripSummary>() {
                @Override
                public boolean apply(TripSummary trip) {
                    return trip != null && trip.urgent && !trip.returned;
                }
            }).toList();
        }
    }

    public void removeCompleted() {
        synchronized (StorageManager.class) {
            List<TripSummary> orders = getCompletedOrders();
            for (TripSummary order : orders) {
                deleteById(order.id);
            }
        }
    }

    /**
     * If a record already exists under o's id, it becomes the base and o's JSON is applied over it
     * through fromJson. Otherwise o itself is saved. In both cases the returned Order is the one
     * whose item was written.
     */
    public Order updateOrder(Order o) {
        synchronized (StorageManager.class) {
            final Order orderToWrite;

            final TripSummary order = (TripSummary) getHash().get(o.getId());

            if (order != null) {
                orderToWrite = new Order(order);
                orderToWrite.fromJson(o.toJson());
            } else {
                orderToWrite = o;
            }

            save(orderToWrite.item);

            return orderToWrite;
        }
    }

    /**
     * Package-private, so only code in app.storage can create this storage.
     */
    OrderStorage(WaspDb waspDb) {
        super(waspDb);
    }

    @Override
    protected String getTableName() {
        return "orders";
    }
}
