/*
 * Stores timestamped binary records, each with a map of string properties, in an embedded H2
 * database of two tables: DATA_MAIN holds the blob and DATA_PROPERTY holds the properties, linked
 * to it by a cascading foreign key on ID. The constructor opens or creates the database, deletes
 * orphan rows, gives the foreign key a fixed name and schedules a periodic cleanup task. After
 * that, callers write records, read them oldest first, count them and remove them. Each data
 * operation opens its own connection under the shared read lock. The cleanup task takes the write
 * lock to compact the file, rebuild the connection source and set the dbFull flag that makes write
 * refuse new records.
 */
package com.ge.dspmicro.storeforward.impl;

import com.ge.dspmicro.storeforward.api.IPersistable;
import com.ge.dspmicro.storeforward.api.PersistenceObject;
import com.ge.dspmicro.storeforward.api.StoreForwardException;
import com.ge.dspmicro.storeforward.impl.util.StoreForwardResources;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.h2.jdbcx.JdbcConnectionPool;
import org.h2.jdbcx.JdbcDataSource;
import org.h2.tools.DeleteDbFiles;
import org.osgi.service.jdbc.DataSourceFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class H2Persistence {
	static Logger _logger = LoggerFactory.getLogger(H2Persistence.class);

	static StoreForwardResources _resources = StoreForwardResources.getInstance();

	/**
	 * Fixed constraint name, so removeAll can drop the key by name; nameForeignKeyConstraint
	 * renames whatever name the database currently holds to this one.
	 */
	private static String FOREIGN_KEY_NAME = "FK_DataProperty_DataMain";
	
	private static String SQL_REMOVE_ORPHANS_DATA_PROPERTY = "DELETE FROM DATA_PROPERTY WHERE ID NOT IN (SELECT ID FROM DATA_MAIN)";
	private static String SQL_REMOVE_ORPHANS_DATA_MAIN = "DELETE FROM DATA_MAIN WHERE ID NOT IN (SELECT ID FROM DATA_PROPERTY)";
	/**
	 * Looks up the constraint that covers DATA_PROPERTY.ID; only the first returned row is used by
	 * nameForeignKeyConstraint.
	 */
	private static String SQL_GET_FK_CONSTRAINT_NAME = "SELECT CONSTRAINT_NAME FROM INFORMATION_SCHEMA.CONSTRAINTS WHERE TABLE_NAME = 'DATA_PROPERTY' AND COLUMN_LIST = 'ID'";
	/**
	 * The constraint name is appended after a space at each call site.
	 */
	private static String SQL_DROP_FK_CONSTRAINT_DATA_PROPERTY = "ALTER TABLE DATA_PROPERTY DROP CONSTRAINT";
	private static String SQL_ADD_FK_CONSTRAINT_DATA_PROPERTY = "ALTER TABLE DATA_PROPERTY ADD CONSTRAINT " + FOREIGN_KEY_NAME + " FOREIGN KEY(ID) REFERENCES DATA_MAIN(ID) ON DELETE CASCADE";
	
	/**
	 * IF NOT EXISTS lets createDatabase run both at startup and again after every compaction
	 * without touching existing rows.
	 */
	private static String SQL_CREATE_MAIN_TABLE = "CREATE TABLE IF NOT EXISTS DATA_MAIN (ID bigint auto_increment, TIME_STAMP long not null, VALUE blob not null, primary key(ID))";
	private static String SQL_CREATE_PROPERTY_TABLE = "CREATE TABLE IF NOT EXISTS DATA_PROPERTY (ID bigint not null, PROPERTY_NAME varchar(32) not null, PROPERTY_VALUE varchar(128) not null, PROP_ID bigint auto_increment, primary key(PROP_ID), CONSTRAINT " + FOREIGN_KEY_NAME + " FOREIGN KEY(ID) REFERENCES DATA_MAIN(ID) ON DELETE CASCADE)";
	private static String SQL_INSERT_MAIN_TABLE = "INSERT INTO DATA_MAIN (TIME_STAMP, VALUE) values (? , ?)";
	private static String SQL_INSERT_PROPERTY_TABLE = "INSERT INTO DATA_PROPERTY (ID, PROPERTY_NAME, PROPERTY_VALUE) values (?, ?, ?)";
	/**
	 * IDs are auto-incremented, so ascending ID returns the oldest records first; the limit is
	 * bound to the count passed to read.
	 */
	private static String SQL_SELECT_MAIN_TABLE = "SELECT * FROM DATA_MAIN order by ID ASC limit ?";
	private static String SQL_SELECT_PROPERTY_TABLE = "SELECT * FROM DATA_PROPERTY where ID = ?";
	/**
	 * Only the main row is deleted here; its DATA_PROPERTY rows go with it through ON DELETE
	 * CASCADE.
	 */
	private static String SQL_DELETE_MAIN_TABLE = "DELETE FROM DATA_MAIN where ID = ?";
	private static String SQL_DELETE_ALL_MAIN_TABLE = "TRUNCATE TABLE DATA_MAIN";
	private static String SQL_DELETE_ALL_PROPERTY_TABLE = "TRUNCATE TABLE DATA_PROPERTY";

	private static String SQL_COUNT_ITEMS_MAIN_TABLE = "SELECT COUNT(*) AS ROWCOUNT FROM DATA_MAIN";

	static String SQL_SHUTDOWN_COMPACT = "SHUTDOWN COMPACT";

	// properties
	protected String databaseName;
	/**
	 * Only one of ds and pooledConnection is set by createDatabase, chosen by connPooled, and
	 * getConnection reads the same flag to pick between them.
	 */
	protected JdbcDataSource ds;
	JdbcConnectionPool pooledConnection;
	boolean connPooled = true;

	// size limit the database file at
	long dbSizeLimitMB = -1;
	// how frequently to check for file size
	long compactIntervalSec = 60;
	// size limit to start compacting the database file at
	long dbSizeLimitMBCompact = 1 * 1024 * 1024;
	// the size amount that will resume the writing to the database after it is suspended; the size
	// limit when none is set.
	long dbWriteResumeLimitMB = -1;

	/**
	 * Set only by the cleanup task; write checks it and returns -1 instead of inserting while it
	 * is true.
	 */
	volatile boolean dbFull = false;
	
	/**
	 * A single worker thread, so cleanup runs never overlap one another.
	 */
	private ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(1);
	
	private boolean databaseCompression = false;

	private DataSourceFactory dataSourceFactoryService = null;

	/**
	 * Data operations share the read lock so they can run together, while cleanup and close take
	 * the write lock and wait until none of them is in progress.
	 */
	ReadWriteLock rwLock;
	
	/**
	 * Set by close under the write lock, so a cleanup run that starts afterwards returns without
	 * touching the database.
	 */
	volatile boolean shuttingDown = false;

	/**
	 * Throws SQLException only for a null factory; any failure to open the database surfaces as a
	 * StoreForwardException from createDatabase.
	 */
	public H2Persistence(DataSourceFactory dataSourceFactoryService, Properties props) throws SQLException {
		if (dataSourceFactoryService == null) {
			throw new SQLException("DataSourceFactory is null");
		}
		this.dataSourceFactoryService = dataSourceFactoryService;
		
		// The value is cast, not parsed, so this entry must hold a Boolean object rather than a
		// string; the long entries below likewise need Long objects.
		if (props.get("com.ge.dspmicro.storeforward.databaseCompression") != null) {
			this.databaseCompression  = (boolean) props.get("com.ge.dspmicro.storeforward.databaseCompression");
		}

		databaseName = props.getProperty("databaseName");
		Properties properties = new Properties();
		// Properties is a Hashtable and rejects null values with NullPointerException, so user,
		// password and databaseName must all be present.
		properties.put("user", props.get("user"));
		properties.put("password", props.get("password"));
		properties.put("databaseName", props.get("databaseName"));
		
		// A fair lock, so a waiting cleanup run is not starved by a steady stream of readers and
		// writers.
		rwLock = new ReentrantReadWriteLock(true);

		// database size limit
		if (props.get("com.ge.dspmicro.storeforward.dbSizeLimitMB") != null) {
			long dbsize = (long) props.get("com.ge.dspmicro.storeforward.dbSizeLimitMB");
			if (dbsize > 0) {
				// The shift turns megabytes into bytes, e.g. 100 << 20 = 104857600, so these
				// fields hold bytes and are compared directly with the file length.
				this.dbSizeLimitMB = dbsize << 20;
			}
		}

		// db write resume limit size
		if (props.get("com.ge.dspmicro.storeforward.dbWriteResumeLimitMB") != null) {
			long dbsize = (long) props.get("com.ge.dspmicro.storeforward.dbWriteResumeLimitMB");
			if (dbsize > 0) {
				this.dbWriteResumeLimitMB = dbsize << 20;
			}
		}
		// With no resume limit given, writing resumes once the file is back at or below the size
		// limit itself.
		if (this.dbWriteResumeLimitMB < 0) {
			this.dbWriteResumeLimitMB = this.dbSizeLimitMB;
		}

		// database size limit to start compaction
		if (props.get("com.ge.dspmicro.storeforward.dbSizeLimitMBCompact") != null) {
			long dbsize = (long) props.get("com.ge.dspmicro.storeforward.dbSizeLimitMBCompact");
			if (dbsize > 0) {
				this.dbSizeLimitMBCompact = dbsize << 20;
			}
		}
		
		// compact interval
		if (props.get("com.ge.dspmicro.storeforward.compactIntervalSec") != null) {
			long compactInterval = (long) props.get("com.ge.dspmicro.storeforward.compactIntervalSec");
			if (compactInterval > 0) {
				this.compactIntervalSec = compactInterval;
			}
		}
		// connection pooling
		if (props.get("com.ge.dspmicro.storeforward.connectionPooling") != null) {
			this.connPooled = (boolean) props.get("com.ge.dspmicro.storeforward.connectionPooling");
		}

		// The connection source must exist before the orphan cleanup and the key renaming below,
		// since both call getConnection.
		createDatabase(properties);
		
		syncDatabaseRemoveOrphans();
		
		nameForeignKeyConstraint();
		
		// start database compaction
		scheduler.setMaximumPoolSize(1);
		// The first cleanup runs one interval after construction, e.g. at 60 seconds by default,
		// and then once per interval.
		scheduler.scheduleAtFixedRate(new CleanupThread(properties), this.compactIntervalSec, this.compactIntervalSec,
				TimeUnit.SECONDS);
	}
	
	/**
	 * Reads the current name of the DATA_PROPERTY foreign key and, if it differs from
	 * FOREIGN_KEY_NAME, drops it and adds it again under that name, all in one transaction. When
	 * no constraint is found, it only adds one. Failures are logged and not thrown, so
	 * construction continues.
	 */
	private void nameForeignKeyConstraint() {
		String constraintName = null;
		
		Connection con = null;
		Statement stmt = null;
		try {
			rwLock.readLock().lock();
			
			con = getConnection();
			con.setAutoCommit(false);
			stmt = con.createStatement();
			ResultSet rs = stmt.executeQuery(SQL_GET_FK_CONSTRAINT_NAME);
			if (rs.next()) {
				constraintName = rs.getString(1);
			}
			rs.close();
			stmt.close();
			
			// Comparing from the constant side handles a null name, which leads to the add without
			// a drop.
			if (!FOREIGN_KEY_NAME.equals(constraintName)) {
				if (constraintName != null) {	
					//drop the constraint
					stmt = con.createStatement();
					stmt.execute(SQL_DROP_FK_CONSTRAINT_DATA_PROPERTY + " " + constraintName);
					stmt.close();
				}
			
				// add the foreign key
				stmt = con.createStatement();
				stmt.execute(SQL_ADD_FK_CONSTRAINT_DATA_PROPERTY);
				stmt.close();
			}
			
			con.commit();
		} catch (SQLException e) {
			String msg = _resources.getString(
					"StoreForwardImpl.failed.to.rename.foreignkey",
					databaseName);
			_logger.error(msg, e);
		} finally {
			// The lock is released before the statement and connection are closed; the close calls
			// use no shared state.
			rwLock.readLock().unlock();

			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {
					String msg = _resources.getString(
							"StoreForwardImpl.failed.to.rename.foreignkey",
							databaseName);
					_logger.error(msg, e);
				}
			}

			if (con != null) {
				try {
					con.close();
				} catch (SQLException e) {
					String msg = _resources.getString(
							"StoreForwardImpl.failed.to.rename.foreignkey",
							databaseName);
					_logger.error(msg, e);
				}
			}
		}

}
	
	/*
	 * Removes rows in either table that have no matching row in the other table.
	 */
	private void syncDatabaseRemoveOrphans() {
		Connection con = null;
		Statement stmt = null;

		try {
			rwLock.readLock().lock();
			
			con = getConnection();
			con.setAutoCommit(false);
			stmt = con.createStatement();
			stmt.execute(SQL_REMOVE_ORPHANS_DATA_PROPERTY);

			stmt.close();
			stmt = con.createStatement();
			stmt.execute(SQL_REMOVE_ORPHANS_DATA_MAIN);
			
			stmt.close();
			con.commit();
		} catch (SQLException e) {
			String msg = _resources.getString(
					"StoreForwardImpl.failed.to.remove.orphans",
					databaseName);
			_logger.error(msg, e);
		} finally {
			rwLock.readLock().unlock();

			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {
					String msg = _resources.getString(
							"StoreForwardImpl.failed.to.remove.orphans",
							databaseName);
					_logger.error(msg, e);
				}
			}

			if (con != null) {
				try {
					con.close();
				} catch (SQLException e) {
					String msg = _resources.getString(
							"StoreForwardImpl.failed.to.remove.orphans",
							databaseName);
					_logger.error(msg, e);
				}
			}
		}
		
	}

	public void close() {

		if (scheduler != null) {
			scheduler.shutdownNow();
		}
		
		rwLock.writeLock().lock();
		
		if (connPooled) {
			if (this.pooledConnection != null)
			this.pooledConnection.dispose();
		}
		
		this.shuttingDown = true;
		
		rwLock.writeLock().unlock();
	}

	/**
	 * Runs the lookup as a privileged action, so the caller's permissions do not limit access to
	 * the database files. Every data method calls this once per operation and closes the
	 * connection it gets back.
	 */
	protected Connection getConnection() {
		return AccessController.doPrivileged(new PrivilegedAction<Connection>() {
			@Override
			public Connection run() {
				try {
					Connection conn;
					if (connPooled)
						conn = pooledConnection.getConnection();
					else
						conn = ds.getConnection();
					return conn;
				} catch (Exception e) {
					String msg = _resources.getString("StoreForwardImpl.failed.to.get.database.connection",
							databaseName);
					_logger.error(msg, e);
					// StoreForwardException is unchecked, since run() declares no exceptions, so a
					// connection failure reaches callers outside their SQLException handlers;
					// createDatabase catches it in its general Exception branch.
					throw new StoreForwardException(msg, e);
				}
			}
		});
	}

	/**
	 * Inserts the blob and then one property row per map entry in one transaction, and returns the
	 * generated ID. It returns -1 while the database is marked full, and it throws
	 * StoreForwardException on any SQL failure after rolling back.
	 */
	public long write(IPersistable data) {
		Connection con = null;
		PreparedStatement stmtMain = null;
		PreparedStatement stmtProperties = null;
		ResultSet generatedKeys = null;

		try {
			rwLock.readLock().lock();
			
			// don't allow writing to dbfile if it passed the limits
			if (dbFull) {
				// The finally block still runs and releases the read lock taken above.
				return -1;
			}

			con = getConnection();
			con.setAutoCommit(false);
			stmtMain = con.prepareStatement(SQL_INSERT_MAIN_TABLE, Statement.RETURN_GENERATED_KEYS);
			stmtMain.setLong(1, data.getTimestamp());
			// The driver consumes the caller's stream during executeUpdate; it is not closed here.
			stmtMain.setBinaryStream(2, data.getData());

			stmtMain.executeUpdate();
			stmtMain.clearParameters();
			generatedKeys = stmtMain.getGeneratedKeys();

			long persistenceId = 0;
			if (generatedKeys.next()) {
				persistenceId = generatedKeys.getLong(1);
			} else {
				// Without a generated key the property rows could not be linked, so the main
				// insert is rolled back before throwing.
				con.rollback();
				String msg = _resources.getString(
						"StoreForwardImpl.failed.to.retrieve.persistence.id",
						databaseName);
				_logger.error(msg);
				throw new StoreForwardException(msg);
			}

			stmtProperties = con.prepareStatement(SQL_INSERT_PROPERTY_TABLE);
			// A null or empty map writes no property rows, so the record consists of the main row
			// alone.
			if (data.getProperties() != null && !data.getProperties().keySet().isEmpty()) {
				for (String key : data.getProperties().keySet()) {
					stmtProperties.setLong(1, persistenceId);
					stmtProperties.setString(2, key);
					stmtProperties.setString(3, data.getProperties().get(key));
					stmtProperties.addBatch();
				}
				stmtProperties.executeBatch();
				stmtProperties.clearBatch();
				stmtProperties.clearParameters();
			}

			// The commit covers both tables, so a failed property batch leaves no main row behind.
			con.commit();
			return persistenceId;
		} catch (SQLException e) {
			try {
				if (con != null) {
					con.rollback();
				}
			} catch (SQLException e1) {
				failedWriteDataError(e1, false);
			}
			// Passing true makes the helper throw, so the caller receives a StoreForwardException
			// after the rollback.
			failedWriteDataError(e, true);
		} finally {
			rwLock.readLock().unlock();
			
			if (generatedKeys != null) {
				try {
					generatedKeys.close();
				} catch (SQLException e) {
					failedWriteDataError(e, false);
				}
			}
			if (stmtMain != null) {
				try {
					stmtMain.close();
				} catch (SQLException e) {
					failedWriteDataError(e, false);
				}
			}
			if (stmtProperties != null) {
				try {
					stmtProperties.close();
				} catch (SQLException e) {
					failedWriteDataError(e, false);
				}
			}
			if (con != null) {
				try {
					con.close();
				} catch (SQLException e) {
					failedWriteDataError(e, false);
				}
			}
		}
		return -1;
	}

	/**
	 * Executes the given SQL as a single statement without taking the lock; checkFileSize calls it
	 * while it already holds the write lock. Errors are logged and swallowed.
	 */
	public void shutdowndb(String shutdowntype) {
		Connection con = null;
		Statement stmtCompact = null;

		try {
			con = getConnection();
			con.setAutoCommit(false);
			stmtCompact = con.createStatement();
			stmtCompact.execute(shutdowntype);
		} catch (Exception e) {
			_logger.error(e.getMessage(), e);
		}
	}
	
	public boolean isDBFull() {
		return dbFull;
	}

	/**
	 * Returns the number of main rows, which is the number of stored records. COUNT(*) always
	 * yields exactly one row, so the single next() call is enough.
	 */
	public int count() {
		Connection con = null;
		Statement stmtCount = null;
		ResultSet mainResultSet = null;

		int count = 0;
		try {
			rwLock.readLock().lock();
			
			con = getConnection();
			con.setAutoCommit(false);
			stmtCount = con.createStatement();
			mainResultSet = stmtCount
					.executeQuery(SQL_COUNT_ITEMS_MAIN_TABLE);
			mainResultSet.next();
			count = mainResultSet.getInt("ROWCOUNT");

			con.commit();
		} catch (SQLException e) {
			try {
				if (con != null) {
					con.rollback();
				}
			} catch (SQLException e1) {
				failedReadDataError(e1, false);
			}
			failedReadDataError(e, true);
		} finally {
			rwLock.readLock().unlock();
			
			if (stmtCount != null) {
				try {
					stmtCount.close();
				} catch (SQLException e) {
					failedReadDataError(e, false);
				}
			}
			if (mainResultSet != null) {
				try {
					mainResultSet.close();
				} catch (SQLException e) {
					failedReadDataError(e, false);
				}
			}
			if (con != null) {
				try {
					con.close();
				} catch (SQLException e) {
					failedReadDataError(e, false);
				}
			}
		}
		return count;
	}

	/**
	 * Returns up to count records ordered from oldest to newest, each with its blob copied into
	 * memory and its properties loaded by a second query per record. An empty table gives an empty
	 * list, and a SQL failure throws after rolling back.
	 */
	public List<IPersistable> read(int count) {
		Connection con = null;
		PreparedStatement stmtMain = null;
		PreparedStatement stmtProperties = null;
		ResultSet mainResultSet = null;
		ResultSet propertyResultSet = null;
		List<IPersistable> data = new ArrayList<IPersistable>();
		try {
			rwLock.readLock().lock();
			
			con = getConnection();
			con.setAutoCommit(false);
			stmtMain = con.prepareStatement(SQL_SELECT_MAIN_TABLE);
			stmtProperties = con.prepareStatement(SQL_SELECT_PROPERTY_TABLE);

			stmtMain.setInt(1, count);
			mainResultSet = stmtMain.executeQuery();
			stmtMain.clearParameters();
			while (mainResultSet.next()) {
				PersistenceObject persistenceObj = new PersistenceObject();
				persistenceObj.setPersistenceId(mainResultSet.getLong(1));
				persistenceObj.setTimestamp(mainResultSet.getLong(2));
				// The blob is copied in 10240-byte chunks, so a 25000-byte value takes three reads
				// of 10240, 10240 and 4520 bytes before the end-of-stream -1.
				byte[] buf = new byte[10240];
				int bytesRead = 0;
				ByteArrayOutputStream bao = new ByteArrayOutputStream();
				InputStream inputStream = mainResultSet.getBinaryStream(3);
				try {
					while ((bytesRead = inputStream.read(buf)) != -1) {
						bao.write(buf, 0, bytesRead);
					}
					// Copying into memory keeps the returned data readable after the result set
					// and connection are closed in finally.
					persistenceObj.setData(new ByteArrayInputStream(bao.toByteArray()));
				} catch (IOException e) {
					String msg = _resources.getString(
							"StoreForwardImpl.failed.to.read.blob.data",
							databaseName);
					_logger.error(msg);
					if (con != null) {
						con.rollback();
					}
					// This exception passes through the SQLException handler, and the finally
					// block still releases the lock and closes the resources.
					throw new StoreForwardException(msg);
				} finally {
					try {
						inputStream.close();
						bao.close();
					} catch (IOException e) {
						// close failures are ignored
					}
				}

				stmtProperties.setLong(1, persistenceObj.getPersitenceId());
				propertyResultSet = stmtProperties.executeQuery();
				stmtProperties.clearParameters();

				Map<String, String> props = new HashMap<String, String>();
				while (propertyResultSet.next()) {
					// Columns 2 and 3 are PROPERTY_NAME and PROPERTY_VALUE, in the order of the
					// table definition.
					props.put(propertyResultSet.getString(2), propertyResultSet.getString(3));
				}
				persistenceObj.setProperties(props);
				data.add(persistenceObj);
			}

			con.commit();
		} catch (SQLException e) {
			try {
				if (con != null) {
					con.rollback();
				}
			} catch (SQLException e1) {
				failedReadDataError(e1, false);
			}
			failedReadDataError(e, true);
		} finally {
			rwLock.readLock().unlock();
			
			if (mainResultSet != null) {
				try {
					mainResultSet.close();
				} catch (SQLException e) {
					failedReadDataError(e, false);
				}
			}
			if (propertyResultSet != null) {
				try {
					propertyResultSet.close();
				} catch (SQLException e) {
					failedReadDataError(e, false);
				}
			}
			if (stmtMain != null) {
				try {
					stmtMain.close();
				} catch (SQLException e) {
					failedReadDataError(e, false);
				}
			}
			if (stmtProperties != null) {
				try {
					stmtProperties.close();
				} catch (SQLException e) {
					failedReadDataError(e, false);
				}
			}
			if (con != null) {
				try {
					con.close();
				} catch (SQLException e) {
					failedReadDataError(e, false);
				}
			}
		}
		return data;
	}

	/**
	 * Deletes one record by ID and returns the number of main rows deleted, 1 for a match and 0
	 * when none exists; its properties are removed by the cascade.
	 */
	public int remove(long persistenceId) {
		Connection con = null;
		PreparedStatement stmt = null;

		try {
			rwLock.readLock().lock();
			
			con = getConnection();
			con.setAutoCommit(false);
			stmt = con.prepareStatement(SQL_DELETE_MAIN_TABLE);
			stmt.setLong(1, persistenceId);
			int rows = stmt.executeUpdate();
			con.commit();
			return rows;
		} catch (SQLException e) {
			try {
				if (con != null) {
					con.rollback();
				}
			} catch (SQLException e1) {
				failedRemoveDataError(persistenceId, e1, false);
			}
			failedRemoveDataError(persistenceId, e, true);
		} finally {
			rwLock.readLock().unlock();
			
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {
					failedRemoveDataError(persistenceId, e, false);
				}
			}
			if (con != null) {
				try {
					con.close();
				} catch (SQLException e) {
					failedRemoveDataError(persistenceId, e, false);
				}
			}
		}

		return 0;
	}

	/**
	 * Empties both tables in one transaction and returns the update count reported by the
	 * DATA_MAIN truncate. The foreign key is dropped by its fixed name first and added again
	 * before the commit, which depends on nameForeignKeyConstraint having set that name.
	 */
	public int removeAll() {
		Connection con = null;
		Statement stmtConstraint = null;
		PreparedStatement stmtDeleteMain = null;
		PreparedStatement stmtDeleteProperties = null;

		try {
			rwLock.readLock().lock();
			
			con = getConnection();
			con.setAutoCommit(false);
			
			// drop the constraint
			stmtConstraint = con.createStatement();
			stmtConstraint.execute(SQL_DROP_FK_CONSTRAINT_DATA_PROPERTY + " " + FOREIGN_KEY_NAME);
			stmtConstraint.close();
					
			// Properties are truncated before main rows, while no constraint links the two tables.
			stmtDeleteProperties = con.prepareStatement(SQL_DELETE_ALL_PROPERTY_TABLE);
			stmtDeleteProperties.executeUpdate();
			stmtDeleteMain = con.prepareStatement(SQL_DELETE_ALL_MAIN_TABLE);
			int rows = stmtDeleteMain.executeUpdate();
			
			// add the foreign key
			stmtConstraint = con.createStatement();
			stmtConstraint.executeUpdate(SQL_ADD_FK_CONSTRAINT_DATA_PROPERTY);
			stmtConstraint.close();
			
			con.commit();
			return rows;
		} catch (SQLException e) {
			try {
				if (con != null) {
					con.rollback();
				}
			} catch (SQLException e1) {
				failedRemoveAllDataError(e1, false);
			}
			failedRemoveAllDataError(e, true);
		} finally {
			rwLock.readLock().unlock();
			
			if (stmtDeleteMain != null) {
				try {
					stmtDeleteMain.close();
				} catch (SQLException e) {
					failedRemoveAllDataError(e, false);
				}
			}
			if (stmtDeleteProperties != null) {
				try {
					stmtDeleteProperties.close();
				} catch (SQLException e) {
					failedRemoveAllDataError(e, false);
				}
			}
			if (stmtConstraint != null) {
				try {
					stmtConstraint.close();
				} catch (SQLException e) {
					String msg = _resources.getString(
							"StoreForwardImpl.failed.to.reapply.foreignkey",
							databaseName);
					_logger.error(msg, e);
				}
			}
			if (con != null) {
				try {
					con.close();
				} catch (SQLException e) {
					failedRemoveAllDataError(e, false);
				}
			}
		}
		return 0;
	}

	/**
	 * Builds the connection source and ensures both tables exist, with at most two attempts. A
	 * SQLException is thrown at once, while any other exception on the first attempt deletes the
	 * database files and retries. It also runs from the cleanup task after each compaction, to
	 * replace the disposed pool.
	 */
	protected void createDatabase(Properties properties) {
		Connection con = null;
		Statement statement = null;
		int retryCount = 0;
		// Trace: retryCount goes 0 to 1 on entry; a non-SQL failure then sees 1 > 1 false, deletes
		// the files and loops; the test 1 < 2 passes, retryCount becomes 2, and a second failure
		// throws.
		while (retryCount++ < 2) {
			try {
				if (connPooled) {
					pooledConnection = JdbcConnectionPool
							.create(dataSourceFactoryService.createConnectionPoolDataSource(properties));
				} else {
					ds = new JdbcDataSource();
					ds.setUrl("jdbc:h2:" + properties.getProperty("databaseName"));
					ds.setUser(properties.getProperty("user"));
					ds.setPassword(properties.getProperty("password"));
				}
				con = getConnection();
				con.setAutoCommit(false);
				statement = con.createStatement();
				statement.execute(SQL_CREATE_MAIN_TABLE);
				statement.execute(SQL_CREATE_PROPERTY_TABLE);
				
				// LOB compression is set on each open when enabled.
				if (this.databaseCompression) {
					statement.execute("SET COMPRESS_LOB LZF");
				}
				
				con.commit();
				break;
			} catch (SQLException ex) {
				try {
					if (con != null) {
						con.rollback();
					}
				} catch (SQLException e1) {
					failedCreateDbError(e1, false);
				}
				// The helper throws when given true, so a SQL error is not retried.
				failedCreateDbError(ex, true);
				break;
			} catch (Exception ex) {
				try {
					if (con != null) {
						con.rollback();
					}
				} catch (SQLException e1) {
					failedCreateDbError(e1, false);
				}
				if (retryCount > 1) {
					failedCreateDbError(ex, true);
					break;
				}
				String msg = _resources.getString("StoreForwardImpl.failed.to.open.database", databaseName);
				_logger.error(msg);

				// delete the db files
				deleteDatabase();
				// The finally block closes this attempt's statement and connection before the loop
				// tries again.
				continue;
			} finally {

				if (statement != null) {
					try {
						statement.close();
					} catch (SQLException e) {
						failedCreateDbError(e, false);
					}
				}

				if (con != null) {
					try {
						con.close();
					} catch (SQLException e) {
						failedCreateDbError(e, false);
					}
				}
			}
		}
	}

	private void deleteDatabase() {
		String dbFile = null;
		String dir = null;
		String db = null;
		// Files are deleted only when databaseName has options after ';' at a position above 0.
		// The path before ';' is split into its parent directory, null for a bare name, and the
		// database name.
		int pos = databaseName.indexOf(';');
		if (pos > 0) {
			dbFile = databaseName.substring(0, pos);
			File file = new File(dbFile);
			dir = file.getParent();
			db = file.getName();
			DeleteDbFiles.execute(dir, db, false);
			if (_logger.isDebugEnabled()) {
				_logger.debug("Deleting db file");
			}
		}
	}
	
	/**
	 * Each of these helpers logs a localized message with the cause and throws
	 * StoreForwardException only when asked to, letting callers log secondary errors during
	 * rollback and close without masking the first one.
	 */
	private void failedCreateDbError(Exception e, boolean needThrowException) {
		String msg = _resources.getString("StoreForwardImpl.failed.to.create.database", databaseName);
		_logger.error(msg, e);
		if (needThrowException) {
			throw new StoreForwardException(msg, e);
		}
	}
	
	private void failedWriteDataError(SQLException e, boolean needThrowException) {
		String msg = _resources.getString("StoreForwardImpl.failed.to.add.data", databaseName);
		_logger.error(msg, e);
		if (needThrowException) {
			throw new StoreForwardException(msg, e);
		}
	}

	private void failedReadDataError(SQLException e, boolean needThrowException) {
		String msg = _resources.getString("StoreForwardImpl.failed.to.read.data", databaseName);
		_logger.error(msg, e);
		if (needThrowException) {
			throw new StoreForwardException(msg, e);
		}
	}

	private void failedRemoveDataError(long persistenceId, SQLException e, boolean needThrowException) {
		String msg = _resources.getString("StoreForwardImpl.failed.to.remove.data", persistenceId, databaseName);
		_logger.error(msg, e);
		if (needThrowException) {
			throw new StoreForwardException(msg, e);
		}
	}
	
	private void failedRemoveAllDataError(SQLException e, boolean needThrowException) {
		String msg = _resources.getString("StoreForwardImpl.failed.to.remove.all.data", databaseName);
		_logger.error(msg, e);
		if (needThrowException) {
			throw new StoreForwardException(msg, e);
		}
	}

	/**
	 * Scheduled as a Runnable, not started as a thread. Each run measures the database file and
	 * compacts it when it exceeds the compaction threshold, then updates dbFull with hysteresis,
	 * all under the write lock.
	 */
	private class CleanupThread extends Thread {

		private Properties props;

		public CleanupThread(Properties props) {
			this.props = props;
		}

		/**
		 * H2 stores the database in a file named after the database path with the ".mv.db" suffix;
		 * a missing file is reported as size 0.
		 */
		private long getFileSize(String filename) {
			File file = new File(filename + ".mv.db");
			if (!file.exists())
				return 0;
			return file.length();
		}

		@Override
		public void run() {
			
			if (shuttingDown) {
				//no need to run
				return;
			}
			
			// The write lock makes every read, write and remove wait while the pool is disposed
			// and recreated.
			rwLock.writeLock().lock();
			
			String dbFile = null;
			try {
				
				boolean dbFullPrev = dbFull;

				int pos = databaseName.indexOf(';');
				dbFile = databaseName;
				if (pos > 0) {
					dbFile = databaseName.substring(0, pos);
				}
				// The path is the databaseName text before any ';', e.g.
				// "./data/sf;AUTO_SERVER=TRUE" is measured as "./data/sf.mv.db".
				long fileSize = getFileSize(dbFile);

				// With no file found, dbFull is left as it was.
				if (fileSize == 0) {
					_logger.error(_resources.getString("CleanupThread.database.file.not.found", dbFile));
					return;
				}
				
				fileSize = checkFileSize(dbFile);
				if (dbSizeLimitMB > 0) {
					// State changes are logged by comparing with the value before the check, so a
					// run that leaves dbFull unchanged logs nothing.
					if (!dbFull && dbFullPrev) {
						_logger.info(_resources.getString("CleanupThread.database.resumed", fileSize, dbFile));
					} else if (dbFull && !dbFullPrev) {
						_logger.info(_resources.getString("CleanupThread.database.suspended", fileSize, dbSizeLimitMB,
								dbFile));
					}
				}
			} catch (Exception ex) {
				_logger.error(_resources.getString("CleanupThread.failed.to.clean.up.database", dbFile), ex);
			} finally {
				rwLock.writeLock().unlock();
			}
		}

		/**
		 * Compacts when the file has reached dbSizeLimitMBCompact, then returns the resulting size
		 * after applying the full/resume rule. The read lock taken by count succeeds here because
		 * the holder of a ReentrantReadWriteLock write lock may also acquire its read lock.
		 */
		private long checkFileSize(String dbFile) {
			long fileSize = getFileSize(dbFile);
			if (fileSize >= dbSizeLimitMBCompact) {
				long beforeCompact = 0;
				long afterCompact = 0;
				if (_logger.isInfoEnabled()) {
					beforeCompact = System.currentTimeMillis();
				}
				int dataCount = count();
				long fileSizePrev = fileSize;
				
				// SHUTDOWN COMPACT closes the database while rewriting its file, so the old pool
				// is disposed and createDatabase opens a new source.
				shutdowndb(SQL_SHUTDOWN_COMPACT);
				if (connPooled) {
					pooledConnection.dispose();
				}
				
				createDatabase(props);
				
				if (_logger.isInfoEnabled()) {
					_logger.info(_resources.getString("CleanupThread.database.rowcount", dataCount));
				}
				
				
				fileSize = getFileSize(dbFile);
				
				if (_logger.isInfoEnabled()) {
					afterCompact = System.currentTimeMillis();
					_logger.info(_resources.getString("CleanupThread.database.compacted", fileSize, fileSizePrev, dbFile,
							afterCompact - beforeCompact));
				}
			}
			if (dbSizeLimitMB > 0) {
				// Hysteresis: with a 100 MB limit (104857600) and an 80 MB resume limit
				// (83886080), a 105 MB file sets full, and writes stay refused until a later check
				// finds 80 MB or less.
				if (!dbFull && fileSize >= dbSizeLimitMB) {
					dbFull = true;
				} else if (dbFull && fileSize <= dbWriteResumeLimitMB) {
					dbFull = false;
				}
			}
			
			return fileSize;
		}
	}
}
