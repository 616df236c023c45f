/*
 * Runs StoreForwardImpl as a component against mocked ConfigurationAdmin, Configuration and
 * ISecurityUtils and a real H2 driver. Each test gets one database file, named after the test
 * method, under predix.data.dir/appdata/storeforward. One shared props table backs the component
 * context and the stored configuration, and the security clone copies it on each call, so settings
 * added by activate persist for later activations in the same test. The tests cover how the
 * database and file passwords are encrypted before the database opens, the oldest-first queue and
 * its semaphore, forwarding with retries, the retry limit and purging, route pings, and
 * deactivation.
 */
package com.ge.dspmicro.storeforward.impl;

import static com.ge.dspmicro.storeforward.impl.H2PersistenceTest.item;
import static com.ge.dspmicro.storeforward.impl.H2PersistenceTest.payload;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.ge.dspmicro.security.admin.api.ISecurityUtils;
import com.ge.dspmicro.storeforward.api.ForwardStatus;
import com.ge.dspmicro.storeforward.api.IForwardCallback;
import com.ge.dspmicro.storeforward.api.IPersistable;
import com.ge.dspmicro.storeforward.api.StoreForwardException;
import com.ge.dspmicro.validateroute.api.IPingMessage;
import com.ge.dspmicro.validateroute.api.PongMessage;
import com.ge.dspmicro.validateroute.api.PongMessage.PongStatus;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import org.h2.util.OsgiDataSourceFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.mockito.ArgumentCaptor;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.ComponentContext;

public class StoreForwardImplTest {

    private static final String PID = "com.ge.dspmicro.storeforward.test";
    private static final String DB_PASSWORD = StoreForwardConfig.STOREFORWARD_DATABASE_PASSWORD;
    private static final String FILE_PASSWORD = StoreForwardConfig.STOREFORWARD_ENCRYPTION_PASSWORD;
    /**
     * When the property is unset, File with a null parent resolves appdata/storeforward against
     * the working directory.
     */
    private static final File DIR = new File(System.getProperty("predix.data.dir"), "appdata/storeforward");

    @Rule
    public TestName test = new TestName();

    private final ISecurityUtils security = mock(ISecurityUtils.class);
    private final ConfigurationAdmin configAdmin = mock(ConfigurationAdmin.class);
    private final Configuration configuration = mock(Configuration.class);
    private final Hashtable<String, Object> props = new Hashtable<>();
    private final List<StoreForwardImpl> stores = new ArrayList<>();

    /** Records the first payload byte of each forwarded item and answers as told. */
    static class Recorder implements IForwardCallback {
        /**
         * Copy-on-write lists are used because the forward thread appends while the test thread
         * reads.
         */
        final List<Integer> seen = new CopyOnWriteArrayList<>();
        final List<IPingMessage> pings = new CopyOnWriteArrayList<>();
        final Function<Integer, ForwardStatus> answer;

        Recorder(Function<Integer, ForwardStatus> answer) {
            this.answer = answer;
        }

