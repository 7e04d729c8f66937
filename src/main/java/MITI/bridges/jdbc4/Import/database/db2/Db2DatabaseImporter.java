/*
 * Reads DB2/UDB metadata from the SYSCAT catalog views and passes each row to the base importer as
 * a schema, table, view, alias, package, column, key, foreign key, index, routine, argument, view
 * text, trigger or sequence. Most load methods build one SQL string, append the schema and table
 * filters from the import options, run it, map the catalog's one-letter codes to model enums, and
 * hand each object to an add or register method of the base class. Result sets and statements are
 * closed in finally blocks. Several queries change shape with the server major version from
 * getMajorVersion, and SQL errors are rethrown as MIRException carrying the failing SQL.
 */
package MITI.bridges.jdbc4.Import.database.db2;

import MITI.MIRException;
import MITI.bridges.jdbc4.Import.database.DatabaseImporter;
import MITI.bridges.jdbc4.Import.database.SchemaChecksumData;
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
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Importer for DB2/UDB database
 */
public class Db2DatabaseImporter extends DatabaseImporter {

	/**
	 * Catalog views the queries below read from. setMetadataTables passes this array to the base
	 * class unchanged.
	 */
	static String[] metadataTables = new String[]
	{
		"syscat.tables",
		"syscat.packages",
		"syscat.columns",
		"syscat.keycoluse",
		"syscat.tabconst",
		"syscat.references",
		"syscat.indexes",
		"syscat.ROUTINES",
		"syscat.ROUTINEPARMS",
		"syscat.views",
		"syscat.TABLESPACES",
		"syscat.triggers",
		"syscat.SEQUENCES",
		"syscat.DATATYPES"
	};

	@Override
	protected void setMetadataTables() {
		setMetadataTables(metadataTables);
	}

	/**
	 * The DB type string set here is the same value that getDatatypeMappingCode returns.
	 */
	public Db2DatabaseImporter(ImportOptions importOptions) throws MIRException
    {
        super(importOptions);
		this.setDbType("DB2/UDB");
    }

	@Override
	protected void loadProperties(Connection conn) throws MIRException
	{
		// The three UNION ALL branches supply the database name, instance name and host name, kept
		// in that order by the first column. Rows are read by position, and a missing row leaves
		// the last fields unchanged.
		String sql = "SELECT 1 AS ord, (current server) AS val"
			+ " FROM SYSIBM.SYSDUMMY1 UNION ALL SELECT 2, inst_name AS val"
			+ " FROM TABLE(SYSPROC.ENV_GET_INST_INFO()) AS INSTANCEINFO"
			+ " UNION ALL SELECT 3, host_name FROM TABLE(SYSPROC.ENV_GET_SYS_INFO()) AS SYSTEMINFO ORDER BY 1";
		ResultSet rs = null;
	    Statement st = null;

		try
		{
			// The description is reset to an empty string before the query runs, so a failed query
			// never leaves an older description in place.
			this.dbDescription = "";
			st = conn.createStatement();
			rs = st.executeQuery(sql);
			// The first row is the current server name. It reaches the empty-string check only
			// when the row exists, so dbName keeps its earlier value when the result is empty.
			if (rs.next()) {
				dbName = rs.getString(2);
	            // Если параметр current server не задан, то он возвращает пустую строку '',
	            // в таком случае в качестве имени базы берём каталог из параметров импорта
	            if (dbName.isEmpty()) {
					dbName = options.getCatalog();
				}
			}
			
			if (rs.next()) {
				this.domainName = rs.getString(2);
			}
			if (rs.next()) {
				this.hostName  = rs.getString(2);
			}
		}
		catch (SQLException ex)
		{
			throw prepareLoadDbObjectsException(sql, ex);
		}
		finally
		{
			close(rs);
			close(st);
		}
		
		// Runs only after the query succeeded. An SQLException above leaves through the throw, so
		// this call is skipped.
		setCaseSensitive();

	}
	
	@Override
	protected void loadCatalogs(Connection conn) throws MIRException {
	}

	// Имена системных схем.
	private static final TreeSet<String> SYSTEM_SCHEMAS = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

	static {
		Collections.addAll(SYSTEM_SCHEMAS,
				"QSYS", "QSYS2", "SQLJ", "NULLID", "SYSCAT", "SYSFUN",
				"SYSIBM", "SYSPROC", "SYSSTAT", "SYSTOOLS", "SYSIBMADM", "SYSPUBLIC", "DB2ADMIN");
	}

	/**
	 * Wraps the column in TRIM before handing it to the options filter. For example, "SCHEMANAME"
	 * becomes " TRIM(SCHEMANAME) ", so blanks around the catalog value are removed before it is
	 * compared.
	 */
	protected String buildSchemaCondition(String tabschema) {
		return options.getSchemasFilter(String.format(" TRIM(%s) ", tabschema));
	}

