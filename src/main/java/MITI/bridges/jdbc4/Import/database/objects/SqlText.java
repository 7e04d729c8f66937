/*
 * Source text routed by addSqlText: VIEW texts go to the classifier with the same schema and name,
 * every other type to a procedure matched along with packageName. The three-argument constructor
 * leaves the package null, which matches procedures without a package.
 */
package MITI.bridges.jdbc4.Import.database.objects;

/**
 * The SQL source of a view or of a procedure.
 */
public class SqlText extends DatabaseObject {

	public enum ObjectType { VIEW, PROCEDURE }

	private final String packageName;
	private ObjectType objectType;
	private String sqlText;

	public SqlText(String catalogName, String schemaName, String name) {
		this(catalogName, schemaName, name, null);
	}

	public SqlText(String catalogName, String schemaName, String name, String packageName) {
		super(catalogName, schemaName, name);
		this.packageName = packageName;
	}

	public String getPackageName() { return packageName; }
	public ObjectType getObjectType() { return objectType; }
	public void setObjectType(ObjectType objectType) { this.objectType = objectType; }
	public String getSqlText() { return sqlText; }
	public void setSqlText(String sqlText) { this.sqlText = sqlText; }
}
