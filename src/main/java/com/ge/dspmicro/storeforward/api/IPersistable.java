package com.ge.dspmicro.storeforward.api;

import java.io.InputStream;
import java.util.Map;

/**
 * A data item kept by the store: a payload with a timestamp and string properties.
 */
public interface IPersistable {

    /**
     * @return the id given to the item by the store
     */
    long getPersitenceId();

    /**
     * @return the timestamp of the item
     */
    long getTimestamp();

    /**
     * @return the payload
     */
    InputStream getData();

    /**
     * @return the properties of the item
     */
    Map<String, String> getProperties();
}
