/*
 * Opens a JDBC connection in the constructor, keeps the server's major and minor version for
 * subclasses to branch on, and only logs a driver or JDBC version older than the one
 * getJdbcDriverInfo names. loadDatabase first runs an empty query on every catalog table the
 * subclass listed, so a missing table stops the import before anything is read, then calls the
 * abstract loaders in one fixed order with the same connection. Loaded objects are hung on owners
 * looked up by name in the schema map, so schemas must exist before classifiers, classifiers
 * before columns, keys, indexes, view text and triggers, and procedures before arguments and
 * routine text. The connection stays open for checksum and data queries until close is called.
 */
package MITI.bridges.jdbc4.Import.database;

import MITI.MIRException;
import MITI.bridges.jdbc4.Import.database.objects.Argument;
import MITI.bridges.jdbc4.Import.database.objects.Association;
import MITI.bridges.jdbc4.Import.database.objects.Classifier;
import MITI.bridges.jdbc4.Import.database.objects.Feature;
import MITI.bridges.jdbc4.Import.database.objects.IndexMember;
import MITI.bridges.jdbc4.Import.database.objects.KeyColumn;
import MITI.bridges.jdbc4.Import.database.objects.Procedure;
import MITI.bridges.jdbc4.Import.database.objects.Schema;
import MITI.bridges.jdbc4.Import.database.objects.Sequence;
import MITI.bridges.jdbc4.Import.database.objects.SqlText;
import MITI.bridges.jdbc4.Import.database.objects.Synonym;
import MITI.bridges.jdbc4.Import.database.objects.Trigger;
import MITI.bridges.jdbc4.Import.options.ImportOptions;
import MITI.messages.MIRModelBridge.BLIB;
import MITI.sdk.MIRDate;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

/**
 * Base of the database importers: connects, reads the catalog through the load methods of the
 * subclass, in loadDatabase's order, and builds the model that their add calls register.
 */
public abstract class DatabaseImporter {

	/**
	 * Gives the connection settings, the index and procedure switches read by loadDatabase, and
	 * the text of the table filter.
	 */
	protected ImportOptions options;
	/**
	 * Not assigned in this class; the getters below return null until a subclass sets these
	 * fields.
	 */
	protected String dbName;
	protected String domainName;
	protected String hostName;
	protected String dbDescription;
	/**
	 * Not assigned here; the constructor's version check calls getJdbcDriverInfo directly instead.
	 */
	protected JdbcDriverInfo driverInfo;

	/**
	 * Opened once by the constructor and passed to every loader and checksum query; only close
	 * releases it.
	 */
	private final Connection connection;
	/**
	 * Server version from DatabaseMetaData, not the driver's; subclasses read it through
	 * getMajorVersion and getMinorVersion.
	 */
	private final int majorVersion;
	private final int minorVersion;
	/**
	 * Empty by default, so the catalog probe in loadDatabase checks nothing unless
	 * setMetadataTables(String[]) is called.
	 */
	private String[] metadataTables = new String[0];
	private String dbType;
	/**
	 * 0 means case-insensitive; it stays 0 until setCaseSensitive runs, so names are upper-cased
	 * before then.
	 */
	private int caseSensitive;
	/**
	 * Both dates stay null until setDate is called.
	 */
	private MIRDate minDate;
	private MIRDate maxDate;
	/**
	 * Sorted by schema name, so the collection handed to the loaders comes out in name order; a
	 * second schema with the same name replaces the first.
	 */
	private final Map<String, Schema> schemas = new TreeMap<String, Schema>();

