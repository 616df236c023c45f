/*
 * Checks how StoreForwardConfig reads its dictionary. Out-of-range numbers are replaced by
 * defaults while the boundary values are kept, the write resume limit is held to the size limit,
 * and a missing name or service.pid is refused with StoreForwardException.
 */
package com.ge.dspmicro.storeforward.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.ge.dspmicro.storeforward.api.StoreForwardException;

import java.util.Hashtable;

import org.junit.Test;

public class StoreForwardConfigTest {

    /**
     * Every dictionary carries the service.pid and name that the constructor requires, followed by
     * the given key and value pairs, which may override them.
     */
    private static Hashtable<String, Object> props(Object... keyValues) {
        Hashtable<String, Object> props = new Hashtable<>();
        props.put("service.pid", "com.ge.dspmicro.storeforward.1");
        props.put(StoreForwardConfig.STOREFORWARD_NAME, "Store");
        for (int i = 0; i < keyValues.length; i += 2) {
            props.put((String) keyValues[i], keyValues[i + 1]);
        }
        return props;
    }

    @Test
    public void invalidValuesFallBackToDefaults() {
        // Each value lies just past its accepted range: interval 0 becomes 10, size limit 0
        // becomes -1, compact limit 5 becomes 1, compact interval 29 becomes 60, purge 101 becomes
        // 0 and retry limit -2 becomes Integer.MAX_VALUE.
        StoreForwardConfig config = new StoreForwardConfig(props(
                StoreForwardConfig.STOREFORWARD_FORWARD_INTERVAL, 0,
                StoreForwardConfig.STOREFORWARD_DBSIZE_LIMIT_MB, 0L,
                StoreForwardConfig.STOREFORWARD_COMPACT_LIMIT_MB, 5L,
                StoreForwardConfig.STOREFORWARD_COMPACT_INTERVAL_SEC, 29L,
                StoreForwardConfig.STOREFORWARD_PURGE_ON_FULL_PERCENTAGE, 101,
                StoreForwardConfig.STOREFORWARD_MAX_RETRY_LIMIT, -2));
        assertEquals(10, config.getForwardInterval());
        assertEquals(-1, config.getDbSizeLimitMB());
        assertEquals(1, config.getDbSizeLimitMBCompact());
        assertEquals(60, config.getCompactIntervalSec());
        assertEquals(0, config.getPurgeOnFullPercentage());
        assertEquals(Integer.MAX_VALUE, config.getMaxRetryLimit());

        // These are the edge values kept as given (1, 4, 30, 100 and 0), while a size limit of -2
        // still becomes -1.
        config = new StoreForwardConfig(props(
                StoreForwardConfig.STOREFORWARD_FORWARD_INTERVAL, 1,
                StoreForwardConfig.STOREFORWARD_DBSIZE_LIMIT_MB, -2L,
                StoreForwardConfig.STOREFORWARD_COMPACT_LIMIT_MB, 4L,
                StoreForwardConfig.STOREFORWARD_COMPACT_INTERVAL_SEC, 30L,
                StoreForwardConfig.STOREFORWARD_PURGE_ON_FULL_PERCENTAGE, 100,
                StoreForwardConfig.STOREFORWARD_MAX_RETRY_LIMIT, 0));
        assertEquals(1, config.getForwardInterval());
        assertEquals(-1, config.getDbSizeLimitMB());
        assertEquals(4, config.getDbSizeLimitMBCompact());
        assertEquals(30, config.getCompactIntervalSec());
        assertEquals(100, config.getPurgeOnFullPercentage());
        assertEquals(0, config.getMaxRetryLimit());
        // An absent retry limit gives the same Integer.MAX_VALUE as an invalid one.
        assertEquals(Integer.MAX_VALUE, new StoreForwardConfig(props()).getMaxRetryLimit());
    }

    @Test
    public void resumeLimitIsCheckedAgainstTheSizeLimit() {
        String size = StoreForwardConfig.STOREFORWARD_DBSIZE_LIMIT_MB;
        String resume = StoreForwardConfig.STOREFORWARD_DB_WRITE_RESUME_LIMIT_MB;
        // With a 100 MB size limit, a resume limit of 150 is cut to 100 and 80 is kept. A missing
        // resume limit takes the size limit, and with no size limit the result is -1 whatever the
        // resume value.
        assertEquals(100, new StoreForwardConfig(props(size, 100L, resume, 150L)).getDbWriteResumeLimitMB());
        assertEquals(80, new StoreForwardConfig(props(size, 100L, resume, 80L)).getDbWriteResumeLimitMB());
        assertEquals(100, new StoreForwardConfig(props(size, 100L)).getDbWriteResumeLimitMB());
        assertEquals(-1, new StoreForwardConfig(props(resume, 5L)).getDbWriteResumeLimitMB());
    }

    @Test
    public void missingNameOrPidIsRefused() {
        Hashtable<String, Object> noName = props();
        noName.remove(StoreForwardConfig.STOREFORWARD_NAME);
        // Both cases throw from the constructor itself, so no config object is returned.
        assertThrows(StoreForwardException.class, () -> new StoreForwardConfig(noName));
        Hashtable<String, Object> noPid = props();
        noPid.remove("service.pid");
        assertThrows(StoreForwardException.class, () -> new StoreForwardConfig(noPid));
    }
}
