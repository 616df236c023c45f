/*
 * Keeps a durable queue of IPersistable rows in a per-instance H2 database and forwards them to a
 * registered IForwardCallback, deleting each row once forwarding succeeds or is given up. activate
 * resolves the database and encryption passwords from the factory configuration, opens the store,
 * and starts a forward thread plus a ten-second watchdog that restarts it. add, ping, remove and
 * removeAll keep dataSemaphore's permits in step with the rows. The forward thread waits on that
 * semaphore, and on a second one that is open only while a callback is set. ping writes a marker
 * row so that route validation can follow a message through the store and the forward hop.
 */
package com.ge.dspmicro.storeforward.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;
import aQute.bnd.annotation.metatype.Meta;

import com.ge.dspmicro.security.admin.api.ISecurityUtils;
import com.ge.dspmicro.storeforward.api.ForwardStatus;
import com.ge.dspmicro.storeforward.api.IForwardCallback;
import com.ge.dspmicro.storeforward.api.IPersistable;
import com.ge.dspmicro.storeforward.api.IStoreForward;
import com.ge.dspmicro.storeforward.api.PersistenceObject;
import com.ge.dspmicro.storeforward.api.StoreForwardException;
import com.ge.dspmicro.storeforward.impl.util.StoreForwardResources;
import com.ge.dspmicro.validateroute.api.IPingMessage;
import com.ge.dspmicro.validateroute.api.IPongNotification;
import com.ge.dspmicro.validateroute.api.IValidateRoute;
import com.ge.dspmicro.validateroute.api.ParameterDescription;
import com.ge.dspmicro.validateroute.api.PingMessage;
import com.ge.dspmicro.validateroute.api.PongMessage;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.osgi.framework.Constants;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.jdbc.DataSourceFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each factory configuration creates its own instance, and the component never activates without
 * one. immediate makes it activate as soon as its references and configuration are present, not on
 * first use of the service.
 */
@Component(
        name = "com.ge.dspmicro.storeforward",
        designateFactory = StoreForwardImpl.Configuration.class,
        provide = { IStoreForward.class, IValidateRoute.class },
        configurationPolicy = ConfigurationPolicy.require,
        immediate = true)
public class StoreForwardImpl implements IStoreForward, IValidateRoute {
    /**
     * Logger
     */
    static Logger _logger = LoggerFactory.getLogger(StoreForwardImpl.class);

    // Message texts for logs and pongs are fetched from it by key, passing values such as the
    // store name.
    static StoreForwardResources _resources = StoreForwardResources.getInstance();

    // Random for each instance; getRouteId also reports it as the route id.
    private UUID id = UUID.randomUUID();

    // Built from the component properties in activate; the password setters there fill in the
    // values that createDatabase reads.
    StoreForwardConfig storeforwardConfig;

    // Base folder for all stores: the predix.data.dir system property if set, otherwise user.dir,
    // followed by appdata/storeforward and a trailing separator, so getDefaultDatabase can append
    // a file name directly.
    private static final String STOREFORWARD_DIRECTORY =
            (System.getProperty("predix.data.dir") == null ? System.getProperty("user.dir") : System.getProperty("predix.data.dir")) +
                    File.separator + "appdata" + File.separator + "storeforward" + File.separator;

    // Overwritten by createDatabase with the full path from getDefaultDatabase before it is used,
    // so this initial value never names an opened database.
    private String DEFAULT_DB_NAME = "datastore";
    // Same user name for every store instance; only the passwords differ between them.
    private static String DEFAULT_DB_USER = "datastore";

    private ISecurityUtils securityUtils;
    private ConfigurationAdmin configurationAdmin;
    private DataSourceFactory dataSourceFactory;
    private ScheduledThreadPoolExecutor scheduler;

    // Replaced by ForkThread when the thread has ended, and stopped and joined by deactivate.
    ForwardThread forwardThread;

    // Seeded with the row count in activate, raised by add and ping, lowered by remove and
    // removeAll. The forward thread only waits on it, so an available permit means rows may be
    // waiting.
    DataSemaphore dataSemaphore;
    // Gate for the forward thread while no callback is set. setForwardCallback leaves at most one
    // permit in it when a callback is set and drains it when the callback is cleared.
    DataSemaphore forwardThreadSemaphore = new DataSemaphore(0);

    // Stays null until createDatabase runs.
    H2Persistence h2Persistence;

