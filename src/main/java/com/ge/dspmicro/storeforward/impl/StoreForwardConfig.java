/*
 * Turns a raw OSGi configuration dictionary into a single validated settings object for one
 * StoreForward service instance. The constructor reads the service PID and the name straight from
 * the dictionary and fails if either is missing. It reads the numeric settings through a typed
 * configuration proxy. Each number goes through a private validator that returns either the given
 * value or the field's initializer default, logging the rejection. The validators run in a fixed
 * order because the write-resume check reads the already validated size limit, and the database
 * flags only override their defaults when their keys are present.
 */
package com.ge.dspmicro.storeforward.impl;

import aQute.bnd.annotation.metatype.Configurable;

import com.ge.dspmicro.storeforward.api.StoreForwardException;
import com.ge.dspmicro.storeforward.impl.util.StoreForwardResources;

import java.util.Dictionary;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * StoreForwardConfig is a container class for all available configuration variables for a specific StoreForward
 * service instance. Invalid values are logged and replaced by their defaults.
 */

public class StoreForwardConfig {

    private static StoreForwardResources _resources = StoreForwardResources.getInstance();
    private static Logger _logger = LoggerFactory.getLogger(StoreForwardConfig.class);

    /**
     * Keys of the configuration dictionary; the name, encryption, encryption password, compression
     * and pooling keys are read directly by the constructor rather than through the proxy.
     */
    public static final String STOREFORWARD_NAME = "com.ge.dspmicro.storeforward.name";
    public static final String STOREFORWARD_DESCRIPTION = "com.ge.dspmicro.storeforward.description";
    public static final String STOREFORWARD_FORWARD_INTERVAL = "com.ge.dspmicro.storeforward.forwardInterval";
    public static final String STOREFORWARD_DBSIZE_LIMIT_MB = "com.ge.dspmicro.storeforward.dbSizeLimitMB";
    public static final String STOREFORWARD_DATABASE_PASSWORD = "com.ge.dspmicro.storeforward.databasePassword";
    public static final String STOREFORWARD_DATABASE_ENCRYPTION = "com.ge.dspmicro.storeforward.databaseEncryption";
    public static final String STOREFORWARD_ENCRYPTION_PASSWORD = "com.ge.dspmicro.storeforward.encryptionPassword";
    public static final String STOREFORWARD_DATABASE_COMPRESSION = "com.ge.dspmicro.storeforward.databaseCompression";
    public static final String STOREFORWARD_CONNECTION_POOLING = "com.ge.dspmicro.storeforward.connectionPooling";
    public static final String STOREFORWARD_COMPACT_INTERVAL_SEC = "com.ge.dspmicro.storeforward.compactIntervalSec";
    public static final String STOREFORWARD_COMPACT_LIMIT_MB = "com.ge.dspmicro.storeforward.dbSizeLimitMBCompact";
    public static final String STOREFORWARD_DB_WRITE_RESUME_LIMIT_MB = "com.ge.dspmicro.storeforward.dbWriteResumeLimitMB";
    public static final String STOREFORWARD_PURGE_ON_FULL_PERCENTAGE = "com.ge.dspmicro.storeforward.purgeOnFullPercentage";
    public static final String STOREFORWARD_MAX_RETRY_LIMIT = "com.ge.dspmicro.storeforward.maxRetryLimit";

    private String storeforwardServiceId;                     // unique PID representing this StoreForward service instance
    private String name;                            // name of StoreForward instance
    private String description;                     // description of StoreForward instance
    private int forwardInterval = 10;               // Interval between forwards in seconds. 10sec default. 1 second min
    private long dbSizeLimitMB = -1;                // DEFAULT: -1 (No Limit)
    private long dbSizeLimitMBCompact = 1;          // DEFAULT: 1 MB
    private long compactIntervalSec = 60;           // DEFAULT: 60 secs (1 Min) compact interval default
    private long dbWriteResumeLimitMB = -1;         // DEFAULT dbWriteResumeLimitMB is dbSizeLimitMB
    private int purgeOnFullPercentage = 0;          // DEFAULT is 0. Purge the database of data up to percentage when full
    private int maxRetryLimit = Integer.MAX_VALUE;  // Represents the max retries storeforward will retry to forward a datapoint. Defaults to Int Max Value