	@Override
	protected void loadSchemas(Connection conn) throws MIRException {

		Statement stmt = null;
		ResultSet rs = null;
		String schemaName;
		String remark = "";

		String sql = "";

		// Version 10 and later read SYSCAT.SCHEMATA, which supplies remarks. Older servers derive
		// schema names as DISTINCT tabschema from syscat.tables with an empty remark, so schemas
		// that own no table are not listed there.
		if (getMajorVersion() > 9) { // 10+
			sql = "SELECT SCHEMANAME, REMARKS FROM SYSCAT.SCHEMATA WHERE 1=1 "
					+ buildSchemaCondition("SCHEMANAME")
					+ buildSystemObjectsCondition("SCHEMANAME", "NOT LIKE", "'SYS%'");

			// The schema and system-object conditions are appended after "WHERE 1=1 ". When the
			// first appended condition begins with " AND ", the placeholder is removed. For
			// example, "WHERE 1=1 AND TRIM(...)" becomes "WHERE TRIM(...)". With no conditions,
			// "WHERE 1=1 " stays as it is.
			sql = sql.replace(" 1=1 AND ", " ");

		} else {
			sql = "SELECT DISTINCT tabschema, '' FROM syscat.tables WHERE 1=1 "
					+ buildSchemaCondition("tabschema")
					+ buildSystemObjectsCondition("tabschema", "NOT LIKE", "'SYS%'");
		}

		try
		{
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);

			while (rs.next())
			{
				// The name is trimmed before the SYSTEM_SCHEMAS lookups and before it becomes the
				// Schema name, so padded catalog values still match.
				schemaName = rs.getString(1).trim();
				// System schemas are dropped here unless system objects are imported. When they
				// are kept, the check below marks them as system.
				if (!options.isSystemObjectsImport() && SYSTEM_SCHEMAS.contains(schemaName)) continue;
				remark = rs.getString(2);

				Schema schema = new Schema(null, schemaName);
				// A null or all-blank remark leaves the schema without a comment, rather than
				// setting an empty one.
				if (remark != null) {
					remark = remark.trim();
					if (!remark.isEmpty()) {
							schema.setComment(remark);
					}
				}
				if (SYSTEM_SCHEMAS.contains(schemaName)) {
					schema.setSystem(true);
				}

				this.addSchema(schema);
			}
		}
		catch(SQLException ex)
		{
			throw prepareLoadDbObjectsException(sql, ex);
		}
		finally
		{
			close(rs);
			close(stmt);
		}
	}

	@Override
	protected void loadClassifiers(Connection conn, Collection<Schema> importObjects) throws MIRException {

		Statement stmt = null;
		ResultSet rs = null;
		String schemaName;
		String name, typeName, comment;

		// The first branch lists tables, views, aliases and type 'S' objects filtered by schema
		// and table. The second adds packages with a constant type 'P' and NULL base columns so
		// both branches have the same column types. Packages get only the schema filter.
		String sql =
				"SELECT tabschema, tabname, type, remarks, base_tabschema, base_tabname FROM syscat.tables WHERE type IN ('T', 'V', 'A', 'S') " + buildSchemaCondition("tabschema") + buildTableCondition("tabname") +
				" UNION SELECT pkgschema AS tabschema, pkgname AS tabname, 'P' AS type, remarks, cast(NULL as VARCHAR(128)), cast(NULL as VARCHAR(128)) FROM syscat.packages  WHERE 1=1 " + buildSchemaCondition("pkgschema");

		try
		{
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);

			Object classifier = null;
			while (rs.next())
			{
				// Reset on every row, so a type code not matched below leaves it null and the row
				// adds nothing.
				classifier = null;

				schemaName = rs.getString(1);
				name = rs.getString(2);
				typeName = rs.getString(3);
				comment = rs.getString(4);

				if (typeName.equals("T")) {
					classifier = new Classifier(null, schemaName, name);
					((Classifier) classifier).setMIRType(Classifier.ClassifierType.TABLE);
				} else if (typeName.equals("V") || typeName.equals("S")) { //system view
					classifier = new Classifier(null, schemaName, name);
					((Classifier) classifier).setMIRType(Classifier.ClassifierType.VIEW);
				} else if (typeName.equals("A")) { //Alias
					// For aliases, base_tabschema and base_tabname name the object the alias
					// points to, and they become the target of the Synonym.
					String base_tabschema = rs.getString(5);
					String base_tabname = rs.getString(6);
					classifier = new Synonym(null, schemaName, name, null, base_tabschema, base_tabname);
				} else if (typeName.equals("P")) { //Package
					classifier = new Classifier(null, schemaName, name);
					((Classifier) classifier).setMIRType(Classifier.ClassifierType.PACKAGE);
				}

				// Classifier is tested first. Aliases reach addSynonym and are never passed to
				// addClassifier here.
				if (classifier instanceof Classifier) {
					((Classifier) classifier).setComment(comment);
					this.addClassifier((Classifier)classifier);
				} else if (classifier instanceof Synonym) {
					this.addSynonym((Synonym)classifier);
				}
			}
		}
		catch(SQLException ex)
		{
			throw prepareLoadDbObjectsException(sql, ex);
		}
		finally
		{
			close(rs);
			close(stmt);
		}
	}

	@Override
	protected void loadFeatures(Connection conn, Collection<Schema> importObjects) throws MIRException {

		Statement stmt = null;
		ResultSet rs = null;

		String schemaName;
		String tableName;
		String columnName;
		String typeName;
		String comment, defaultValue;
		int size, scale, position;
		boolean isNullable;

		// The ninth column is the constant '', so every column gets an empty-string default value
		// rather than a catalog default.
		String sql = "SELECT tabschema, tabname, colname, typename, length, scale, nulls, colno, '', remarks FROM syscat.columns WHERE 1=1 " +
				buildSchemaCondition("tabschema") + buildTableCondition("tabname");

		try
		{
			// The connection is switched to read-only before this query and is not switched back
			// in this method.
			conn.setReadOnly(true);

			// Only this method uses the overridden createStatement, which gives a forward-only,
			// read-only statement with the configured fetch size. The other loads call
			// conn.createStatement directly.
			stmt = createStatement(conn);
			rs = stmt.executeQuery(sql);

			Feature column;
			while (rs.next())
			{
				schemaName = rs.getString(1);
				tableName = rs.getString(2);
				columnName = rs.getString(3);
				typeName = rs.getString(4);
				size = rs.getInt(5);
				scale = rs.getInt(6);
				// nulls is 'Y' for nullable columns. Any other value gives non-nullable.
				isNullable = rs.getString(7).equals("Y");
				// colno counts from 0 in the catalog, so the first column (colno 0) gets position
				// 1.
				position = rs.getInt(8) + 1;
				defaultValue = rs.getString(9);
				comment = rs.getString(10);

				column = new Feature(null, schemaName, tableName, columnName, this.getNameCanonicalForm(columnName));
				column.setComment(comment);
				column.setTypeName(typeName);
				column.setTypeDisplayName(typeName);
				column.setSize(size);
				column.setScale(scale);
				column.setNullable(isNullable);
				column.setPosition(position);
				column.setDefaultValue(defaultValue);

				this.addFeature(column);
			}
		}
		catch(SQLException ex)
		{
			throw prepareLoadDbObjectsException(sql, ex);
		}
		finally
		{
			close(rs);
			close(stmt);
		}
	}

	@Override
	protected void loadCandidateKeyColumns(Connection conn, Collection<Schema> importObjects) throws MIRException {

		// Joins key column usage to table constraints on name, table and schema, keeping only
		// primary ('P') and unique ('U') constraints. DISTINCT drops repeated joined rows.
		final String sql = "SELECT DISTINCT k.tabschema, k.tabname, k.constname, k.colname, k.colseq, t.type, t.enforced" +
				" FROM syscat.keycoluse k, syscat.tabconst t WHERE t.type IN ('P', 'U')" +
				" AND k.constname = t.constname AND k.tabname = t.tabname AND k.tabschema = t.tabschema " + buildSchemaCondition("k.tabschema") + buildTableCondition("k.tabname");

		Statement stmt = null;
		ResultSet rs = null;

		String schemaName;
		String tableName;
		String constName;
		String columnName;
		String constType;
		boolean disabled;
		short colNo;

		try
		{
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);

			KeyColumn keyColumn;
			while (rs.next())
			{
				schemaName = rs.getString(1);
				tableName = rs.getString(2);
				constName = rs.getString(3);
				columnName = rs.getString(4);
				colNo = rs.getShort(5);
				constType = rs.getString(6);
				// If enforced is null, startsWith throws a NullPointerException, which is not
				// caught by the SQLException handler.
				disabled = rs.getString(7).startsWith("N"); // 'C' - checked, 'N' - not checked

				keyColumn = new KeyColumn(null, schemaName, tableName, constName, columnName);
				keyColumn.setPosition(colNo);
				keyColumn.setPrimary(constType.equals("P"));
				// Because the query admits only 'P' and 'U', every key column loaded here is
				// marked unique, and primary ones are also marked primary.
				keyColumn.setUnique(constType.equals("P") || constType.equals("U"));
				keyColumn.setDisabled(disabled);

				this.addCandidateKeyColumn(keyColumn);
			}
		}
		catch(SQLException ex)
		{
			throw prepareLoadDbObjectsException(sql, ex);
		}
		finally
		{
			close(rs);
			close(stmt);
		}

	}

	@Override
	protected void loadForeignKeyColumns(Connection conn, Collection<Schema> importObjects) throws MIRException {

		// pk_colnames and fk_colnames each hold all key columns of the constraint in one
		// space-separated string. Each row is one whole foreign key, which is split into column
		// pairs below.
		String sql = "SELECT r.reftabschema, r.reftabname, r.refkeyname, r.pk_colnames," +
				" \tr.tabschema, r.tabname, r.constname, r.fk_colnames," +
				" \tr.deleterule, r.updaterule," +
				" \tr.colcount, c.enforced" +
				" FROM syscat.references r" +
				" JOIN syscat.tabconst c ON (c.tabschema = r.tabschema AND r.tabname = c.tabname AND r.constname = c.constname)" +
				" WHERE 1=1 " + buildSchemaCondition("r.tabschema") + buildTableCondition("r.tabname");

		Statement stmt = null;
		ResultSet rs = null;

		String refSchemaName; // parent table
		String refTableName;
		String refConstName;
		String refColumnNames;
		String colSchemaName; // child table
		String colTableName;
		String colConstName;
		String colColumnNames;
		String refRuleDelete, refRuleUpdate;
		Association.RuleType ruleDelete, ruleUpdate;
		short colCount;
		boolean disabled;

		try
		{
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);

			Association assoc;
			KeyColumn refColumn;
			KeyColumn colColumn;
			int refColumnPosition;
			String refColumnName, colColumnName;
			while (rs.next())
			{
				refSchemaName = rs.getString(1);
				refTableName = rs.getString(2);
				refConstName = rs.getString(3);
				refColumnNames = rs.getString(4);
				colSchemaName = rs.getString(5);
				colTableName = rs.getString(6);
				colConstName = rs.getString(7);
				colColumnNames = rs.getString(8);
				refRuleDelete = rs.getString(9);
				refRuleUpdate = rs.getString(10);

				// Delete codes map as C to CASCADE, N to SET_NULL and A to NONE. Any other code,
				// for example 'R', stays UNSPECIFIED.
				ruleDelete = Association.RuleType.UNSPECIFIED;
				ruleUpdate = Association.RuleType.UNSPECIFIED;
				if (refRuleDelete.equals("C"))
				{
					ruleDelete = Association.RuleType.CASCADE;
				}
				else if (refRuleDelete.equals("N"))
				{
					ruleDelete = Association.RuleType.SET_NULL;
				}
				else if (refRuleDelete.equals("A"))
				{
					ruleDelete = Association.RuleType.NONE;
				}
				// Only 'N' changes the update rule. Every other update code stays UNSPECIFIED.
				if (refRuleUpdate.equals("N"))
				{
					ruleUpdate = Association.RuleType.SET_NULL;
				}

				colCount = rs.getShort(11);
				disabled = rs.getString(12).startsWith("N"); // 'C' - checked, 'N' - not checked

				// Both name lists must parse to at least one name, and their sizes must equal each
				// other and colcount. Otherwise the whole constraint is logged and skipped, and no
				// partial pairs are added.
				List<String> refColumnNameList = getKeyColumnNames(refColumnNames);
				if (refColumnNameList.size() > 0 )
				{
					List<String> colColumnNameList = getKeyColumnNames(colColumnNames);
					if (colColumnNameList.size() > 0)
					{
						// Example: pk "ID CODE", fk "P_ID P_CODE" and colcount 2 pass this check.
						// Pk "ID CODE" with colcount 3 is skipped.
						if (colColumnNameList.size() != refColumnNameList.size() || refColumnNameList.size() != colCount)
						{
							BLIB.DBG_DEBUG.log("Error: PK columns count is different from FK columns count: [" + refColumnNames + "] vs [" + colColumnNames + "]. Metadata Size:" + colCount);
							continue;
						}
						// Pairs columns by index, so the i-th parent column matches the i-th child
						// column. Example: ID with P_ID gets position 1, and CODE with P_CODE gets
						// position 2.
						for (int i = 0; i < colColumnNameList.size(); i++)
						{
							refColumnPosition = i + 1;
							refColumnName = refColumnNameList.get(i).trim();
							colColumnName = colColumnNameList.get(i).trim();
							
							refColumn = new KeyColumn(null, refSchemaName, refTableName, refConstName, refColumnName);
							colColumn = new KeyColumn(null, colSchemaName, colTableName, colConstName, colColumnName);
							// Only the child-side KeyColumn is given a position. The parent-side
							// KeyColumn is left without one.
							colColumn.setPosition((short)refColumnPosition);
							assoc = new Association(refColumn, colColumn);
							assoc.setDeleteRule(ruleDelete);
							assoc.setUpdateRule(ruleUpdate);
							assoc.setDisabled(disabled);

							this.addForeignKeyColumn(assoc);
						}
					}
					else
					{
						BLIB.DBG_DEBUG.log("Can't parse FK columns names:" + colColumnNames);
					}
				}
				else
				{
					BLIB.DBG_DEBUG.log("Can't parse PK columns names:" + refColumnNames);
				}
			}
		}
		catch(SQLException ex)
		{
			throw prepareLoadDbObjectsException(sql, ex);
		}
		finally
		{
			close(rs);
			close(stmt);
		}

	}

	/**
	 * Matches maximal runs of non-whitespace characters, which splits on any run of blanks, tabs
	 * or line breaks.
	 */
	private final static Pattern keyNamesTemplate = Pattern.compile("[^\\s]+");
	
	/**
	 * Returns an empty list for null or empty input. Example: "  COL_A   COL_B " gives [COL_A,
	 * COL_B], and "COL_A" gives [COL_A].
	 */
	private List<String> getKeyColumnNames(String compositeColumnNames) {
		List<String> columnNames = new ArrayList<String>();
		if (compositeColumnNames != null && !compositeColumnNames.isEmpty())
		{
			//"COLUMNNAME1 COLUMNNAME2 ..."
			// Или всего-лишь COLUMNNAME1;
			Matcher m = keyNamesTemplate.matcher(compositeColumnNames);
			while (m.find())
			{
				columnNames.add(m.group());
			}
		}
		return columnNames;
	}

	@Override
	protected void loadIndexMembers(Connection conn, Collection<Schema> importObjects) throws MIRException
	{
		Statement stmt = null;
		ResultSet rs = null;
		
		String indSchemaName; // индекс
		String indName;
		String indColumnName;
		                      
		String schemaName;    // таблица  
		String tableName;
		boolean isUnique;
		boolean isClustered;

		
		// Each joined row is one column of one index, so an index with three columns produces
		// three IndexMember objects sharing the same index name.
		String sql = "SELECT i.indschema, i.indname, i.indextype, i.unique_colcount," +
					 " \ti.tabschema, i.tabname," +
					 " \tu.colname, u.colseq, u.colorder" +
					 " FROM syscat.indexes AS i" +
					 " \tINNER JOIN syscat.indexcoluse AS u" +
					 " \tON (i.indschema = u.indschema AND i.indname = u.indname)" +
					 " WHERE 1=1 " + buildSchemaCondition("i.tabschema") + buildTableCondition("i.tabname");

		try
		{
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);

			IndexMember indexMember;
								
			short indColumnPosition;

			boolean isAscending;

			while (rs.next())
			{
				indSchemaName = rs.getString(1);
				indName = rs.getString(2);
				// Only indextype 'CLUS' counts as clustered.
				isClustered = rs.getString(3).equals("CLUS");
				// unique_colcount is -1 for non-unique indexes. Any other value, for example 2,
				// marks the index unique.
				isUnique = rs.getShort(4) != -1;
				
				schemaName =  rs.getString(5);
				tableName = rs.getString(6);

				indColumnName = rs.getString(7);
				indColumnPosition = rs.getShort(8);
				// Only colorder 'A' (in any case) is ascending. Other codes, for example 'D', give
				// false.
				isAscending = rs.getString(9).equalsIgnoreCase("A");

				// The member is keyed by the table's schema. The index's own schema is kept
				// separately through setIndexQualifier.
				indexMember = new IndexMember(null, schemaName, tableName, indName, indColumnName);				
				indexMember.setPosition(indColumnPosition);

				indexMember.setIndexQualifier(indSchemaName);
				indexMember.setUnique(isUnique);
				indexMember.setClustered(isClustered);
				indexMember.setAscending(isAscending);

				this.addIndexMember(indexMember);

			}
		}
		catch(SQLException ex)
		{
			throw prepareLoadDbObjectsException(sql, ex);
		}
		finally
		{
			close(rs);
			close(stmt);
		}
	}

	@Override
	protected void loadProcedures(Connection conn, Collection<Schema> importObjects) throws MIRException {

		// The first branch returns routines whose names are not among routines that depend on a
		// package (BTYPE 'K'), with a NULL package name. The second branch returns the
		// package-bound ones with their package name, one row for each matching dependency.
		// Routine text is selected only when code import is on. Otherwise the constant '' is
		// selected.
		String sql = "SELECT R.ROUTINESCHEMA, R.ROUTINENAME, "
				+ ((options.isImportStoredProceduresCode()) ? "R.TEXT, " : "'' AS TEXT, ")
				+ "R.ROUTINETYPE, R.REMARKS, cast(NULL as VARCHAR(128)) AS PKGNAME"
				+ " FROM SYSCAT.ROUTINES R WHERE 1=1 "
				+ buildSchemaCondition("R.ROUTINESCHEMA")
				+ "AND R.ROUTINENAME NOT IN ("
				+ "(SELECT R.ROUTINENAME FROM SYSCAT.ROUTINES AS R INNER JOIN SYSCAT.ROUTINEDEP AS RD ON (R.SPECIFICNAME = RD.SPECIFICNAME) INNER JOIN SYSCAT.PACKAGES AS P ON (RD.BNAME = P.PKGNAME AND RD.BSCHEMA = P.PKGSCHEMA) WHERE 1=1 "
				+ buildSchemaCondition("R.ROUTINESCHEMA")
				+ " AND RD.BTYPE = 'K'))"
				+ " UNION ALL "
				+ "SELECT R.ROUTINESCHEMA, R.ROUTINENAME, " + ((options.isImportStoredProceduresCode()) ? "R.TEXT, " : "'' AS TEXT, ") + "R.ROUTINETYPE, R.REMARKS, P.PKGNAME FROM SYSCAT.ROUTINES AS R INNER JOIN SYSCAT.ROUTINEDEP AS RD ON (R.SPECIFICNAME = RD.SPECIFICNAME) INNER JOIN SYSCAT.PACKAGES AS P ON (RD.BNAME = P.PKGNAME AND RD.BSCHEMA = P.PKGSCHEMA) WHERE 1=1 "
				+ buildSchemaCondition("R.ROUTINESCHEMA")
				+ " AND RD.BTYPE = 'K'";

		Statement stmt = null;
		ResultSet rs = null;

		String schemaName;
		String pkgName;
		String name;
		String kind;
		String code;
		String comment;
		String routineType;

		try
		{
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);

			Procedure procedure;
			while (rs.next())
			{
				schemaName = rs.getString(1);
				name = rs.getString(2);
				code = rs.getString(3);
				routineType = rs.getString(4);
				// Routine types 'P' and 'M' become PROCEDURE. Every other type becomes FUNCTION.
				if (routineType.equals("P") || routineType.equals("M"))
				{
					kind = "PROCEDURE";
				}
				else
				{
					kind = "FUNCTION";
				}

				comment = rs.getString(5);
				pkgName = rs.getString(6);

				procedure = new Procedure(null, schemaName, pkgName, name, kind);
				procedure.setComment(comment);

				this.addProcedure(procedure);

				// The SqlText is added only when the same option that put R.TEXT in the query is
				// on. With the option off, code holds only the placeholder ''.
				if (options.isImportStoredProceduresCode())
				{
					//procedure definition
					SqlText procedureSrc = new SqlText(null, schemaName, name, pkgName);
					procedureSrc.setObjectType(SqlText.ObjectType.PROCEDURE);
					procedureSrc.setSqlText(code);
					this.addSqlText(procedureSrc);
				}
			}
		}
		catch(SQLException ex)
		{
			throw prepareLoadDbObjectsException(sql, ex);
		}
		finally
		{
			close(rs);
			close(stmt);
		}

	}

	@Override
	protected void loadArguments(Connection conn, Collection<Schema> importObjects) throws MIRException {

		// Mirrors the two-branch split of loadProcedures, so the arguments of package-bound
		// routines carry the package name from the second branch.
		String sql = "SELECT RP.ROUTINESCHEMA, RP.ROUTINENAME, RP.PARMNAME, RP.ORDINAL, RP.TYPENAME, RP.LENGTH, RP.SCALE, RP.ROWTYPE, '' PKGNAME"
			+ " FROM SYSCAT.ROUTINEPARMS RP WHERE 1=1 " + buildSchemaCondition("RP.ROUTINESCHEMA")
			+ "AND RP.ROUTINENAME NOT IN ("
			+ "(SELECT R.ROUTINENAME FROM SYSCAT.ROUTINES AS R INNER JOIN SYSCAT.ROUTINEDEP AS RD ON (R.SPECIFICNAME = RD.ROUTINENAME) INNER JOIN SYSCAT.PACKAGES AS P ON (RD.BNAME = P.PKGNAME AND RD.BSCHEMA = P.PKGSCHEMA) WHERE 1=1 "
			+ buildSchemaCondition("R.ROUTINESCHEMA")
			+ "AND RD.BTYPE = 'K'))"
			+ " UNION ALL "
			+ "SELECT RP.ROUTINESCHEMA, RP.ROUTINENAME, RP.PARMNAME, RP.ORDINAL, RP.TYPENAME, RP.LENGTH, RP.SCALE, RP.ROWTYPE, P.PKGNAME FROM syscat.ROUTINEPARMS RP"
			+ " INNER JOIN SYSCAT.ROUTINES AS R ON (RP.ROUTINENAME = R.ROUTINENAME AND RP.SPECIFICNAME = R.SPECIFICNAME)"
			+ "INNER JOIN SYSCAT.ROUTINEDEP AS RD ON (R.SPECIFICNAME = RD.ROUTINENAME) INNER JOIN SYSCAT.PACKAGES AS P ON (RD.BNAME = P.PKGNAME AND RD.BSCHEMA = P.PKGSCHEMA) WHERE 1=1 "
			+ buildSchemaCondition("RP.ROUTINESCHEMA") + "AND RD.BTYPE = 'K'";

		Statement stmt = null;
		ResultSet rs = null;

		String schemaName;
		String procedureName;
		String name;
		String pkgName;
		int position;
		String typeName;
		int size, scale;
		String parmtype;

		try
		{
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);

			Argument variable;
			while (rs.next())
			{

				schemaName = rs.getString(1);
				procedureName = rs.getString(2);
				name = rs.getString(3);
				position = rs.getInt(4);
				typeName = rs.getString(5);
				size = rs.getInt(6);
				scale = rs.getInt(7);
				parmtype = rs.getString(8);
				pkgName = rs.getString(9);

				variable = new Argument(null, schemaName, pkgName, procedureName, name, this.getNameCanonicalForm(name));
				variable.setTypeName(typeName);
				variable.setTypeDisplayName(typeName);
				variable.setSize(size);
				variable.setScale(scale);
				variable.setPosition(position);

				// Parameter codes map as P to IN, O, C and R to OUT, and B to IN_OUT. Any other
				// code leaves the kind unset before the argument is added.
				if (parmtype.equals("P"))
				{
					variable.setKind(Argument.ArgumentType.IN);
				}
				else if (parmtype.equals("O") || parmtype.equals("C") || parmtype.equals("R"))
				{
					variable.setKind(Argument.ArgumentType.OUT);
				}
				else if (parmtype.equals("B"))
				{
					variable.setKind(Argument.ArgumentType.IN_OUT);
				}
				this.addArgument(variable);
			}
		}
		catch(SQLException ex)
		{
			throw prepareLoadDbObjectsException(sql, ex);
		}
		finally
		{
			close(rs);
			close(stmt);
		}
	}

	@Override
	protected void loadSynonyms(Connection conn, Collection<Schema> importObjects) throws MIRException {
		// aliases are loaded together with tables in loadClassifiers
    }

	@Override
	protected void loadSqlTexts(Connection conn, Collection<Schema> importObjects) throws MIRException {

		// View text is filtered by schema only, so views outside the table filter still get their
		// SQL text loaded.
		String sql = "SELECT viewschema, viewname, text FROM syscat.views WHERE 1=1 " + buildSchemaCondition("viewschema");

		Statement stmt = null;
		ResultSet rs = null;

		String schemaName;
		String viewName;
		String sqlText;

		try
		{
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);

			while (rs.next())
			{
				schemaName = rs.getString(1);
				viewName = rs.getString(2);

				sqlText = rs.getString(3);

				SqlText viewSql = new SqlText(null, schemaName, viewName);
				viewSql.setObjectType(SqlText.ObjectType.VIEW);
				viewSql.setSqlText(sqlText);
				this.addSqlText(viewSql);
			}
		}
		catch(SQLException ex)
		{
			throw prepareLoadDbObjectsException(sql, ex);
		}
		finally
		{
			close(rs);
			close(stmt);
		}
	}
  
	@Override
	protected void loadTimeProperties(Connection conn, Collection<Schema> importObjects) throws MIRException {

		// Both dates start from the default date and keep it when a query returns no row.
		MIRDate mindate = this.getDefaultDate();
		MIRDate maxdate = this.getDefaultDate();

		Statement stmt = null;
		ResultSet rs = null;

		// min date
		String sql = "SELECT MIN(create_time) FROM syscat.TABLESPACES WHERE owner = 'SYSIBM'";
		try
		{
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);

			if (rs.next())
			{
				mindate = new MIRDate(rs.getDate(1));
			}
		}
		catch(SQLException ex)
		{
			throw prepareLoadDbObjectsException(sql, ex);
		}
		finally
		{
			close(rs);
			close(stmt);
		}

		// max date
		sql = "SELECT MAX(ALTER_TIME) from syscat.TABLES WHERE 1=1 "
				+ buildSchemaCondition("TABSCHEMA");

		try
		{
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);

			if (rs.next())
			{
				maxdate = new MIRDate(rs.getDate(1));
			}
		}
		catch(SQLException ex)
		{
			throw prepareLoadDbObjectsException(sql, ex);
		}
		finally
		{
			close(rs);
			close(stmt);
		}

		// Runs only after both queries succeeded. An SQLException in either query leaves through
		// the throw before this call.
		setDate(mindate, maxdate);
	}

	@Override
	protected void loadTriggers(Connection conn, Collection<Schema> importObjects) throws MIRException {

		String sql = "SELECT t.trigschema, t.trigname," +
				" \t    t.trigtime," +
				(" \t    t.tabschema, t.tabname, c.type, " +
				"\t\tt.remarks," +
				" \t    t.text, ") +
				((getMajorVersion() > 9)? "\tt.eventupdate, t.eventdelete, t.eventinsert " : " t.trigevent ") +
				"FROM syscat.triggers AS t INNER JOIN syscat.tables AS c ON(t.tabschema=c.tabschema AND t.tabname=c.tabname) WHERE 1=1 " + buildSchemaCondition("t.tabschema");

		Statement stmt = null;
		ResultSet rs = null;

		String schemaName;
		String tableSchema;
		String tableName;
		String name;

		boolean triggerBefore;
		boolean triggerAfter;
		boolean triggerInstead;
		Trigger.TriggerOwnerType type;
		String tableType;
		String comment, source;

		//flags
		boolean isI, isD, isU;
		byte position;

		try
		{
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);

			String eventType;
			String trigTime;
			while (rs.next())
			{
				schemaName = rs.getString(1);
				name = rs.getString(2);

				trigTime = rs.getString(3);
				triggerBefore = trigTime.startsWith("B");// BEFORE
				triggerAfter = trigTime.startsWith("A"); // AFTER
				triggerInstead = trigTime.startsWith("I"); // INSTEAD OF
				
				tableSchema = rs.getString(4);
				tableName = rs.getString(5);
				tableType = rs.getString(6);
				comment = rs.getString(7);
				source = rs.getString(8);

				if (getMajorVersion() > 9) {
					isU = rs.getString(9).startsWith("Y");
					isD = rs.getString(10).startsWith("Y");
					isI = rs.getString(11).startsWith("Y");
				} else {
					// On older servers a single letter marks the event, so exactly one of isU, isD
					// or isI can be true for a row.
					eventType = rs.getString(9);
					isU = eventType.startsWith("U");
					isD = eventType.startsWith("D");
					isI = eventType.startsWith("I");
				}

				// Trigger time maps to a position: BEFORE is 0, AFTER is 1 and INSTEAD OF is 2.
				// Any other time keeps the starting value of 1.
				position = 1;
				if (triggerInstead)
				{
					position = 2;
				}
				else if (triggerBefore)
				{
					position = 0;
				}
				else if (triggerAfter)
				{
					position = 1;
				}

				type = Trigger.TriggerOwnerType.TABLE;
				// The owning object's catalog type decides the owner. 'V' means view, and every
				// other type, including 'S', is treated as a table.
				if (tableType.startsWith("V"))
				{
					type = Trigger.TriggerOwnerType.VIEW;
				}

				boolean registered = false;

				// Each event gets its own registration. registered keeps only the result of the last
				// call made. If that result is false, or no event flag was set, the trigger is
				// registered once more as UNDEFINED.
				if (isI)
				{
					registered = registerTrigger(type, schemaName, name, comment, tableSchema, tableName, position, Trigger.TriggerEventType.INSERT, source, false);
				}

				if (isU)
				{
					registered = registerTrigger(type, schemaName, name, comment, tableSchema, tableName, position, Trigger.TriggerEventType.UPDATE, source, false);
				}

				if (isD)
				{
					registered = registerTrigger(type, schemaName, name, comment, tableSchema, tableName, position, Trigger.TriggerEventType.DELETE, source, false);
				}

				if (!registered)
				{
					registered = registerTrigger(type, schemaName, name, comment, tableSchema, tableName, position, Trigger.TriggerEventType.UNDEFINED, source, false);
				}

			}
		}
		catch(SQLException ex)
		{
			throw prepareLoadDbObjectsException(sql, ex);
		}
		finally
		{
			close(rs);
			close(stmt);
		}

	}

	@Override
	protected void loadSequences(Connection conn, Collection<Schema> importObjects) throws MIRException {

		// Servers older than major version 9 skip sequences entirely, and the skip is logged.
		if (getMajorVersion() < 9) {
			BLIB.DBG_DEBUG.log("Ignored sequences import for database version " + getMajorVersion());
			return;
		}

		String sql = "SELECT s.SEQSCHEMA, s.SEQNAME, " +
				"\ts.\"START\", s.\"INCREMENT\", s.\"MINVALUE\", s.\"MAXVALUE\", " +
				"\ts.\"CYCLE\",s.\"CACHE\", s.\"ORDER\", " +
				"\tt.TYPENAME, t.\"LENGTH\", t.\"SCALE\", \"PRECISION\", " +
				"\ts.REMARKS " +
				"FROM syscat.SEQUENCES s " +
				"LEFT OUTER JOIN SYSCAT.DATATYPES t ON s.DATATYPEID = t.TYPEID " +
				"WHERE s.SEQTYPE IN('I','S') " + buildSchemaCondition("s.SEQSCHEMA");

		Statement stmt = null;
		ResultSet rs = null;

		String seqSchema, seqName;
		String startValue, incrementValue, minValue, maxValue, cacheValue;
		boolean cycleValue;
		String datatypeName, comment;
		int size, scale;

		try
		{
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);

			while (rs.next())
			{
				seqSchema = rs.getString(1);
				seqName = rs.getString(2);
				// Start, increment, min, max and cache values are read as strings, so their
				// numeric catalog values are passed on as text.
				startValue = rs.getString(3);
				incrementValue = rs.getString(4);
				minValue = rs.getString(5);
				maxValue = rs.getString(6);
				// Cycle is true only when the value begins with 'Y'.
				cycleValue = rs.getString(7).startsWith("Y");
				cacheValue = rs.getString(8);

				datatypeName = rs.getString(10);
				size = rs.getInt(11);
				scale = rs.getInt(12);

				comment = rs.getString(14);

				Sequence sequence = new Sequence(null, seqSchema, seqName, startValue, incrementValue);
				sequence.setComment(comment);
				sequence.setTypeName(datatypeName);
				sequence.setTypeDisplayName(datatypeName);
				sequence.setSize(size);
				sequence.setScale(scale);
				sequence.setMinValue(minValue);
				sequence.setMaxValue(maxValue);
				sequence.setCycleOption(cycleValue);
				sequence.setCacheOption(cacheValue);

				this.addSequence(sequence);
			}
		}
		catch(SQLException ex)
		{
			throw prepareLoadDbObjectsException(sql, ex);
		}
		finally
		{
			close(rs);
			close(stmt);
		}

	}
		  
	@Override
	protected String getDatatypeMappingCode() {
		return "DB2/UDB";
	}

	@Override
	protected JdbcDriverInfo getJdbcDriverInfo() {

		// Created on the first call and cached in driverInfo, so later calls return the same
		// instance.
		if (driverInfo == null)
		{
			driverInfo = new JdbcDriverInfo(this, "IBM Data Server Driver for JDBC and SQLJ", 4, 16, 4, 1);
		}

		return driverInfo;
	}
	
	@Override
	protected int getCaseSensitive() {
		return 0;
	}

	@Override
	public String buildQueryTableName(String schemaName, String tableName) {
		// Wraps both parts in double quotes. Example: schema SALES and table ORDERS give
		// "SALES"."ORDERS", which keeps the names' case in the query.
		return String.format("\"%s\".\"%s\"", schemaName, tableName);
	}


	@Override
	public String getDataQueryTemplate() {
		// The @-prefixed tokens are placeholders. FETCH FIRST n ROWS ONLY limits the result to the
		// record limit.
		return "SELECT @columns FROM @from FETCH FIRST @recordsLimit ROWS ONLY";
	}

	@Override
	protected Statement createStatement(Connection conn) throws SQLException {

		// Forward-only and read-only, with the fetch size taken from the import options.
		Statement stmt = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
		stmt.setFetchSize(options.getFetchSize());

		return stmt;
	}



	/**
	 * Возвращает данные контрольной суммы.
	 */
	@Override
	public SchemaChecksumData loadChecksumData() throws MIRException {
		// Counts object names and takes the latest modification time over a derived table built
		// from UNION branches. Tables, views and 'S' objects use the table filter, aliases ('A')
		// skip it, and all of them use the schema filter.
		String sql = "SELECT count(f.name) AS count, MAX(f.modify_date) AS modify_date FROM (SELECT tb.tabname AS name, tb.alter_time AS modify_date FROM syscat.tables tb WHERE ((tb.type IN('T', 'V', 'S') " + buildTableCondition("tb.tabname") + ") OR (tb.TYPE IN('A')) ) " + buildSchemaCondition("tb.tabschema");
		if (options.isImportIndexes()) {
			// Indexes are included only when index import is on, limited to uniquerule 'D' or 'U'.
			sql += " UNION SELECT i.indname AS name, i.create_time AS modify_date FROM syscat.indexes AS i WHERE i.uniquerule in('D', 'U') " + buildSchemaCondition("i.tabschema") + buildTableCondition("i.tabname");
		}
		// && binds tighter than ||, so the test reads as major >= 11 OR (major >= 10 AND minor >=
		// 1). Example: 10.5 includes triggers, 10.0 does not, and 9.7 does not.
		if (getMajorVersion() >= 11 || getMajorVersion() >= 10 && getMinorVersion() >= 1) {
			sql += " UNION SELECT tr.trigname AS name, tr.alter_time AS modify_date FROM syscat.triggers tr WHERE 1=1 " + buildSchemaCondition("tr.tabschema") + buildTableCondition("tr.tabname");
		}
		if (options.isImportStoredProcedures()) {
			// Routines of types 'P' and 'F' are included only when stored procedure import is on.
			sql += " UNION SELECT r.routinename AS name, r.alter_time AS modify_date FROM syscat.routines r WHERE r.routinetype IN('P', 'F') " + buildSchemaCondition("r.routineschema");
		}
		// Sequences are always included, and this branch closes the derived table aliased f that
		// the outer SELECT counts from.
		sql += " UNION SELECT s.seqname AS name, s.alter_time AS modify_date FROM syscat.sequences s WHERE s.seqtype IN('I','S') " + buildSchemaCondition("s.seqschema") + ") AS f";
		return getChecksumData(sql);
	}

	@Override
	public List<String> buildQueryRandom(Connection conn, final String tablePath, String columnNamesSql, String conditionSql, long rowNumber) throws MIRException {
		return null;
	}

}
