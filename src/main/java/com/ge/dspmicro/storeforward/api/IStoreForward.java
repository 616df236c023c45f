package com.ge.dspmicro.storeforward.api;

import com.ge.dspmicro.validateroute.api.IValidateRoute;

import java.util.List;
import java.util.UUID;

/**
 * A store-and-forward service: data items are kept, oldest first, until a forward callback takes them.
 */
public interface IStoreForward {

    /**
     * @return the unique id of this store instance
     */
    UUID getId();

    /**
     * @return the configured name of this store
     */
    String getName();

    /**
     * Sets the callback that receives the stored items; null stops forwarding.
     *
     * @param callback the forward callback, or null
     */
    void setForwardCallback(IForwardCallback callback);

    /**
     * Stores a data item.
     *
     * @param data the item to store
     */
    void add(IPersistable data);

    /**
     * Removes and returns the oldest item.
     *
     * @return the oldest item, or null when the store is empty
     */
    IPersistable poll();

    /**
     * Returns the oldest item without removing it.
     *
     * @return the oldest item, or null when the store is empty
     */
    IPersistable peek();

    /**
     * Returns up to count of the oldest items without removing them.
     *
     * @param count the maximum number of items
     * @return the items, oldest first
     */
    List<IPersistable> peek(int count);

    /**
     * @return the number of stored items
     */
    int count();

    /**
     * Removes one item.
     *
     * @param persistenceId the id of the item
     * @return the number of items removed
     */
    int remove(long persistenceId);

    /**
     * Removes all items.
     *
     * @return the number of items removed
     */
    int removeAll();

    /**
     * @return the route validation of this store
     */
    IValidateRoute getValidateRoute();
}
