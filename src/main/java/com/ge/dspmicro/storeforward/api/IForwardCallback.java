package com.ge.dspmicro.storeforward.api;

import com.ge.dspmicro.validateroute.api.IPingMessage;

/**
 * Receives the items that the store forwards.
 */
public interface IForwardCallback {

    /**
     * Forwards one item.
     *
     * @param data the item
     * @return the result, which decides whether the item is removed
     */
    ForwardStatus forward(IPersistable data);

    /**
     * Forwards a route validation ping to the next hop.
     *
     * @param pingMessage the ping
     */
    void forward(IPingMessage pingMessage);
}
