/*
 * Exercises Db2DatabaseImporter end to end against a sample SQL script. open builds the URL from a
 * version and a script path, can append extra SQL to a temporary copy of the sample so those
 * statements run after it, and turns key=value strings into import options; load then runs
 * loadDatabase and returns the schema map. join flattens any collection into one space-separated
 * string, so each assertEquals checks a whole list, its order and its nulls at once. Each importer
 * opened is recorded and closed after every test.
 */
package MITI.bridges.jdbc4.Import.database.db2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import MITI.MIRException;
import MITI.bridges.jdbc4.Import.database.SchemaChecksumData;
import MITI.bridges.jdbc4.Import.database.objects.Classifier;
import MITI.bridges.jdbc4.Import.database.objects.Procedure;
import MITI.bridges.jdbc4.Import.database.objects.Schema;
import MITI.bridges.jdbc4.Import.options.ImportOptions;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;

public class Db2DatabaseImporterTest {

	/**
	 * Resolved against the working directory.
	 */
	private static final String SAMPLE = "stubs/db2/sample.sql";
	/**
	 * Keeps each importer from open so closeImporters can release its connection even when an
	 * assertion fails.
	 */
	private final List<Db2DatabaseImporter> opened = new ArrayList<Db2DatabaseImporter>();

	@After
	public void closeImporters() {
		// JUnit runs this after each test, whether it passed or not.
		opened.forEach(Db2DatabaseImporter::close);
	}

	/** An importer on the sample database at that version, with the extra SQL, if any, run after it. */
	private Db2DatabaseImporter open(String version, String extraSql, String... options) throws Exception {
		String script = SAMPLE;
		if (extraSql != null) {
			Path file = Files.createTempFile("sample", ".sql");
			// The temporary copy holds the sample followed by the extra SQL, so the extra
			// statements can drop or add what the sample created; it is removed when the JVM
			// exits.
			file.toFile().deleteOnExit();
			Files.writeString(file, Files.readString(Paths.get(SAMPLE)) + extraSql);
			script = file.toString();
		}
		Properties properties = new Properties();
		// The version and the script path both go into the URL, and the tests expect results to
		// differ by this version.
		properties.setProperty("url", "jdbc:db2standin:" + version + ":" + script);
		// Options are set after the URL, so a url option replaces it, as the connection failure
		// test relies on.
		for (String option : options) properties.setProperty(option.split("=")[0], option.split("=")[1]);
		// The constructor connects at once; if it throws, the importer never reaches the list.
		Db2DatabaseImporter importer = new Db2DatabaseImporter(new ImportOptions(properties));
		opened.add(importer);
		return importer;
	}

	private Map<String, Schema> load(String version, String extraSql, String... options) throws Exception {
		Db2DatabaseImporter importer = open(version, extraSql, options);
		importer.loadDatabase();
		return importer.getSchemas();
	}

	private Map<String, Classifier> sales(String... options) throws Exception {
		// Default options at version 11.5.
		return load("11.5", null, options).get("SALES").getClassifiers();
	}

	private static <T> String join(Collection<T> items, Function<T, Object> value) {
		// String.valueOf prints null as "null", which several expected strings rely on.
		return items.stream().map(value).map(String::valueOf).collect(Collectors.joining(" "));
	}

	private static String procedures(Map<String, Schema> schemas) {
		// Each procedure prints as name:kind:package(arguments), each argument as position, name,
		// kind, type, size and scale.
		return join(schemas.get("SALES").getProcedures(), p -> p.getName() + ":" + p.getKind() + ":" + p.getPackageName() + "("
				+ join(p.getArguments(), a -> a.getPosition() + a.getName() + ":" + a.getKind() + ":" + a.getTypeName() + a.getSize() + "," + a.getScale()) + ")");
	}