    // Set and cleared only by setForwardCallback; the forward thread checks it for null at the top
    // of each pass.
    IForwardCallback forwardCallback;
    // Property key that marks a row as a ping marker; the forward thread deletes such rows instead
    // of forwarding them.
    static String KEY_PING_ID = "pingId";

    // Passwords are settled before the database is opened. Four branches save or encrypt a
    // password in the configuration and return at once, with no database opened, no threads
    // started and no bundle binding. Only an activation that finds the database password already
    // encrypted, and either an encrypted or an absent encryption password, reaches createDatabase
    // and starts the store. Failures are logged and thrown as StoreForwardException.
    @Activate
    public void activate(ComponentContext ctx) {
        this.storeforwardConfig = new StoreForwardConfig(ctx.getProperties());
        // The service PID identifies this factory instance's configuration, both for decryption
        // and for updates through ConfigurationAdmin.
        String servicePid = (String) ctx.getProperties().get(Constants.SERVICE_PID);

        // Process database password
        char[] decryptedPassword = this.securityUtils.getDecryptedConfigProperty(servicePid, "com.ge.dspmicro.storeforward.databasePassword");
        // No encrypted database password is stored yet, so a plain one is looked for next.
        if (decryptedPassword == null || decryptedPassword.length == 0) {
            String plainPassword = (String) ctx.getProperties().get("com.ge.dspmicro.storeforward.databasePassword");
            // With no password at all, a random UUID becomes the password. Any database file
            // already at this name's path is first moved to a timestamped name, so it is kept and
            // not opened with the new password.
            if (plainPassword == null || plainPassword.isEmpty()) {
                // If the file already exists, rename it
                String dbFileName = getDefaultDatabase() + ".mv.db";
                File file = new File(dbFileName);
                if (file.exists()) {
                    String timestamp = new SimpleDateFormat("MM-dd-yyyy_HHmmss").format(Calendar.getInstance().getTime());
                    String newFileName = getDefaultDatabase() + timestamp + ".mv.db";
                    File newFile = new File(newFileName);
                    file.renameTo(newFile);
                    String msg = _resources.getString("StoreForwardImpl.rename.existing.database.file", newFileName,
                            this.storeforwardConfig.getName());
                    _logger.warn(msg);
                }
                this.storeforwardConfig.setDatabasePassword(UUID.randomUUID().toString());

                // Update the configuration by encrypting the password
                try {
                    org.osgi.service.cm.Configuration config = this.configurationAdmin.getConfiguration(servicePid);
                    // The current properties are cloned, the new password is added and handed to
                    // encryptConfigPropertyWithStatus in the clone, and the whole set is written
                    // back with update.
                    Dictionary<String, Object> properties =
                            this.securityUtils.cloneConfigurationsProperties(config.getProperties());
                    properties.put("com.ge.dspmicro.storeforward.databasePassword",
                            this.storeforwardConfig.getDatabasePassword());
                    this.securityUtils.encryptConfigPropertyWithStatus(properties, servicePid,
                            "com.ge.dspmicro.storeforward.databasePassword");

                    config.update(properties);
                    // The database is not opened on this pass; an activation that later reads the
                    // saved password back takes the decrypted branch below.
                    return;
                } catch (IOException e) {
                    String msg = _resources.getString("StoreForwardImpl.failed.to.update.database.password",
                            this.storeforwardConfig.getName());
                    _logger.error(msg, e);
                    throw new StoreForwardException(msg, e);
                }
            } else {
                // A plain password from the configuration is used as given and handed to
                // encryptConfigProperty for this PID. The method again returns before the database
                // is opened.
                this.securityUtils.encryptConfigProperty(servicePid, "com.ge.dspmicro.storeforward.databasePassword");
                this.storeforwardConfig.setDatabasePassword(plainPassword);
                return;
            }
        } else {
            String databasePassword = String.valueOf(decryptedPassword);
            // Spaces are refused because createDatabase joins the encryption and database
            // passwords with a single space when encryption is on.
            if (databasePassword.contains(" ")) {
                String msg = _resources.getString("StoreForwardImpl.database.password.cannot.contain.space",
                        this.storeforwardConfig.getName());
                _logger.error(msg);
                throw new StoreForwardException(msg);
            }
            this.storeforwardConfig.setDatabasePassword(databasePassword);

            // Process the file password
            decryptedPassword = this.securityUtils.getDecryptedConfigProperty(servicePid,
                    "com.ge.dspmicro.storeforward.encryptionPassword");
            if (decryptedPassword != null && decryptedPassword.length > 0) {
                this.storeforwardConfig.setEncryptionPassword(String.valueOf(decryptedPassword));
            } else {
                String plainEncryptionPassword = (String) ctx.getProperties()
                        .get("com.ge.dspmicro.storeforward.encryptionPassword");
                // A present but empty value asks for the database password to be copied in and
                // saved encrypted; a non-empty value is used as given.
                if (plainEncryptionPassword != null) {
                    if (plainEncryptionPassword.length() == 0) {
                        // Update the configuration by encrypting the password
                        try {
                            org.osgi.service.cm.Configuration config = this.configurationAdmin.getConfiguration(servicePid);
                            Dictionary<String, Object> properties =
                                    this.securityUtils.cloneConfigurationsProperties(config.getProperties());
                            properties.put("com.ge.dspmicro.storeforward.encryptionPassword",
                                    this.storeforwardConfig.getDatabasePassword());
                            this.securityUtils.encryptConfigPropertyWithStatus(properties, servicePid,
                                    "com.ge.dspmicro.storeforward.encryptionPassword");

                            config.update(properties);
                            this.storeforwardConfig.setEncryptionPassword(this.storeforwardConfig.getDatabasePassword());
                            return;
                        } catch (IOException e) {
                            String msg = _resources.getString("StoreForwardImpl.failed.to.update.encryption.password",
                                    this.storeforwardConfig.getName());
                            _logger.error(msg, e);
                            throw new StoreForwardException(msg, e);
                        }
                    } else {
                        // Same space rule as for the database password, for the same reason.
                        if (plainEncryptionPassword.contains(" ")) {
                            String msg = _resources.getString("StoreForwardImpl.encryption.password.cannot.contain.space",
                                    this.storeforwardConfig.getName());
                            _logger.error(msg);
                            throw new StoreForwardException(msg);
                        }
                        this.securityUtils.encryptConfigProperty(servicePid,
                                "com.ge.dspmicro.storeforward.encryptionPassword");
                        this.storeforwardConfig.setEncryptionPassword(plainEncryptionPassword);
                        return;
                    }
                } else {
                    // With no encryption password property at all, the database password is reused
                    // as the encryption password, as it is for an empty one.
                    this.storeforwardConfig.setEncryptionPassword(this.storeforwardConfig.getDatabasePassword());
                }
            }
        }

        // Reached only when both passwords are known; any SQLException while opening the store
        // aborts activation.
        try {
            createDatabase();
        } catch (SQLException e) {
            String msg = _resources.getString("StoreForwardImpl.failed.to.create.database",
                    this.storeforwardConfig.getName());
            _logger.error(msg, e);
            throw new StoreForwardException(msg, e);
        }

        // Rows left from earlier runs become the initial permits, so the forward thread starts on
        // them without waiting for a new add.
        int count = h2Persistence.count();
        if (_logger.isDebugEnabled()) {
            _logger.debug("Initial rows in the datastore: " + count);
        }

        dataSemaphore = new DataSemaphore(count);
        forwardThread = new ForwardThread();
        forwardThread.start();

        // One thread runs ForkThread at once and then every ten seconds; delayed tasks are not run
        // after shutdown.
        scheduler = new ScheduledThreadPoolExecutor(1);
        scheduler.setMaximumPoolSize(1);
        scheduler.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        scheduler.scheduleAtFixedRate(new ForkThread(), 0, 10, TimeUnit.SECONDS);

        this.securityUtils.bindConfigurationToBundle(servicePid, ctx.getBundleContext().getBundle().getLocation());

        if (_logger.isDebugEnabled()) {
            _logger.debug("StoreForward service started.");
        }
    }