	/**
	 * getJdbcDriverInfo runs inside this constructor, before the subclass's own field
	 * initializers, so it must not depend on subclass fields.
	 */
	public DatabaseImporter(ImportOptions options) throws MIRException {
		this.options = options;
		try {
			// A failure to connect or to read the metadata becomes a MIRException naming the URL.
			connection = DriverManager.getConnection(options.getUrl(), options.getUser(), options.getPassword());
			DatabaseMetaData metaData = connection.getMetaData();
			majorVersion = metaData.getDatabaseMajorVersion();
			minorVersion = metaData.getDatabaseMinorVersion();
			JdbcDriverInfo expected = getJdbcDriverInfo();
			// Either an older driver or an older JDBC version triggers the log line; the import
			// goes on in both cases.
			if (lower(metaData.getDriverMajorVersion(), metaData.getDriverMinorVersion(), expected.driverMajorVersion, expected.driverMinorVersion)
					|| lower(metaData.getJDBCMajorVersion(), metaData.getJDBCMinorVersion(), expected.jdbcMajorVersion, expected.jdbcMinorVersion)) {
				BLIB.DBG_DEBUG.log("JDBC driver " + metaData.getDriverName() + " " + metaData.getDriverVersion() + " (JDBC "
						+ metaData.getJDBCMajorVersion() + "." + metaData.getJDBCMinorVersion() + ") is older than the expected "
						+ expected.driverName + " " + expected.driverMajorVersion + "." + expected.driverMinorVersion);
			}
		} catch (SQLException ex) {
			throw new MIRException("Cannot connect to " + options.getUrl() + ": " + ex.getMessage(), ex);
		}
	}

	/**
	 * Compares two major.minor pairs: 4.2 against an expected 4.10 gives true since 2 < 10, while
	 * 5.0 against 4.10 gives false on the major alone.
	 */
	private static boolean lower(int major, int minor, int expectedMajor, int expectedMinor) {
		return major < expectedMajor || major == expectedMajor && minor < expectedMinor;
	}

	/**
	 * Imports the database: checks the catalog tables, then loads each kind of object in turn.
	 */
	public void loadDatabase() throws MIRException {
		// The subclass must hand its table list to setMetadataTables(String[]) here, or the probe
		// loop sees an empty array.
		setMetadataTables();
		for (String table : metadataTables) {
			Statement stmt = null;
			try {
				stmt = connection.createStatement();
				// WHERE 1=0 returns no rows but still fails if the table is missing or not
				// readable; the result set is closed at once and the statement in finally.
				stmt.executeQuery("SELECT * FROM " + table + " WHERE 1=0").close();
			} catch (SQLException ex) {
				throw new MIRException("Catalog table " + table + " is not readable: " + ex.getMessage(), ex);
			} finally {
				close(stmt);
			}
		}
		// Properties, catalogs and schemas come first because every later add call looks up its
		// schema in the map.
		loadProperties(connection);
		loadCatalogs(connection);
		loadSchemas(connection);
		// The values view is taken after loadSchemas, so it holds the loaded schemas in name
		// order.
		Collection<Schema> importObjects = schemas.values();
		loadClassifiers(connection, importObjects);
		loadFeatures(connection, importObjects);
		loadCandidateKeyColumns(connection, importObjects);
		loadForeignKeyColumns(connection, importObjects);
		// When indexes are off, every classifier's index list stays empty.
		if (options.isImportIndexes()) {
			loadIndexMembers(connection, importObjects);
		}
		if (options.isImportStoredProcedures()) {
			// Arguments find their owner through findProcedure, so they must follow
			// loadProcedures; with procedures off neither runs.
			loadProcedures(connection, importObjects);
			loadArguments(connection, importObjects);
		}
		loadSynonyms(connection, importObjects);
		// Runs after classifiers and procedures so view and routine texts find their owners;
		// routine texts find none when procedures were skipped.
		loadSqlTexts(connection, importObjects);
		loadTimeProperties(connection, importObjects);
		// Triggers need their owner table, so they also follow loadClassifiers.
		loadTriggers(connection, importObjects);
		loadSequences(connection, importObjects);
	}

	public void close() {
		try {
			// A failure on close is only logged, never thrown.
			connection.close();
		} catch (SQLException ex) {
			BLIB.DBG_DEBUG.log("Cannot close the connection: " + ex.getMessage());
		}
	}