	@Test
	public void loadsDatabaseProperties() throws Exception {
		Db2DatabaseImporter importer = open("11.5", null);
		importer.loadDatabase();
		assertEquals("SAMPLE db2inst1 dbhost01 DB2/UDB", importer.getDbName() + " " + importer.getDomainName() + " " + importer.getHostName() + " " + importer.getDbType());
		// Replacing the function changes only the host name read from the database.
		importer = open("11.5", "DROP FUNCTION SYSPROC.ENV_GET_SYS_INFO;\nCREATE FUNCTION SYSPROC.ENV_GET_SYS_INFO() RETURNS TABLE(HOST_NAME VARCHAR(255)) READS SQL DATA RETURN TABLE(VALUES('ADBHOST'));\n");
		importer.loadDatabase();
		assertEquals("SAMPLE db2inst1 ADBHOST", importer.getDbName() + " " + importer.getDomainName() + " " + importer.getHostName());
	}

	@Test
	public void loadsUserSchemasAndFlagsSystemSchemasOnlyWhenAsked() throws Exception {
		Map<String, Schema> schemas = load("11.5", null);
		// Without systemObjects only user schemas load, sorted by name, each with its comment.
		assertEquals("HR:Human resources SALES:Sales data", join(schemas.values(), s -> s.getName() + ":" + s.getComment()));
		schemas = load("11.5", null, "systemObjects=true");
		// With systemObjects, NULLID and SYSTOOLS load too and are flagged as system.
		assertEquals("HR:false NULLID:true SALES:false SYSTOOLS:true", join(schemas.values(), s -> s.getName() + ":" + s.isSystem()));
		assertEquals("[HMON_ATM_INFO]", schemas.get("SYSTOOLS").getClassifiers().keySet().toString());
	}

	@Test
	public void loadsTablesViewsAliasesAndPackages() throws Exception {
		Map<String, Schema> schemas = load("11.5", null);
		Map<String, Classifier> sales = schemas.get("SALES").getClassifiers();
		// Views and packages are classifiers like tables, told apart by type, and all come out
		// sorted by name.
		assertEquals("BIG_ORDERS:VIEW:Orders over 100 CUSTOMER:TABLE:Customers ORDERS:TABLE:Orders PKGORD:PACKAGE:Order package",
				join(sales.values(), c -> c.getName() + ":" + c.getMIRType() + ":" + c.getComment()));
		assertEquals("CUST>SALES.CUSTOMER", join(schemas.get("SALES").getSynonyms(), s -> s.getName() + ">" + s.getTargetSchemaName() + "." + s.getTargetName()));
	}

	@Test
	public void loadsColumns() throws Exception {
		// Printed as position, name, type, size, scale, nullable and comment; only AMOUNT is
		// nullable and commented.
		assertEquals("1ORDER_ID:INTEGER4,0:false:null 2CUST_ID:INTEGER4,0:false:null 3AMOUNT:DECIMAL10,2:true:Order total",
				join(sales().get("ORDERS").getFeatures(), f -> f.getPosition() + f.getName() + ":" + f.getTypeName() + f.getSize() + "," + f.getScale() + ":" + f.isNullable() + ":" + f.getComment()));
	}

	@Test
	public void loadsPrimaryAndUniqueKeys() throws Exception {
		Map<String, Classifier> sales = sales();
		// The primary key column is expected to be unique as well, and UQ_EMAIL to be disabled.
		assertEquals("PK_CUSTOMER.ID:1:true:true:false UQ_EMAIL.EMAIL:1:false:true:true", join(sales.get("CUSTOMER").getKeyColumns(),
				k -> k.getConstraintName() + "." + k.getName() + ":" + k.getPosition() + ":" + k.isPrimary() + ":" + k.isUnique() + ":" + k.isDisabled()));
		assertEquals("PK_ORDERS", join(sales.get("ORDERS").getKeyColumns(), k -> k.getConstraintName()));
	}