    // Order matters. The scheduler is stopped first so ForkThread cannot start a new forward
    // thread after this one is stopped. The forward thread is then interrupted and joined before
    // the database it reads is closed.
    @Deactivate
    public void deactivate(ComponentContext ctx) {
        if (scheduler != null) {
            scheduler.shutdownNow();
        }
        if (forwardThread != null) {
            forwardThread.stopExecution();
            try {
                forwardThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (h2Persistence != null) {
            h2Persistence.close();
        }
        if (_logger.isDebugEnabled()) {
            _logger.debug("StoreForward service deactivated.");
        }
    }

    @Override
    public UUID getId() {
        return id;
    }

    @Override
    public String getName() {
        // Null until activate has built the configuration.
        return (storeforwardConfig != null) ? storeforwardConfig.getName() : null;
    }

    // Also opens or closes the gate that the forward thread waits on when it finds no callback.
    // Example: setting a callback while no permits remain gives one permit, and the waiting thread
    // takes it and resumes. Clearing the callback while that permit is still unused drops the
    // count back to zero, so the next pass waits again.
    @Override
    public void setForwardCallback(IForwardCallback callback) {
        if (callback == null) {
            forwardCallback = null;
            // Reduce permit count to 0
            if (forwardThreadSemaphore.availablePermits() > 0) {
                forwardThreadSemaphore.reducePermits(forwardThreadSemaphore.availablePermits());
            }
            _logger.info(_resources.getString("StoreForwardImpl.unset.forward.callback", getName()));
        } else {
            forwardCallback = callback;
            if (forwardThreadSemaphore.availablePermits() == 0) {
                forwardThreadSemaphore.release();
            }
            _logger.info(_resources.getString("StoreForwardImpl.set.forward.callback", getName()));
        }
    }

    /**
     * @param securityUtils the securityUtils to set
     */
    @Reference
    public void setSecurityUtils(ISecurityUtils securityUtils) {
        this.securityUtils = securityUtils;
    }

    /**
     * @param configAdmin the configAdmin to set
     */
    @Reference
    public void setConfigAdmin(ConfigurationAdmin configAdmin) {
        this.configurationAdmin = configAdmin;
    }

    /**
     * @param configAdmin as passed to unset; cleared only if it is the current one
     */
    public void unsetConfigAdmin(ConfigurationAdmin configAdmin) {
        if(this.configurationAdmin == configAdmin){
            this.configurationAdmin = null;
        }
    }

    /**
     * Called to setup the database service once available
     *
     * @param dataSourceFactoryService the database service
     */
    @Reference
    public void setDataSourceFactory(DataSourceFactory dataSourceFactoryService) {
        this.dataSourceFactory = dataSourceFactoryService;
    }

    // Unlike unsetConfigAdmin, this clears the field whatever instance is passed.
    public void unsetDataSourceFactory(DataSourceFactory dataSourceFactoryService) {
        this.dataSourceFactory = null;
    }

    @Override
    public void add(IPersistable data) {
        // The write runs inside doPrivileged so it uses this bundle's permissions rather than the
        // caller's. A permit is released only when the write stored a row; -1 means nothing was
        // stored.
        long persistenceId = AccessController
                .doPrivileged(new H2WritePrivilegedAction(h2Persistence, data));
        if (persistenceId != -1) {
            dataSemaphore.release();
        }
    }

    // Reads the first row and then deletes it by its id, so remove also takes back that row's
    // permit.
    @Override
    public IPersistable poll() {
        IPersistable result = peek();
        if (result != null) {
            remove(result.getPersitenceId());
        }
        return result;
    }

    // A null list and an empty list both give null.
    @Override
    public IPersistable peek() {
        List<IPersistable> result = peek(1);
        if ((result != null) && !result.isEmpty()) {
            return result.get(0);
        } else {
            return null;
        }
    }

    // peek, poll and the forward thread all take the first element of this list as the next row.
    @Override
    public List<IPersistable> peek(int count) {
        return h2Persistence.read(count);
    }

    @Override
    public int count() {
        return h2Persistence.count();
    }

    // One permit is taken back for each deleted row, so dataSemaphore follows the row count. An id
    // that matches nothing returns 0 and leaves the permits alone. reducePermits does not block.
    @Override
    public int remove(long persistenceId) {
        int rows = h2Persistence.remove(persistenceId);
        if(rows > 0){
            dataSemaphore.reducePermits(rows);
        }
        return rows;
    }

    // The number removed is the row count before minus the count after. Example: 40 rows before
    // and 0 after returns 40 and takes 40 permits.
    @Override
    public int removeAll() {
        int rows = count();
        h2Persistence.removeAll();
        rows -= count();
        // The permits of the removed rows are taken, so the forward thread waits on an empty store.
        if (rows > 0) {
            dataSemaphore.reducePermits(rows);
        }
        return rows;
    }

    // The store is its own route validator, so route checks ping this same instance.
    @Override
    public IValidateRoute getValidateRoute() {
        return this;
    }

    @Override
    public UUID getRouteId() {
        return getId();
    }

    // Example: a store named Buffer reports Buffer Route.
    @Override
    public String getRouteName() {
        return getName() + " Route";
    }

    // Reports two hops. The store hop fails if the write throws or returns -1, and completes
    // otherwise. The forward hop fails at once when no callback is set; otherwise the ping message
    // itself goes to forwardCallback.forward, and this method sends no pong for that hop.
    @Override
    public void ping(IPingMessage pingMessage) {
        String storeHopName = "STOREFORWARD_STORE";
        String forwardHopName = "STOREFORWARD_FORWARD";

        // Store a ping marker row and acknowledge each step

        PersistenceObject pingObj = new PersistenceObject();
        Map<String, String> properties = new HashMap<String, String>();
        // The ping id is what makes this row a marker: the forward thread checks this key and
        // deletes the row instead of forwarding it.
        properties.put(KEY_PING_ID, pingMessage.getPingId().toString());
        pingObj.setProperties(properties);
        // The marker carries no payload, only an empty stream.
        pingObj.setData(new ByteArrayInputStream(new byte[] {}));
        long persistenceId;
        try {
            persistenceId = AccessController
                    .doPrivileged(new H2WritePrivilegedAction(h2Persistence, pingObj));
        }
        catch (Throwable e) {
            String msg = _resources.getString("StoreForwardImpl.pong.failed_to_write_database", getName());
            pingMessage.pong(storeHopName, PongMessage.PongStatus.FAILED, msg);
            return;
        }

        if (persistenceId == -1) {
            String msg = _resources.getString("StoreForwardImpl.pong.failed_to_write_database", getName());
            pingMessage.pong(storeHopName, PongMessage.PongStatus.FAILED, msg);
            return;
        }

        // The marker row takes a data permit like any added row, so the forward thread picks it
        // up and removes it.
        dataSemaphore.release();
        String msg = _resources.getString("StoreForwardImpl.pong.success_to_write_database", getName());
        pingMessage.pong(storeHopName, PongMessage.PongStatus.COMPLETED, msg);

        if (forwardCallback == null) {
            msg = _resources.getString("StoreForwardImpl.pong.missing_forward_callback", getName());
            pingMessage.pong(forwardHopName, PongMessage.PongStatus.FAILED, msg);
            return;
        }

        forwardCallback.forward(pingMessage);
    }

    // A ping needs no parameters, so the list is empty.
    @Override
    public List<ParameterDescription> getParameterDescriptions() {
        return new ArrayList<>();
    }

    // params and pongNotification go to PingMessage as given; this class reads only the ping id
    // from the result.
    @Override
    public IPingMessage createPingMessage(Map<String, Object> params, IPongNotification pongNotification) {
        return new PingMessage(params, pongNotification);
    }

    /**
     * Initialize the H2 database
     */
    private void createDatabase() throws SQLException {
        // The settings are appended to the database name as semicolon-separated H2 URL parameters,
        // giving a value such as the store path followed by ;TRACE_LEVEL_FILE=0 and the rest.
        String dbOptions =
                ";TRACE_LEVEL_FILE=0;MV_STORE=TRUE;DEFRAG_ALWAYS=TRUE;AUTO_SERVER=FALSE;MULTI_THREADED=1;MAX_COMPACT_TIME=100;REUSE_SPACE=TRUE";

        // Each instance keeps its own database name, so concurrent activations open their own files.
        DEFAULT_DB_NAME = getDefaultDatabase();

        Properties props = new Properties();
        props.put("user", DEFAULT_DB_USER);
        // Without encryption, H2 gets the database password alone.
        String password = this.storeforwardConfig.getDatabasePassword();

        // Configure encryption
        if (this.storeforwardConfig.isDatabaseEncryption()) {
            // With CIPHER=AES, H2 expects the file password and the user password in one value
            // separated by a space, which is why activate refuses spaces in either. Example:
            // encryption password k1 and database password p2 give k1 p2.
            password = this.storeforwardConfig.getEncryptionPassword() + " " +
                    this.storeforwardConfig.getDatabasePassword();
            dbOptions += ";CIPHER=AES";
        }
        if (this.storeforwardConfig.isDatabaseCompression()) {
            dbOptions += ";COMPRESS=TRUE";
        }

        props.put("password", password);
        props.put("databaseName", DEFAULT_DB_NAME+dbOptions );

        // The size, compaction and pooling settings travel in the same Properties, under their
        // configuration keys, for H2Persistence.
        props.put("com.ge.dspmicro.storeforward.databaseCompression",
                this.storeforwardConfig.isDatabaseCompression());
        props.put("com.ge.dspmicro.storeforward.dbSizeLimitMB", this.storeforwardConfig.getDbSizeLimitMB());
        props.put("com.ge.dspmicro.storeforward.dbSizeLimitMBCompact",
                this.storeforwardConfig.getDbSizeLimitMBCompact());
        props.put("com.ge.dspmicro.storeforward.dbWriteResumeLimitMB",
                this.storeforwardConfig.getDbWriteResumeLimitMB());
        props.put("com.ge.dspmicro.storeforward.compactIntervalSec",
                this.storeforwardConfig.getCompactIntervalSec());
        props.put("com.ge.dspmicro.storeforward.connectionPooling", this.storeforwardConfig.isConnectionPooling());

        if (_logger.isDebugEnabled()) {
            _logger.debug("Database to be opened:" + DEFAULT_DB_NAME+dbOptions);
        }

        // Any SQLException from opening the store reaches activate, which aborts.
        h2Persistence = new H2Persistence(dataSourceFactory, props);
    }

    // Only ASCII letters and digits of the name are kept, so names that differ only in other
    // characters share one database file. Example: Store-1 and Store 1 both become
    // STOREFORWARD_DIRECTORY followed by Store1.
    private String getDefaultDatabase() {
        return STOREFORWARD_DIRECTORY + this.storeforwardConfig.getName().replaceAll("[^a-zA-Z0-9]", "");
    }

    /**
     * Periodic job that makes sure that forwarding mechanism is running.
     */
    private class ForkThread extends Thread {
        public ForkThread() {
        }

        /**
         * Runs on the scheduler's thread, because this class is only passed to scheduleAtFixedRate
         * and is never started itself. A forward thread that has ended is replaced by a fresh one,
         * whose retry count and last purge time start again from zero.
         */
        @Override
        public void run() {
            if ((forwardThread == null) || !forwardThread.isAlive()) {
                String msg = _resources.getString("ForkThread.restart.forward.thread", StoreForwardImpl.this.getName());
                _logger.info(msg);
                forwardThread = new ForwardThread();
                forwardThread.start();
            }
        }
    }

    // Sole caller of forwardCallback.forward for stored rows. Each pass waits for a callback and a
    // data permit, may purge a share of rows when the database is full, and then tries rows one at
    // a time from the front. A pass stops at the first failure and sleeps forwardInterval seconds
    // before the next one.
    private class ForwardThread extends Thread {
        /**
         * Cleared by stopExecution and checked at the top of each pass; the interrupt is what
         * wakes a thread blocked on a semaphore or asleep.
         */
        private boolean active = true;

        public ForwardThread() {
        }

        public void stopExecution() {
            active = false;
            interrupt();
        }

        @Override
        public void run() {
            // Consecutive failures; reset when a row is forwarded successfully or dropped at the
            // retry limit.
            int retryCount = 0;
            // Time of the last purge in milliseconds; zero lets the first purge happen at once.
            long lastPurgeTime = 0;
            while (active) {
                // With no callback, the thread blocks on the gate until setForwardCallback
                // releases it; an interrupt restarts the loop so that active is checked again.
                if (forwardCallback == null) {
                    String msg = _resources.getString("ForwardThread.missing.forward.callback", StoreForwardImpl.this.getName());
                    _logger.info(msg);
                    try {
                        forwardThreadSemaphore.acquire();
                    } catch (InterruptedException e) {
                        continue;
                    }
                }
                try {
                    // Blocks until a permit exists and then gives it straight back, so this only
                    // waits for data and never lowers the count.
                    dataSemaphore.acquire();
                    // There are data points waiting in the queue. Release the permit
                    dataSemaphore.release();
                } catch (InterruptedException e1) {
                    continue;
                }
                int count = 0;
                boolean failed = false;

                try {
                    count = h2Persistence.count();
                    // Purging runs only when a percentage is configured, H2Persistence reports the
                    // database full, and more than compactIntervalSec seconds have passed since
                    // the last purge.
                    int percentage = storeforwardConfig.getPurgeOnFullPercentage();
                    if ((percentage > 0) &&
                            (h2Persistence.isDBFull()) &&
                            (System.currentTimeMillis() - lastPurgeTime > storeforwardConfig.getCompactIntervalSec() * 1000L)) {
                        // Example: 1000 rows at 25 percent removes 250 rows from the front, each
                        // through remove so the permits drop with them; the pass then restarts
                        // without forwarding anything.
                        int removeCount = (count * percentage) / 100;
                        String msg = _resources.getString("ForwardThread.purging.messages", removeCount);
                        _logger.error(msg);
                        for (int ind = 0; ind < removeCount; ind++) {
                            IPersistable data = peek();
                            // peek returns null once the store empties. In that case this throws,
                            // and the catch below logs it and waits before the loop restarts.
                            remove(data.getPersitenceId());
                            if (_logger.isDebugEnabled()) {
                                _logger.debug("Purging row with id " + data.getPersitenceId());
                            }
                        }
                        lastPurgeTime = System.currentTimeMillis();
                        continue;
                    }
                } catch (Exception e1) {
                    _logger.error(_resources.getString("ForwardThread.failed.to.check.data", StoreForwardImpl.this.getName()), e1);
                    // No row is attempted in this pass, and the wait below keeps the loop from spinning.
                    count = 0;
                    failed = true;
                }

                // count is a snapshot taken at the start of the pass, while peek is read afresh
                // each time, so a null result just uses up one iteration.
                for (int i = 0; i < count; i++) {
                    IPersistable data = peek();
                    if (data == null) {
                        continue;
                    }
                    // Rows without a ping id property go to the callback; a Throwable from it
                    // counts as FAILED.
                    if (data.getProperties() == null || data.getProperties().get(KEY_PING_ID) == null) {
                        ForwardStatus status = ForwardStatus.FAILED;
                        try {
                            status = forwardCallback.forward(data);
                        }
                        catch (Throwable e) {
                            String msg = _resources.getString("ForwardThread.unexpected.exception", StoreForwardImpl.this.getName(), data.getPersitenceId());
                            _logger.error(msg, e);
                            failed = true;
                            status = ForwardStatus.FAILED;
                        }
                        // FAILED keeps the row for a retry, FAILED_BUT_DELETE deletes it, and
                        // SUCCESSFUL deletes it and clears the retry count. Errors from those
                        // deletes are ignored, so a row whose delete fails is sent again on a
                        // later pass.
                        if (status == ForwardStatus.FAILED) {
                            // Something failed sending the data. Hopefully a future retry succeeds.
                            String msg = _resources.getString("ForwardThread.failed.to.forward.data", data.getPersitenceId(), StoreForwardImpl.this.getName());
                            _logger.error(msg);
                            failed = true;
                        } else if (status == ForwardStatus.FAILED_BUT_DELETE) {
                            String msg = _resources.getString("ForwardThread.failed.and.delete.data", data.getPersitenceId(), StoreForwardImpl.this.getName());
                            _logger.info(msg);
                            // Message transmission failed, but we were instructed to delete the message from the buffer.
                            try {
                                remove(data.getPersitenceId());
                            } catch (Exception e) {
                                // Ignore the error
                            }
                        } else if (status == ForwardStatus.SUCCESSFUL) {
                            try {
                                remove(data.getPersitenceId());
                                retryCount = 0;
                            } catch (Exception e) {
                                // Ignore the error
                            }
                            if (_logger.isDebugEnabled()) {
                                _logger.debug("Data with id " + data.getPersitenceId() +
                                        " in datastore " + StoreForwardImpl.this.getName() + " is successfully forwarded.");
                            }
                        }

                        // Example with maxRetryLimit 3: three failures leave retryCount at 1, 2
                        // and 3, and the fourth finds 3 >= 3, removes the row and resets the
                        // count, so the row is tried four times in all. The loop stops at any
                        // failure, leaving later rows for the next pass.
                        if (failed) {
                            if (retryCount >= storeforwardConfig.getMaxRetryLimit()) {
                                if (_logger.isDebugEnabled()) {
                                    _logger.debug("Jettisoning data with id: " + data.getPersitenceId() +
                                            " retryCount: " + retryCount);
                                }
                                // Retry limit reached; drop the data
                                try {
                                    remove(data.getPersitenceId());
                                } catch (Exception e) {
                                    // Ignore the error
                                }
                                retryCount = 0;
                            } else {
                                retryCount++;
                            }
                            break;
                        }
                    } else {
                        // Ping markers are deleted without a callback call; ping already passed
                        // the ping message to the callback itself.
                        remove(data.getPersitenceId());
                    }
                }

                // An interrupt, as from stopExecution, only cuts the sleep short; active is
                // checked next.
                if (failed) {
                    // Wait a while before retrying
                    try {
                        Thread.sleep(storeforwardConfig.getForwardInterval() * 1000);
                    } catch (InterruptedException e) {
                        // Ignore
                    }
                }
            }
        }
    }

    // Makes Semaphore's protected reducePermits callable from the outer class, both for the row
    // permits and for the callback gate.
    private class DataSemaphore extends Semaphore {
        private static final long serialVersionUID = 1L;

        public DataSemaphore(int permits) {
            super(permits);
        }

        @Override
        public void reducePermits(int reduction) {
            super.reducePermits(reduction);
        }
    }

    // run returns H2Persistence.write's id unchanged, so callers see -1 exactly as write reports
    // it.
    private class H2WritePrivilegedAction implements PrivilegedAction<Long> {
        private H2Persistence h2Persistence;
        private IPersistable data;

        public H2WritePrivilegedAction(H2Persistence h2Persistence, IPersistable data) {
            this.h2Persistence = h2Persistence;
            this.data = data;
        }

        @Override
        public Long run() {
            return h2Persistence.write(data);
        }
    }

    /**
     * Configuration properties for the class
     */
    @Meta.OCD(name = "%component.name", factory = true, localization = "OSGI-INF/l10n/bundle")
    interface Configuration {
        /**
         * Required; getDefaultDatabase strips it to letters and digits to form the database file
         * name.
         */
        @Meta.AD(required = true, name = "%name.name", id = "com.ge.dspmicro.storeforward.name",
                description = "%name.description", deflt = "")
        String name();

        @Meta.AD(required = false, name = "%description.name", id = "com.ge.dspmicro.storeforward.description",
                description = "%description.description", deflt = "")
        String description();

        /**
         * Seconds the forward thread sleeps after a failed pass.
         */
        @Meta.AD(required = false, name = "%forwardInterval.name", id = "com.ge.dspmicro.storeforward.forwardInterval",
                description = "%forwardInterval.description", deflt = "10", min = "1")
        int forwardInterval();

        @Meta.AD(required = false, name = "%dbSizeLimitMB.name", id = "com.ge.dspmicro.storeforward.dbSizeLimitMB",
                description = "%dbSizeLimitMB.description", deflt = "-1", min = "-1")
        long dbSizeLimitMB();

        /**
         * Also spaces out purges: the forward thread purges no more than once per this many
         * seconds.
         */
        @Meta.AD(required = false, name = "%compactIntervalSec.name", id = "com.ge.dspmicro.storeforward.compactIntervalSec",
                description = "%compactIntervalSec.description", deflt = "60", min = "30")
        long compactIntervalSec();

        @Meta.AD(required = false, name = "%dbSizeLimitMBCompact.name", id = "com.ge.dspmicro.storeforward.dbSizeLimitMBCompact",
                description = "%dbSizeLimitMBCompact.description", deflt = "1", min = "1")
        long dbSizeLimitMBCompact();

        @Meta.AD(required = false, name = "%dbWriteResumeMB.name", id = "com.ge.dspmicro.storeforward.dbWriteResumeLimitMB",
                description = "%dbWriteResumeMB.description", deflt = "-1", min = "-1")
        long dbWriteResumeLimitMB();

        /**
         * Compared with the forward thread's retry counter; a failing row is removed once the
         * counter has reached this value.
         */
        @Meta.AD(required = false, name = "%maxRetryLimit.name", id = "com.ge.dspmicro.storeforward.maxRetryLimit",
                description = "%maxRetryLimit.description", deflt = "-1", min = "0")
        int maxRetryLimit();

        /**
         * Share of rows, in percent, removed when the database is full; 0 turns purging off.
         */
        @Meta.AD(required = false, name = "%purgeOnFullPercentage.name", id = "com.ge.dspmicro.storeforward.purgeOnFullPercentage",
                description = "%purgeOnFullPercentage.description", deflt = "0", min = "0")
        int purgeOnFullPercentage();

        /**
         * When true, the H2 file is opened with CIPHER=AES and the combined encryption and
         * database password.
         */
        @Meta.AD(required = false, name = "%databaseEncryption.name",
                id = "com.ge.dspmicro.storeforward.databaseEncryption",
                description = "%databaseEncryption.description", deflt = "false")
        boolean databaseEncryption();

        /**
         * When true, COMPRESS=TRUE is added to the H2 settings.
         */
        @Meta.AD(required = false, name = "%databaseCompression.name",
                id = "com.ge.dspmicro.storeforward.databaseCompression",
                description = "%databaseCompression.description", deflt = "false")
        boolean databaseCompression();

        @Meta.AD(required = false, name = "%connectionPooling.name",
                id = "com.ge.dspmicro.storeforward.connectionPooling",
                description = "%connectionPooling.description", deflt = "true")
        boolean connectionPooling();
    }
}
