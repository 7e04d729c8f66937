/*
 * Routine found by schema, package and name in findProcedure; the test shows kind as PROCEDURE or
 * FUNCTION, arguments arrive in order through addArgument, and the SQL text stays null unless
 * routine code was loaded.
 */
package MITI.bridges.jdbc4.Import.database.objects;

import java.util.ArrayList;
import java.util.List;

/**
 * A stored procedure or function, possibly bound to a package.
 */
public class Procedure extends DatabaseObject {

	private final String packageName;
	private final String kind;
	private SqlText sqlText;
	private final List<Argument> arguments = new ArrayList<Argument>();

	public Procedure(String catalogName, String schemaName, String packageName, String name, String kind) {
		super(catalogName, schemaName, name);
		this.packageName = packageName;
		this.kind = kind;
	}

	public String getPackageName() { return packageName; }
	public String getKind() { return kind; }
	public SqlText getSqlText() { return sqlText; }
	public void setSqlText(SqlText sqlText) { this.sqlText = sqlText; }
	public List<Argument> getArguments() { return arguments; }
}