	@Test
	public void loadsForeignKeysAndSkipsOnesWhoseColumnCountsDisagree() throws Exception {
		// The added rows give FK_TWO two child and two parent columns but FK_BAD one child column
		// for two parent columns; only FK_TWO shows up in the result.
		String extra = "INSERT INTO SYSCAT.TABCONST VALUES ('SALES', 'ORDERS', 'FK_TWO', 'F', 'N'), ('SALES', 'ORDERS', 'FK_BAD', 'F', 'Y');\n"
				+ "INSERT INTO SYSCAT.\"REFERENCES\" VALUES ('SALES', 'ORDERS', 'FK_TWO', 'SALES', 'CUSTOMER', 'UQ_X', 'CUST_ID  ORDER_ID', 'ID NAME', 'N', 'N', 2),"
				+ " ('SALES', 'ORDERS', 'FK_BAD', 'SALES', 'CUSTOMER', 'UQ_X', 'CUST_ID', 'ID NAME', 'C', 'N', 2);\n";
		// FK_TWO's columns pair by position, CUST_ID with ID and ORDER_ID with NAME, despite the
		// double space in its child list; its rules read as SET_NULL and it is disabled.
		assertEquals("FK_ORD_CUST:CUSTOMER.ID>ORDERS.CUST_ID1:CASCADE:UNSPECIFIED:false FK_TWO:CUSTOMER.ID>ORDERS.CUST_ID1:SET_NULL:SET_NULL:true"
				+ " FK_TWO:CUSTOMER.NAME>ORDERS.ORDER_ID2:SET_NULL:SET_NULL:true",
				join(load("11.5", extra).get("SALES").getClassifiers().get("ORDERS").getForeignKeys(), a -> a.getChild().getConstraintName() + ":"
						+ a.getParent().getTableName() + "." + a.getParent().getName() + ">" + a.getChild().getTableName() + "." + a.getChild().getName()
						+ a.getChild().getPosition() + ":" + a.getDeleteRule() + ":" + a.getUpdateRule() + ":" + a.isDisabled()));
	}

	@Test
	public void loadsIndexes() throws Exception {
		Map<String, Classifier> sales = sales();
		// Printed as qualifier, index and column with position, then unique, clustered and
		// ascending.
		assertEquals("SYSIBM.SQL240301100000.ID1:true:false:true", join(sales.get("CUSTOMER").getIndexMembers(),
				i -> i.getIndexQualifier() + "." + i.getIndexName() + "." + i.getName() + i.getPosition() + ":" + i.isUnique() + ":" + i.isClustered() + ":" + i.isAscending()));
		assertEquals("CUST_ID1:true:false AMOUNT2:false:false", join(sales.get("ORDERS").getIndexMembers(),
				i -> i.getName() + i.getPosition() + ":" + i.isAscending() + ":" + i.isUnique()));
		assertTrue(sales.get("ORDERS").getIndexMembers().get(0).isClustered());
		// A schema filter on SALES still leaves this index in place.
		assertEquals("SQL240301100000", join(sales("schemas=SALES").get("CUSTOMER").getIndexMembers(), i -> i.getIndexName()));
	}

	@Test
	public void loadsProceduresFunctionsArgumentsAndTheirSourceWhenAsked() throws Exception {
		Map<String, Schema> schemas = load("11.5", null);
		// CALC_TAX's result appears as an OUT argument at position 0 with no name, and ADD_ORDER
		// has no package.
		assertEquals("ADD_ORDER:PROCEDURE:null(1P_CUST:IN:INTEGER4,0 2P_ID:OUT:INTEGER4,0 3P_NOTE:IN_OUT:VARCHAR100,0)"
				+ " CALC_TAX:FUNCTION:PKGORD(1AMOUNT:IN:DECIMAL10,2 0null:OUT:DECIMAL10,2)", procedures(schemas));
		// Without procedureCode, routine source is not loaded.
		assertNull(schemas.get("SALES").getProcedures().get(0).getSqlText());
		// Index 1 is CALC_TAX, the second entry in the listing above.
		Procedure function = load("11.5", null, "procedureCode=true").get("SALES").getProcedures().get(1);
		assertTrue(function.getSqlText().getSqlText().startsWith("CREATE FUNCTION SALES.CALC_TAX"));
	}