	protected abstract void setMetadataTables();
	protected abstract void loadProperties(Connection conn) throws MIRException;
	protected abstract void loadCatalogs(Connection conn) throws MIRException;
	protected abstract void loadSchemas(Connection conn) throws MIRException;
	protected abstract void loadClassifiers(Connection conn, Collection<Schema> importObjects) throws MIRException;
	protected abstract void loadFeatures(Connection conn, Collection<Schema> importObjects) throws MIRException;
	protected abstract void loadCandidateKeyColumns(Connection conn, Collection<Schema> importObjects) throws MIRException;
	protected abstract void loadForeignKeyColumns(Connection conn, Collection<Schema> importObjects) throws MIRException;
	protected abstract void loadIndexMembers(Connection conn, Collection<Schema> importObjects) throws MIRException;
	protected abstract void loadProcedures(Connection conn, Collection<Schema> importObjects) throws MIRException;
	protected abstract void loadArguments(Connection conn, Collection<Schema> importObjects) throws MIRException;
	protected abstract void loadSynonyms(Connection conn, Collection<Schema> importObjects) throws MIRException;
	protected abstract void loadSqlTexts(Connection conn, Collection<Schema> importObjects) throws MIRException;
	protected abstract void loadTimeProperties(Connection conn, Collection<Schema> importObjects) throws MIRException;
	protected abstract void loadTriggers(Connection conn, Collection<Schema> importObjects) throws MIRException;
	protected abstract void loadSequences(Connection conn, Collection<Schema> importObjects) throws MIRException;
	protected abstract String getDatatypeMappingCode();
	protected abstract JdbcDriverInfo getJdbcDriverInfo();
	protected abstract int getCaseSensitive();
	public abstract String buildQueryTableName(String schemaName, String tableName);
	public abstract String getDataQueryTemplate();
	public abstract SchemaChecksumData loadChecksumData() throws MIRException;
	public abstract List<String> buildQueryRandom(Connection conn, final String tablePath, String columnNamesSql, String conditionSql, long rowNumber) throws MIRException;

	protected void setMetadataTables(String[] metadataTables) {
		this.metadataTables = metadataTables;
	}

	protected void setDbType(String dbType) {
		this.dbType = dbType;
	}

	protected int getMajorVersion() {
		return majorVersion;
	}

	protected int getMinorVersion() {
		return minorVersion;
	}

	/**
	 * Returns the exception rather than throwing it, so callers write throw
	 * prepareLoadDbObjectsException(sql, ex); the failing SQL follows on a new line.
	 */
	protected MIRException prepareLoadDbObjectsException(String sql, SQLException ex) {
		return new MIRException("Cannot load database objects: " + ex.getMessage() + "\nSQL: " + sql, ex);
	}

	/**
	 * Closes a result set or statement quietly; null is allowed.
	 */
	protected void close(AutoCloseable resource) {
		try {
			// A failure while closing is swallowed so it cannot hide an exception already leaving
			// the caller's try block.
			if (resource != null) resource.close();
		} catch (Exception ignored) {
		}
	}

	protected void setCaseSensitive() {
		// Must run before getNameCanonicalForm is used, or the default 0 upper-cases every name.
		caseSensitive = getCaseSensitive();
	}

	/**
	 * Upper case for a case-insensitive database (0), the name as it is otherwise; a function's
	 * result has no name.
	 */
	protected String getNameCanonicalForm(String name) {
		// With caseSensitive 0, "orders" becomes "ORDERS"; any other value returns "orders"
		// unchanged, and null stays null.
		return caseSensitive == 0 && name != null ? name.toUpperCase() : name;
	}

	protected String buildSystemObjectsCondition(String column, String operator, String value) {
		// Empty when system objects are wanted; otherwise ("S", "<>", "'SYS'") gives "AND S <>
		// 'SYS' ", the value going in as given so the caller supplies quotes, with a trailing
		// space for the next condition.
		return options.isSystemObjectsImport() ? "" : "AND " + column + " " + operator + " " + value + " ";
	}

