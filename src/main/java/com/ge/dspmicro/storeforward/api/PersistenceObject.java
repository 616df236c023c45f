package com.ge.dspmicro.storeforward.api;

import java.io.InputStream;
import java.util.Map;

/**
 * A plain data item.
 */
public class PersistenceObject implements IPersistable {

    /**
     * A plain holder with no checks: any field may be null, and getters return the stored stream
     * and map as given, so a reader that consumes the stream leaves nothing for the next one.
     */
    private long persistenceId;
    private long timestamp;
    private InputStream data;
    private Map<String, String> properties;

    @Override
    public long getPersitenceId() {
        return persistenceId;
    }

    /**
     * @param persistenceId the id given by the store
     */
    public void setPersistenceId(long persistenceId) {
        this.persistenceId = persistenceId;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * @param timestamp the timestamp of the item
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public InputStream getData() {
        return data;
    }

    /**
     * @param data the payload
     */
    public void setData(InputStream data) {
        this.data = data;
    }

    @Override
    public Map<String, String> getProperties() {
        return properties;
    }

    /**
     * @param properties the properties of the item
     */
    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }
}