    // database encryption, compression and pooling properties
    private String databasePassword;
    private boolean databaseEncryption = false;
    private String encryptionPassword;
    private boolean databaseCompression = false;
    /**
     * Pooling stays on unless the dictionary holds an explicit false under its key.
     */
    private boolean connectionPooling = true;

    /**
     * Throws StoreForwardException when service.pid or the name is missing or empty; every other
     * out-of-range value is replaced by a default rather than rejected.
     */
    public StoreForwardConfig(Dictionary<?, ?> configProperties) {
        // The bnd proxy exposes the dictionary through the typed accessors of the Configuration
        // interface, so numeric settings arrive already converted to int or long.
        StoreForwardImpl.Configuration config = Configurable.createConfigurable(StoreForwardImpl.Configuration.class,
                configProperties);

        /* OSGi Standard Config properties */
        storeforwardServiceId = setStoreforwardServiceId(configProperties);
        name = setName(configProperties);
        description = config.description();

        /* StoreForward configuration properties */
        forwardInterval = setForwardInterval(config.forwardInterval());
        // Must stay before setDbWriteResumeLimitMB, which caps the resume limit at this validated
        // value; moving it later would make that check compare against the -1 initializer.
        dbSizeLimitMB = setDbSizeLimitMB(config.dbSizeLimitMB());
        dbSizeLimitMBCompact = setDbSizeLimitMBCompact(config.dbSizeLimitMBCompact());
        compactIntervalSec = setCompactIntervalSec(config.compactIntervalSec());
        purgeOnFullPercentage = setPurgeOnFullPercentage(config.purgeOnFullPercentage());
        dbWriteResumeLimitMB = setDbWriteResumeLimitMB(config.dbWriteResumeLimitMB());
        maxRetryLimit = setMaxRetryLimit(config.maxRetryLimit());


        /* Database encryption, compression and pooling properties */
        if (configProperties.get(STOREFORWARD_DATABASE_ENCRYPTION) != null) {
            // The cast unboxes, so a value stored as anything other than a Boolean, such as the
            // string "true", throws ClassCastException and aborts construction; the compression
            // and pooling reads below behave the same way.
            setDatabaseEncryption((boolean) configProperties.get(STOREFORWARD_DATABASE_ENCRYPTION));
        }
        // An absent key yields null from the dictionary, which leaves the password null.
        setEncryptionPassword((String) configProperties.get(STOREFORWARD_ENCRYPTION_PASSWORD));

        if (configProperties.get(STOREFORWARD_DATABASE_COMPRESSION) != null) {
            setDatabaseCompression((boolean) configProperties.get(STOREFORWARD_DATABASE_COMPRESSION));
        }

        if (configProperties.get(STOREFORWARD_CONNECTION_POOLING) != null) {
            setConnectionPooling((boolean) configProperties.get(STOREFORWARD_CONNECTION_POOLING));
        }

        // The guard avoids building the multi-line toString text when debug logging is off.
        if (_logger.isDebugEnabled()) {
            _logger.debug(toString());
        }
    }