	protected String buildTableCondition(String column) {
		return options.getTablesFilter(column);
	}

	protected Statement createStatement(Connection conn) throws SQLException {
		return conn.createStatement();
	}

	protected MIRDate getDefaultDate() {
		// A new date of the current time on each call.
		return new MIRDate(new Date());
	}

	protected void setDate(MIRDate minDate, MIRDate maxDate) {
		this.minDate = minDate;
		this.maxDate = maxDate;
	}

	/**
	 * Runs a checksum query: column 1 is the object count, column 2 the latest change.
	 */
	protected SchemaChecksumData getChecksumData(String sql) throws MIRException {
		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = connection.createStatement();
			// If the query returns no row, reading column 1 fails and the SQLException becomes a
			// MIRException carrying the SQL.
			rs = stmt.executeQuery(sql);
			rs.next();
			return new SchemaChecksumData(rs.getLong(1), rs.getTimestamp(2));
		} catch (SQLException ex) {
			throw prepareLoadDbObjectsException(sql, ex);
		} finally {
			close(rs);
			close(stmt);
		}
	}

	protected void addSchema(Schema schema) {
		// Keyed by getName; a later schema with the same name replaces the earlier one.
		schemas.put(schema.getName(), schema);
	}

	protected void addClassifier(Classifier classifier) {
		Schema schema = schemas.get(classifier.getSchemaName());
		// A classifier whose schema is not in the map is dropped; a repeated name replaces the
		// earlier classifier.
		if (schema != null) schema.getClassifiers().put(classifier.getName(), classifier);
	}

	protected void addSynonym(Synonym synonym) {
		addToSchema(synonym.getSchemaName(), Schema::getSynonyms, synonym);
	}

	protected void addProcedure(Procedure procedure) {
		addToSchema(procedure.getSchemaName(), Schema::getProcedures, procedure);
	}

	protected void addSequence(Sequence sequence) {
		addToSchema(sequence.getSchemaName(), Schema::getSequences, sequence);
	}

	protected void addFeature(Feature feature) {
		addToClassifier(feature.getSchemaName(), feature.getTableName(), Classifier::getFeatures, feature);
	}

	protected void addCandidateKeyColumn(KeyColumn keyColumn) {
		addToClassifier(keyColumn.getSchemaName(), keyColumn.getTableName(), Classifier::getKeyColumns, keyColumn);
	}

	protected void addForeignKeyColumn(Association association) {
		// Filed under the child's table; the parent column is only stored, not looked up, so it
		// may name a table outside the import.
		addToClassifier(association.getChild().getSchemaName(), association.getChild().getTableName(), Classifier::getForeignKeys, association);
	}

	protected void addIndexMember(IndexMember indexMember) {
		addToClassifier(indexMember.getSchemaName(), indexMember.getTableName(), Classifier::getIndexMembers, indexMember);
	}

	/**
	 * Objects whose schema or table is not imported are dropped.
	 */
	private <T> void addToSchema(String schemaName, Function<Schema, List<T>> list, T item) {
		Schema schema = schemas.get(schemaName);
		if (schema != null) list.apply(schema).add(item);
	}

	private <T> void addToClassifier(String schemaName, String tableName, Function<Classifier, List<T>> list, T item) {
		Classifier owner = findClassifier(schemaName, tableName);
		if (owner != null) list.apply(owner).add(item);
	}

	protected void addArgument(Argument argument) {
		// If several procedures match schema, package and name, the first one added gets the
		// argument.
		Procedure owner = findProcedure(argument.getSchemaName(), argument.getPackageName(), argument.getProcedureName());
		if (owner != null) owner.getArguments().add(argument);
	}

	/**
	 * A view's text joins its classifier, a procedure's text its procedure.
	 */
	protected void addSqlText(SqlText sqlText) {
		// Every other object type, null included, takes the procedure branch.
		if (sqlText.getObjectType() == SqlText.ObjectType.VIEW) {
			Classifier owner = findClassifier(sqlText.getSchemaName(), sqlText.getName());
			if (owner != null) owner.setSqlText(sqlText);
		} else {
			Procedure owner = findProcedure(sqlText.getSchemaName(), sqlText.getPackageName(), sqlText.getName());
			if (owner != null) owner.setSqlText(sqlText);
		}
	}

	/**
	 * Adds the event to the named trigger of the owner table, creating the trigger on its first
	 * event. Returns false when the owner is not imported.
	 */
	protected boolean registerTrigger(Trigger.TriggerOwnerType ownerType, String schemaName, String name, String comment, String tableSchema,
			String tableName, byte position, Trigger.TriggerEventType event, String source, boolean disabled) {
		// The owner is the table named by tableSchema and tableName, which may differ from the
		// trigger's own schema.
		Classifier owner = findClassifier(tableSchema, tableName);
		if (owner == null) {
			return false;
		}
		// The first call for a name builds the trigger from that call's comment, owner type,
		// position, source and disabled flag, with no catalog; later calls only add their event,
		// and repeats are ignored. Rows (TRG_ORD_AUDIT, INSERT) and (TRG_ORD_AUDIT, UPDATE) give
		// one trigger with [INSERT, UPDATE].
		owner.getTriggers().computeIfAbsent(name, n -> new Trigger(null, schemaName, n, comment, ownerType, position, source, disabled))
				.getEvents().add(event);
		return true;
	}

	private Classifier findClassifier(String schemaName, String name) {
		Schema schema = schemas.get(schemaName);
		// Null when either the schema or the table is not loaded.
		return schema == null ? null : schema.getClassifiers().get(name);
	}

	/**
	 * A null or empty package name means the procedure belongs to no package.
	 */
	private Procedure findProcedure(String schemaName, String packageName, String name) {
		Schema schema = schemas.get(schemaName);
		if (schema != null) {
			// A linear scan in the order procedures were added; the first match wins.
			for (Procedure procedure : schema.getProcedures()) {
				if (procedure.getName().equals(name) && packageKey(procedure.getPackageName()).equals(packageKey(packageName))) {
					return procedure;
				}
			}
		}
		return null;
	}

	private static String packageKey(String packageName) {
		return packageName == null ? "" : packageName;
	}

	public Connection getConnection() { return connection; }
	/**
	 * Returns the map itself, so changes made by a caller show in the importer's model.
	 */
	public Map<String, Schema> getSchemas() { return schemas; }
	public String getDbName() { return dbName; }
	public String getDomainName() { return domainName; }
	public String getHostName() { return hostName; }
	public String getDbType() { return dbType; }
	public MIRDate getMinDate() { return minDate; }
	public MIRDate getMaxDate() { return maxDate; }

	/**
	 * The JDBC driver and JDBC version that an importer expects; an older one is logged.
	 */
	protected static class JdbcDriverInfo {
		final DatabaseImporter importer;
		final String driverName;
		/**
		 * Compared by lower with the driver version DatabaseMetaData reports.
		 */
		final int driverMajorVersion;
		final int driverMinorVersion;
		/**
		 * Compared with the JDBC specification version the driver reports.
		 */
		final int jdbcMajorVersion;
		final int jdbcMinorVersion;

		public JdbcDriverInfo(DatabaseImporter importer, String driverName, int driverMajorVersion, int driverMinorVersion, int jdbcMajorVersion, int jdbcMinorVersion) {
			this.importer = importer;
			this.driverName = driverName;
			this.driverMajorVersion = driverMajorVersion;
			this.driverMinorVersion = driverMinorVersion;
			this.jdbcMajorVersion = jdbcMajorVersion;
			this.jdbcMinorVersion = jdbcMinorVersion;
		}
	}
}