	@Test
	public void loadsViewText() throws Exception {
		assertEquals("CREATE VIEW SALES.BIG_ORDERS AS SELECT ORDER_ID, AMOUNT FROM SALES.ORDERS WHERE AMOUNT > 100", sales().get("BIG_ORDERS").getSqlText().getSqlText());
	}

	@Test
	public void loadsTimeRange() throws Exception {
		Db2DatabaseImporter importer = open("11.5", null);
		importer.loadDatabase();
		// The earliest and latest dates of the sample, as MIRDate prints them.
		assertEquals("2020-01-15 2024-05-01", importer.getMinDate() + " " + importer.getMaxDate());
	}

	@Test
	public void loadsTriggersWithPositionEventsAndOwnerType() throws Exception {
		// Adds a CUSTOMER trigger whose catalog values are expected to give position 0 and an
		// UNDEFINED event.
		String before = "INSERT INTO SYSCAT.TRIGGERS VALUES ('SALES', 'TRG_NONE', 'SALES', 'CUSTOMER', 'B', 'X', 'N', 'N', 'N', NULL, 'X', NULL);\n";
		Map<String, Classifier> sales = load("11.5", before).get("SALES").getClassifiers();
		// Triggers are listed per owner in the order ORDERS, BIG_ORDERS, CUSTOMER; TRG_ORD_AUDIT's
		// two events merge into one trigger, and TRG_BIG_DEL belongs to a view.
		String expected = "TRG_ORD_AUDIT:1:TABLE:[INSERT, UPDATE]:Audits orders TRG_BIG_DEL:2:VIEW:[DELETE]:null TRG_NONE:0:TABLE:[UNDEFINED]:null";
		assertEquals(expected, join(List.of(sales.get("ORDERS"), sales.get("BIG_ORDERS"), sales.get("CUSTOMER")), c -> join(c.getTriggers().values(),
				t -> t.getName() + ":" + t.getPosition() + ":" + t.getOwnerType() + ":" + t.getEvents() + ":" + t.getComment())));
		assertTrue(sales.get("ORDERS").getTriggers().get("TRG_ORD_AUDIT").getSource().startsWith("CREATE TRIGGER"));
	}

	@Test
	public void loadsSequences() throws Exception {
		Schema sales = load("11.5", null).get("SALES");
		// Printed as name, start, increment, min, max, cycle, cache and data type with size and
		// scale.
		assertEquals("ORDER_SEQ:1:1:1:999999:false:20:INTEGER4,0", join(sales.getSequences(), s -> s.getName() + ":" + s.getStartValue() + ":" + s.getIncrementValue() + ":"
				+ s.getMinValue() + ":" + s.getMaxValue() + ":" + s.getCycleOption() + ":" + s.getCacheOption() + ":" + s.getTypeName() + s.getSize() + "," + s.getScale()));
	}

	@Test
	public void computesChecksumOverTablesIndexesTriggersRoutinesAndSequences() throws Exception {
		SchemaChecksumData checksum = open("11.5", null).loadChecksumData();
		assertEquals("12 2024-05-01 09:30:00.0", checksum.getCount() + " " + checksum.getLastModified());
		// Turning off indexes and procedures lowers the count from 12 to 9, so these options
		// narrow the checksum too.
		assertEquals(9, open("11.5", null, "indexes=false", "procedures=false").loadChecksumData().getCount());
		// Version 10.0 is expected to count 10 objects and 10.1 to count 12, so the minor version
		// matters as well.
		assertEquals(10, open("10.0", null).loadChecksumData().getCount());
		assertEquals(12, open("10.1", null).loadChecksumData().getCount());
		// Schema and table filters narrow the count to 7.
		assertEquals(7, open("11.5", null, "schemas=SALES", "tables=ORDERS").loadChecksumData().getCount());
	}