        @Override
        public ForwardStatus forward(IPersistable data) {
            try {
                // Only the first payload byte is recorded, so each test item carries a distinct
                // first byte. Reading the payload also closes its stream.
                int value = payload(data)[0];
                seen.add(value);
                return answer.apply(value);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void forward(IPingMessage pingMessage) {
            pings.add(pingMessage);
        }
    }

    @Before
    public void configure() throws Exception {
        // Removes the files of an earlier run of this same test by name prefix. listFiles gives
        // null while the directory does not exist, and a file that cannot be deleted fails the
        // test.
        File[] old = DIR.listFiles((dir, file) -> file.startsWith(test.getMethodName()));
        for (File file : old == null ? new File[0] : old) {
            assertTrue(file.delete());
        }
        props.put("service.pid", PID);
        props.put(StoreForwardConfig.STOREFORWARD_NAME, test.getMethodName());
        when(configAdmin.getConfiguration(PID)).thenReturn(configuration);
        when(configuration.getProperties()).thenReturn(props);
        // Each clone is a fresh copy, so changes the store makes to it do not reach props.
        when(security.cloneConfigurationsProperties(props)).thenAnswer(i -> new Hashtable<>(props));
    }

    @After
    public void deactivate() {
        for (StoreForwardImpl store : stores) {
            store.deactivate(null);
        }
    }

    /**
     * Settings go into the shared props, so they stay for any later activate call in the same
     * test. Deep stubs make chained calls on the context return mocks instead of null. The store
     * is listed before activate, so an activation that throws is still cleaned up.
     */
    private StoreForwardImpl activate(Object... settings) {
        for (int i = 0; i < settings.length; i += 2) {
            props.put((String) settings[i], settings[i + 1]);
        }
        ComponentContext ctx = mock(ComponentContext.class, RETURNS_DEEP_STUBS);
        when(ctx.getProperties()).thenReturn(props);
        StoreForwardImpl store = new StoreForwardImpl();
        store.setSecurityUtils(security);
        store.setConfigAdmin(configAdmin);
        store.setDataSourceFactory(new OsgiDataSourceFactory(new org.h2.Driver()));
        stores.add(store);
        store.activate(ctx);
        return store;
    }

    /** Activates with the database password already stored encrypted. */
    private StoreForwardImpl open(Object... settings) {
        // Until this is stubbed, the mock returns null, which the store treats as a password that
        // is not yet encrypted.
        when(security.getDecryptedConfigProperty(PID, DB_PASSWORD)).thenReturn("dbpw".toCharArray());
        return activate(settings);
    }

    /**
     * Polls every 20 ms and fails the test with the given message after 10 s.
     */
    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue(what, System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    private File dbFile(String name) {
        // .mv.db is the file suffix of an H2 MVStore database.
        return new File(DIR, name + ".mv.db");
    }

    @Test
    public void passwordNotYetEncryptedIsStoredEncryptedBeforeTheDatabaseOpens() throws Exception {
        String name = test.getMethodName();
        DIR.mkdirs();
        // The empty file stands for a database that exists before any password does. configure has
        // removed any earlier file, so createNewFile must succeed.
        assertTrue(dbFile(name).createNewFile());
        StoreForwardImpl store = activate();

        ArgumentCaptor<Dictionary<String, Object>> updated = ArgumentCaptor.forClass(Dictionary.class);
        // With no decrypted password, the store writes a random UUID as the database password into
        // the configuration and asks for it to be encrypted in that same dictionary, but opens
        // nothing. UUID.fromString throws unless the value is a UUID.
        verify(configuration).update(updated.capture());
        UUID.fromString((String) updated.getValue().get(DB_PASSWORD));
        verify(security).encryptConfigPropertyWithStatus(updated.getValue(), PID, DB_PASSWORD);
        assertNull(store.h2Persistence);
        // The old file is moved aside rather than deleted: exactly one .mv.db file still starts
        // with the store name, but not under the plain name.
        assertFalse(dbFile(name).exists());
        assertEquals(1, DIR.list((dir, file) -> file.startsWith(name) && file.endsWith(".mv.db")).length);

        // props still has no decryptable password but now holds a plain one, so the store asks for
        // that key to be encrypted in the stored configuration and again stays closed.
        store = activate(DB_PASSWORD, "plain");
        verify(security).encryptConfigProperty(PID, DB_PASSWORD);
        assertNull(store.h2Persistence);
    }

    @Test
    public void decryptedPasswordOpensTheDatabase() throws Exception {
        StoreForwardImpl store = open(StoreForwardConfig.STOREFORWARD_NAME, "Open-Store 1");
        // The hyphen and space are dropped from the name to make the file name: Open-Store 1 gives
        // OpenStore1.
        assertTrue(dbFile("OpenStore1").exists());
        assertTrue(((Thread) store.forwardThread).isAlive());
        // A password that decrypts needs no configuration update.
        verify(configuration, never()).update(any());

        // A decrypted password containing a space makes activation fail with
        // StoreForwardException.
        when(security.getDecryptedConfigProperty(PID, DB_PASSWORD)).thenReturn("db pw".toCharArray());
        assertThrows(StoreForwardException.class, () -> activate());
    }

    @Test
    public void encryptionPasswordReusesTheDatabasePasswordAndEncryptsTheFile() throws Exception {
        // An empty file password is replaced by the decrypted database password and then
        // encrypted, and the store stays closed for this activation.
        StoreForwardImpl store = open(FILE_PASSWORD, "");
        ArgumentCaptor<Dictionary<String, Object>> updated = ArgumentCaptor.forClass(Dictionary.class);
        verify(configuration).update(updated.capture());
        assertEquals("dbpw", updated.getValue().get(FILE_PASSWORD));
        verify(security).encryptConfigPropertyWithStatus(updated.getValue(), PID, FILE_PASSWORD);
        assertNull(store.h2Persistence);

        // Once the file password decrypts, turning on encryption opens a file keyed by it. H2
        // takes the file password and the user password separated by a space, hence "filepw dbpw".
        when(security.getDecryptedConfigProperty(PID, FILE_PASSWORD)).thenReturn("filepw".toCharArray());
        store = open(StoreForwardConfig.STOREFORWARD_DATABASE_ENCRYPTION, true);
        assertEquals(1, rowsAfterDeactivating(store, "filepw dbpw"));
    }

    @Test
    public void encryptionWithoutAPasswordPropertyKeysTheFileWithTheDatabasePassword() throws Exception {
        // With no file password property, the database password keys the file as well, hence dbpw
        // twice.
        StoreForwardImpl store = open(StoreForwardConfig.STOREFORWARD_DATABASE_ENCRYPTION, true);
        assertEquals(1, rowsAfterDeactivating(store, "dbpw dbpw"));
    }

    /** Adds one item, deactivates the store and counts the rows of its encrypted file. */
    private int rowsAfterDeactivating(StoreForwardImpl store, String password) throws Exception {
        store.add(item(new byte[] {1}, "k", "v"));
        store.deactivate(null);
        // Removed from the list so that @After does not deactivate it a second time.
        stores.remove(store);

        String url = "jdbc:h2:" + new File(DIR, test.getMethodName()).getPath();
        // Opening without CIPHER=AES fails, which shows the file is encrypted.
        assertThrows(SQLException.class, () -> DriverManager.getConnection(url, "datastore", "dbpw").close());
        try (Connection con = DriverManager.getConnection(url + ";CIPHER=AES", "datastore", password);
                ResultSet rs = con.createStatement().executeQuery("SELECT COUNT(*) FROM DATA_MAIN")) {
            rs.next();
            return rs.getInt(1);
        }
    }

    @Test
    public void keepsItemsOldestFirst() throws Exception {
        StoreForwardImpl store = open();
        for (int i = 1; i <= 3; i++) {
            store.add(item(new byte[] {(byte) i}, "n", "v" + i));
        }
        assertEquals(3, store.count());
        assertEquals("v1", store.peek().getProperties().get("n"));
        List<IPersistable> two = store.peek(2);
        assertEquals(2, two.size());
        assertArrayEquals(new byte[] {2}, payload(two.get(1)));
        assertEquals("v2", two.get(1).getProperties().get("n"));

        assertArrayEquals(new byte[] {1}, payload(store.poll()));
        assertEquals(2, store.count());
        long id = store.peek().getPersitenceId();
        assertEquals(1, store.remove(id));
        assertEquals(0, store.remove(id));
        store.add(item(new byte[] {4}, "n", "v4"));
        assertEquals(2, store.removeAll());
        assertEquals(0, store.count());
        // dataSemaphore holds one permit per stored row, so its permits must track the count after
        // every removal.
        assertEquals(store.count(), ((Semaphore) store.dataSemaphore).availablePermits());
        // Forcing the full flag makes add drop the item without an exception, adding neither a row
        // nor a permit.
        store.h2Persistence.dbFull = true;
        store.add(item(new byte[] {5}, "n", "v5"));
        assertEquals(0, store.count());
        assertEquals(store.count(), ((Semaphore) store.dataSemaphore).availablePermits());
    }

    @Test
    public void forwardsInOrderAndRetriesFailures() throws Exception {
        StoreForwardImpl store = open(StoreForwardConfig.STOREFORWARD_FORWARD_INTERVAL, 1);
        for (int i = 1; i <= 4; i++) {
            store.add(item(new byte[] {(byte) i}, "n", "v"));
        }
        List<Integer> answered = new CopyOnWriteArrayList<>();
        // The callback fails item 2 once, throws for item 4 once and answers FAILED_BUT_DELETE for
        // item 3. The order 1, 2, 2, 3, 4, 4 therefore shows that each failed or thrown item is
        // retried before the next one, while item 3 is not retried.
        Recorder callback = new Recorder(value -> {
            boolean first = !answered.contains(value);
            answered.add(value);
            if (value == 2 && first) {
                return ForwardStatus.FAILED;
            }
            if (value == 4 && first) {
                throw new IllegalStateException("callback failure");
            }
            return value == 3 ? ForwardStatus.FAILED_BUT_DELETE : ForwardStatus.SUCCESSFUL;
        });
        long start = System.currentTimeMillis();
        store.setForwardCallback(callback);
        await("all items forwarded", () -> store.count() == 0);
        // The two retries take at least 2 s in all, so each one waits out the 1 s forward
        // interval.
        assertTrue(System.currentTimeMillis() - start >= 2000);
        assertEquals(Arrays.asList(1, 2, 2, 3, 4, 4), callback.seen);

        // With the callback cleared, a new item stays stored: after 1.5 s nothing more has been
        // forwarded and the count is 1.
        store.setForwardCallback(null);
        store.add(item(new byte[] {5}, "n", "v"));
        Thread.sleep(1500);
        assertEquals(6, callback.seen.size());
        assertEquals(1, store.count());
    }

    @Test
    public void failedItemIsDroppedAtTheRetryLimit() throws Exception {
        // With a retry limit of 0, the first failure drops item 1 instead of retrying it, so the
        // callback sees each item once.
        StoreForwardImpl store = open(StoreForwardConfig.STOREFORWARD_FORWARD_INTERVAL, 1,
                StoreForwardConfig.STOREFORWARD_MAX_RETRY_LIMIT, 0);
        store.add(item(new byte[] {1}, "n", "v"));
        store.add(item(new byte[] {2}, "n", "v"));
        Recorder callback = new Recorder(value -> value == 1 ? ForwardStatus.FAILED : ForwardStatus.SUCCESSFUL);
        store.setForwardCallback(callback);
        await("both items gone", () -> store.count() == 0);
        assertEquals(Arrays.asList(1, 2), callback.seen);
    }

    @Test
    public void purgesTheOldestShareWhenFull() throws Exception {
        // With the full flag forced and a purge share of 50 percent, the two oldest of four items
        // are removed before forwarding, so only 3 and 4 reach the callback.
        StoreForwardImpl store = open(StoreForwardConfig.STOREFORWARD_PURGE_ON_FULL_PERCENTAGE, 50);
        for (int i = 1; i <= 4; i++) {
            store.add(item(new byte[] {(byte) i}, "n", "v"));
        }
        store.h2Persistence.dbFull = true;
        Recorder callback = new Recorder(value -> ForwardStatus.SUCCESSFUL);
        store.setForwardCallback(callback);
        await("store emptied", () -> store.count() == 0);
        assertEquals(Arrays.asList(3, 4), callback.seen);
    }

    @Test
    public void answersRoutePings() throws Exception {
        StoreForwardImpl store = open();
        // The store is its own route validation, named after the store with " Route" appended.
        assertSame(store, store.getValidateRoute());
        assertEquals(test.getMethodName() + " Route", store.getRouteName());
        List<PongMessage> pongs = new CopyOnWriteArrayList<>();

        // With no callback set, a ping yields a completed pong for the store hop and a failed one
        // for the forward hop.
        store.ping(store.getValidateRoute().createPingMessage(new HashMap<>(), pongs::add));
        assertEquals("STOREFORWARD_STORE", pongs.get(0).getHopName());
        assertEquals(PongStatus.COMPLETED, pongs.get(0).getStatus());
        assertEquals("STOREFORWARD_FORWARD", pongs.get(1).getHopName());
        assertEquals(PongStatus.FAILED, pongs.get(1).getStatus());

        Recorder callback = new Recorder(value -> ForwardStatus.SUCCESSFUL);
        store.setForwardCallback(callback);
        // That ping left a row, which the store removes once a callback is set without handing it
        // to either forward method: seen ends as just 7, and pings holds only the later ping.
        await("marker row removed", () -> store.count() == 0);
        pongs.clear();
        IPingMessage ping = store.createPingMessage(new HashMap<>(), pongs::add);
        // With a callback set, the ping yields one completed pong and is passed on to
        // forward(IPingMessage).
        store.ping(ping);
        assertEquals(1, pongs.size());
        assertEquals(PongStatus.COMPLETED, pongs.get(0).getStatus());
        assertEquals(Arrays.asList(ping), callback.pings);
        await("marker row removed", () -> store.count() == 0);

        store.add(item(new byte[] {7}, "n", "v"));
        await("item forwarded", () -> store.count() == 0);
        assertEquals(Arrays.asList(7), callback.seen);
    }

    @Test
    public void deactivationStopsForwardingAndKeepsTheRows() throws Exception {
        StoreForwardImpl store = open();
        store.add(item(new byte[] {1}, "n", "v"));
        store.add(item(new byte[] {2}, "n", "v"));
        Thread thread = store.forwardThread;
        store.deactivate(null);
        stores.remove(store);
        // Deactivation must end the forward thread within 5 s, and afterwards the closed store
        // throws StoreForwardException.
        thread.join(5000);
        assertFalse(thread.isAlive());
        assertThrows(StoreForwardException.class, store::count);

        // A new activation under the same name finds both rows still stored.
        assertEquals(2, open().count());
    }
}
