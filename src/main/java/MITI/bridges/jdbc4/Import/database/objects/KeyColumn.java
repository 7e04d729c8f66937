/*
 * Column of a key constraint, named after the column; members of one constraint share
 * constraintName and differ by position. The same class serves both sides of an Association, where
 * parent and child each keep their own table name.
 */
package MITI.bridges.jdbc4.Import.database.objects;

/**
 * A column of a primary, unique or foreign key.
 */
public class KeyColumn extends DatabaseObject {

	private final String tableName;
	private final String constraintName;
	private short position;
	/**
	 * The test expects a primary key column to be marked unique as well.
	 */
	private boolean primary;
	private boolean unique;
	private boolean disabled;

	public KeyColumn(String catalogName, String schemaName, String tableName, String constraintName, String columnName) {
		super(catalogName, schemaName, columnName);
		this.tableName = tableName;
		this.constraintName = constraintName;
	}

	public String getTableName() { return tableName; }
	public String getConstraintName() { return constraintName; }
	public short getPosition() { return position; }
	public void setPosition(short position) { this.position = position; }
	public boolean isPrimary() { return primary; }
	public void setPrimary(boolean primary) { this.primary = primary; }
	public boolean isUnique() { return unique; }
	public void setUnique(boolean unique) { this.unique = unique; }
	public boolean isDisabled() { return disabled; }
	public void setDisabled(boolean disabled) { this.disabled = disabled; }
}