    @Override
    public String toString() {

        // Lists identity and numeric limits only; the passwords and the boolean database flags are
        // left out of the logged text.
        return "StoreForward Config: \n" +
                "\t storeforwardServiceId=" + storeforwardServiceId + "\n" +
                "\t name=" + name + "\n" +
                "\t description=" + description + "\n" +
                "\t dbSizeLimitMB=" + dbSizeLimitMB + "\n" +
                "\t dbSizeLimitMBCompact=" + dbSizeLimitMBCompact + "\n" +
                "\t compactIntervalSec=" + compactIntervalSec + "\n" +
                "\t maxRetryLimit=" + maxRetryLimit + "\n" +
                "\t dbWriteResumeLimitMB=" + dbWriteResumeLimitMB + "\n" +
                "\t purgeOnFullPercentage=" + purgeOnFullPercentage + "\n" +
                "\t forwardInterval=" + forwardInterval;
    }

    /**
     * Reads the standard OSGi service.pid property directly; a null or empty PID is logged and
     * thrown, since the instance cannot be identified without it.
     */
    private String setStoreforwardServiceId(@SuppressWarnings("rawtypes") Dictionary props) {
        String storeForwardServiceId = (String) props.get("service.pid");
        if (storeForwardServiceId == null || storeForwardServiceId.length() == 0) {
            String msg = _resources.getString("StoreForwardProperties.service.pid.not.found");
            _logger.error(msg);
            throw new StoreForwardException(msg);
        }
        return storeForwardServiceId;
    }

    public String getStoreforwardServiceId() {
        return storeforwardServiceId;
    }