	@Test
	public void buildsAndRunsTheDataQuery() throws Exception {
		Db2DatabaseImporter importer = open("11.5", null);
		// The caller fills the three placeholders; buildQueryTableName quotes both the schema and
		// the table.
		String sql = importer.getDataQueryTemplate().replace("@columns", "NAME").replace("@from", importer.buildQueryTableName("SALES", "CUSTOMER")).replace("@recordsLimit", "2");
		assertEquals("SELECT NAME FROM \"SALES\".\"CUSTOMER\" FETCH FIRST 2 ROWS ONLY", sql);
		ResultSet rs = importer.getConnection().createStatement().executeQuery(sql);
		List<String> rows = new ArrayList<String>();
		while (rs.next()) rows.add(rs.getString(1));
		// Only two rows come back because of FETCH FIRST 2 ROWS ONLY.
		assertEquals("[Ann, Bob]", rows.toString());
	}

	@Test
	public void filtersSchemasAndTables() throws Exception {
		assertEquals("[HR]", load("11.5", null, "schemas=HR").keySet().toString());
		// The space after the comma is trimmed by the filter.
		Map<String, Schema> schemas = load("11.5", null, "tables=ORDERS, BIG_ORDERS");
		// PKGORD stays although it is not in the tables list, while the synonym and every HR table
		// drop out.
		assertEquals("[BIG_ORDERS, ORDERS, PKGORD]", schemas.get("SALES").getClassifiers().keySet().toString());
		assertTrue(schemas.get("SALES").getSynonyms().isEmpty() && schemas.get("HR").getClassifiers().isEmpty());
	}

	@Test
	public void takesTheOlderPathsBelowVersion10AndNoSequencesBelow9() throws Exception {
		Map<String, Schema> schemas = load("9.7", null);
		// Below version 10, schema comments are null.
		assertEquals("HR:null SALES:null", join(schemas.values(), s -> s.getName() + ":" + s.getComment()));
		// At 9.7, TRG_ORD_AUDIT keeps only its INSERT event.
		assertEquals("[INSERT]", schemas.get("SALES").getClassifiers().get("ORDERS").getTriggers().get("TRG_ORD_AUDIT").getEvents().toString());
		// Version 9.7 still loads the sequence, while 8.2 loads none.
		assertEquals(1, schemas.get("SALES").getSequences().size());
		assertTrue(load("8.2", null).get("SALES").getSequences().isEmpty());
	}

	@Test
	public void leavesOutIndexesAndProceduresWhenTheirOptionsAreOff() throws Exception {
		Map<String, Schema> schemas = load("11.5", null, "indexes=false", "procedures=false");
		assertTrue(schemas.get("SALES").getClassifiers().get("ORDERS").getIndexMembers().isEmpty());
		assertTrue(schemas.get("SALES").getProcedures().isEmpty());
	}

	@Test
	public void failsOnAMissingCatalogTableOrConnection() throws Exception {
		try {
			// Dropping a probed catalog table makes loadDatabase fail in its probe, with the table
			// name in the message.
			open("11.5", "DROP TABLE SYSCAT.ROUTINEPARMS;\n").loadDatabase();
			fail();
		} catch (MIRException ex) {
			assertTrue(ex.getMessage(), ex.getMessage().contains("syscat.ROUTINEPARMS"));
		}
		try {
			// The url option replaces the generated URL, so the constructor fails and its message
			// names that URL.
			open("11.5", null, "url=jdbc:db2standin:11.5:missing.sql");
			fail();
		} catch (MIRException ex) {
			assertTrue(ex.getMessage(), ex.getMessage().contains("missing.sql"));
		}
	}
}
