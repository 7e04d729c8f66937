/*
 * Base of every imported object; the schema and name fixed here are the keys the importer uses to
 * find owners, while the comment is the only field that can change later.
 */
package MITI.bridges.jdbc4.Import.database.objects;

/**
 * Name, schema, catalog and comment shared by the imported database objects.
 */
public abstract class DatabaseObject {

	private final String catalogName;
	private final String schemaName;
	private final String name;
	private String comment;

	protected DatabaseObject(String catalogName, String schemaName, String name) {
		this.catalogName = catalogName;
		this.schemaName = schemaName;
		this.name = name;
	}

	public String getSchemaName() { return schemaName; }
	public String getName() { return name; }
	public String getComment() { return comment; }
	public void setComment(String comment) { this.comment = comment; }
}