    /**
     * A missing or empty name is fatal in the same way as a missing PID, logged at error level and
     * then thrown.
     */
    private String setName(@SuppressWarnings("rawtypes") Dictionary props) {
        String storeName = (String) props.get(STOREFORWARD_NAME);
        if (storeName == null || storeName.isEmpty()) {
            String msg = _resources.getString("StoreForwardProperties.name.invalid");
            _logger.error(msg);
            throw new StoreForwardException(msg);
        }
        return storeName;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public int getForwardInterval() {
        return forwardInterval;
    }

    public long getDbSizeLimitMB() {
        return dbSizeLimitMB;
    }

    public long getDbWriteResumeLimitMB() {
        return dbWriteResumeLimitMB;
    }

    public long getDbSizeLimitMBCompact() {
        return dbSizeLimitMBCompact;
    }

    public long getCompactIntervalSec() {
        return compactIntervalSec;
    }

    public int getPurgeOnFullPercentage() {
        return purgeOnFullPercentage;
    }

    /**
     * Widens the int field to long for callers.
     */
    public long getMaxRetryLimit() {
        return maxRetryLimit;
    }

    /**
     * Values below one second are rejected; this.forwardInterval still holds its initializer value
     * 10 when the constructor calls this, so 0 or -5 becomes 10. Unlike the other validators, this
     * one logs at error level.
     */
    private int setForwardInterval(int forwardInterval) {
        if (forwardInterval < 1) {
            String msg = _resources.getString("StoreForwardProperties.forwardInterval.invalid", this.forwardInterval);
            _logger.error(msg);
            return this.forwardInterval;
        }
        return forwardInterval;
    }

    private long setDbSizeLimitMB(long dbSizeLimitMB) {
        // -1 means no limit and any positive size is accepted; 0 and values below -1 fall back to
        // -1, so -3 gives -1 while 500 stays 500.
        if (dbSizeLimitMB < -1 || dbSizeLimitMB == 0) {
            String msg = _resources.getString("StoreForwardProperties.dbsizeLimit.invalid", dbSizeLimitMB, this.dbSizeLimitMB);
            _logger.info(msg);
            return this.dbSizeLimitMB;
        }
        return dbSizeLimitMB;
    }

    private long setDbWriteResumeLimitMB(long dbWriteResumeLimitMB) {

        // Rejects values below -1, zero, or above the size limit, and then uses the size limit
        // instead. With dbSizeLimitMB at 100, 80 stays 80, 150 becomes 100 and 0 becomes 100.
        if (dbWriteResumeLimitMB < -1 || dbWriteResumeLimitMB == 0 || dbWriteResumeLimitMB > this.dbSizeLimitMB) {
            String msg = _resources.getString("StoreForwardProperties.dbWriteResumeLimitMB.invalid", dbWriteResumeLimitMB, this.dbSizeLimitMB);
            _logger.info(msg);
            return this.dbSizeLimitMB;
        }
        // -1 also resolves to the size limit, so the stored value is either the size limit or a
        // positive value no larger than it.
        if (dbWriteResumeLimitMB == -1) {
            return this.dbSizeLimitMB; // dbWriteResumeLimitMB is really dbSizeLimitMB when -1
        }

        return dbWriteResumeLimitMB;
    }

    private long setDbSizeLimitMBCompact(long dbSizeLimitMBCompact) {
        // Accepts 1 to 4 MB inclusive; anything else keeps the 1 MB default, so 5 or 0 both give
        // 1.
        if (dbSizeLimitMBCompact <= 0 || dbSizeLimitMBCompact > 4) {
            String msg = _resources.getString("StoreForwardProperties.dbsizeLimitCompact.invalid", dbSizeLimitMBCompact, this.dbSizeLimitMBCompact);
            _logger.info(msg);
            return this.dbSizeLimitMBCompact;
        }
        return dbSizeLimitMBCompact;
    }

    private long setCompactIntervalSec(long compactIntervalSec) {
        // Intervals shorter than 30 seconds are replaced by the 60 second default; 30 itself is
        // accepted.
        if (compactIntervalSec < 30) {
            String msg = _resources.getString("StoreForwardProperties.compactInterval.invalid", compactIntervalSec, this.compactIntervalSec);
            _logger.info(msg);
            return this.compactIntervalSec;
        }
        return compactIntervalSec;
    }

    private int setPurgeOnFullPercentage(int purgePercentage) {
        // The valid range is 0 to 100 inclusive; 0 is also the default, so 101 or -1 both yield 0.
        if (purgePercentage >= 0 && purgePercentage <= 100) {
            return purgePercentage;
        }
        String msg = _resources.getString("StoreForwardProperties.purgeOnFullPercentage.invalid", purgePercentage, this.purgeOnFullPercentage);
        _logger.info(msg);
        return this.purgeOnFullPercentage;
    }

    private int setMaxRetryLimit(int maxRetryLimit) {
        // -1 maps to the Integer.MAX_VALUE default without a log entry, and values below -1 are
        // logged and get the same default; 0 and positive values pass through, so 3 stays 3 and -7
        // becomes Integer.MAX_VALUE.
        if (maxRetryLimit < -1) {
            String msg = _resources.getString("StoreForwardProperties.maxRetryLimit.invalid", maxRetryLimit, this.maxRetryLimit);
            _logger.info(msg);
            return this.maxRetryLimit;
        } else if (maxRetryLimit == -1) {
            return this.maxRetryLimit;
        } else {
            return maxRetryLimit;
        }

    }

    public String getDatabasePassword() {
        return databasePassword;
    }

    /**
     * These public setters assign directly, bypassing the validation above, and can change the
     * fields after construction.
     */
    public void setDatabasePassword(String databasePassword) {
        this.databasePassword = databasePassword;
    }

    public boolean isDatabaseEncryption() {
        return databaseEncryption;
    }

    public void setDatabaseEncryption(boolean databaseEncryption) {
        this.databaseEncryption = databaseEncryption;
    }

    public String getEncryptionPassword() {
        return encryptionPassword;
    }

    public void setEncryptionPassword(String encryptionPassword) {
        this.encryptionPassword = encryptionPassword;
    }

    public boolean isDatabaseCompression() {
        return databaseCompression;
    }

    public void setDatabaseCompression(boolean databaseCompression) {
        this.databaseCompression = databaseCompression;
    }

    public boolean isConnectionPooling() {
        return connectionPooling;
    }

    public void setConnectionPooling(boolean connectionPooling) {
        this.connectionPooling = connectionPooling;
    }

}
