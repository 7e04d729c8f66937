/*
 * Alias that addSynonym attaches to its schema; the target's schema and name are kept as given,
 * with no lookup of the target among the imported tables.
 */
package MITI.bridges.jdbc4.Import.database.objects;

/**
 * An alias of another table.
 */
public class Synonym extends DatabaseObject {

	private final String targetCatalogName;
	private final String targetSchemaName;
	private final String targetName;

	public Synonym(String catalogName, String schemaName, String name, String targetCatalogName, String targetSchemaName, String targetName) {
		super(catalogName, schemaName, name);
		this.targetCatalogName = targetCatalogName;
		this.targetSchemaName = targetSchemaName;
		this.targetName = targetName;
	}

	public String getTargetSchemaName() { return targetSchemaName; }
	public String getTargetName() { return targetName; }
}
