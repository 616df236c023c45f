/*
 * Exercises H2Persistence directly on a file database under target/data/h2, opened through the H2
 * OSGi data source factory. The first test checks that written rows come back oldest first with
 * their payload and properties, survive a reopen, and can be removed one at a time or all at once.
 * The second fills a 1 MB file until writes are refused, then empties it and waits for writes to
 * resume. The item and payload helpers are shared with StoreForwardImplTest.
 */
package com.ge.dspmicro.storeforward.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ge.dspmicro.storeforward.api.IPersistable;
import com.ge.dspmicro.storeforward.api.PersistenceObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Random;

import org.h2.tools.DeleteDbFiles;
import org.h2.util.IOUtils;
import org.h2.util.OsgiDataSourceFactory;
import org.junit.After;
import org.junit.Test;

public class H2PersistenceTest {

    private static final File DIR = new File("target/data/h2").getAbsoluteFile();

    private H2Persistence persistence;

    /**
     * Each item is stamped with the current time, and a null key gives an empty property map
     * rather than a map holding a null key.
     */
    static PersistenceObject item(byte[] payload, String key, String value) {
        PersistenceObject item = new PersistenceObject();
        item.setTimestamp(System.currentTimeMillis());
        item.setData(new ByteArrayInputStream(payload));
        item.setProperties(key == null ? Collections.<String, String>emptyMap() : Collections.singletonMap(key, value));
        return item;
    }

    static byte[] payload(IPersistable item) throws IOException {
        // A length of -1 makes H2 read the stream to its end, and the stream is closed afterwards.
        return IOUtils.readBytesAndClose(item.getData(), -1);
    }

    private H2Persistence open(String name, Object... settings) throws Exception {
        Properties props = new Properties();
        props.put("user", "sa");
        props.put("password", "pw");
        // TRACE_LEVEL_FILE=0 is appended to the name, which turns off the H2 trace file for this
        // database.
        props.put("databaseName", new File(DIR, name).getPath() + ";TRACE_LEVEL_FILE=0");
        for (int i = 0; i < settings.length; i += 2) {
            // Settings come as name and value pairs, and each name gets the store's property
            // prefix, so an odd number of arguments throws.
            props.put("com.ge.dspmicro.storeforward." + settings[i], settings[i + 1]);
        }
        persistence = new H2Persistence(new OsgiDataSourceFactory(new org.h2.Driver()), props);
        return persistence;
    }

    @After
    public void close() {
        persistence.close();
    }

    @Test
    public void keepsRowsOldestFirstAndRemovesThem() throws Exception {
        // Quietly deletes the files of an earlier run, so the counts below start from zero.
        DeleteDbFiles.execute(DIR.getPath(), "rows", true);
        H2Persistence db = open("rows");
        long first = db.write(item(new byte[] {1, 2}, "k", "a"));
        long second = db.write(item(new byte[] {3}, "k", "b"));
        db.write(item(new byte[] {4}, null, null));

        List<IPersistable> rows = db.read(10);
        assertEquals(3, rows.size());
        assertEquals(first, rows.get(0).getPersitenceId());
        assertArrayEquals(new byte[] {1, 2}, payload(rows.get(0)));
        assertEquals("a", rows.get(0).getProperties().get("k"));
        assertEquals("b", rows.get(1).getProperties().get("k"));

        // the row written without properties is an orphan, removed at the next start
        db.close();
        db = open("rows");
        assertEquals(2, db.count());
        assertEquals(1, db.remove(first));
        // Removing an id that is already gone reports 0 rather than failing.
        assertEquals(0, db.remove(first));
        assertEquals(second, db.read(1).get(0).getPersitenceId());
        db.write(item(new byte[] {5}, "k", "c"));
        db.removeAll();
        assertEquals(0, db.count());
        db.write(item(new byte[] {6}, "k", "d"));
        assertEquals(1, db.count());
    }

    @Test
    public void refusesWritesWhileTheFileIsFull() throws Exception {
        DeleteDbFiles.execute(DIR.getPath(), "full", true);
        H2Persistence db = open("full", "compactIntervalSec", 1L, "dbSizeLimitMB", 1L);
        byte[] chunk = new byte[100 * 1024];
        // The fixed seed makes every run write the same bytes.
        new Random(1).nextBytes(chunk);
        long deadline = System.currentTimeMillis() + 30000;
        // write returns -1 once the full flag is set. The flag may come some writes after the file
        // passes 1 MB, so the loop keeps writing with 50 ms pauses until the 30 s deadline.
        while (db.write(item(chunk, "k", "v")) != -1) {
            assertTrue("the file was never flagged full", System.currentTimeMillis() < deadline);
            Thread.sleep(50);
        }
        assertTrue(db.isDBFull());

        db.removeAll();
        // Resuming is polled under the same deadline, since the flag need not clear at once after
        // removeAll.
        while (db.isDBFull()) {
            assertTrue("writing never resumed", System.currentTimeMillis() < deadline);
            Thread.sleep(100);
        }
        assertTrue(db.write(item(chunk, "k", "v")) > 0);
    }
}
