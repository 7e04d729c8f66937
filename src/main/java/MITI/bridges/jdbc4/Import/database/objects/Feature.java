/*
 * Column whose schema and table name decide, through addFeature, which classifier receives it;
 * type, size, scale and position come from TypedObject, and nullable is false until set.
 */
package MITI.bridges.jdbc4.Import.database.objects;

/**
 * A column of a table or view.
 */
public class Feature extends TypedObject {

	private final String tableName;
	private final String canonicalName;
	private boolean nullable;
	private String defaultValue;

	public Feature(String catalogName, String schemaName, String tableName, String name, String canonicalName) {
		super(catalogName, schemaName, name);
		this.tableName = tableName;
		this.canonicalName = canonicalName;
	}

	public String getTableName() { return tableName; }
	public boolean isNullable() { return nullable; }
	public void setNullable(boolean nullable) { this.nullable = nullable; }
	public void setDefaultValue(String defaultValue) { this.defaultValue = defaultValue; }
}
