/*
 * Stands for one indexed column: the object's name is the column name, and the table and index
 * names tie it to a classifier through addIndexMember. Members of one index share indexName and
 * qualifier and differ by position; the test prints them as qualifier.index.column.
 */
package MITI.bridges.jdbc4.Import.database.objects;

/**
 * A column of an index, joined to the index's table.
 */
public class IndexMember extends DatabaseObject {

	private final String tableName;
	private final String indexName;
	private String indexQualifier;
	/**
	 * Place of the column within its index; 0 until set, while the test expects values from 1.
	 */
	private short position;
	private boolean unique;
	private boolean clustered;
	/**
	 * False until set, so a member never given a direction reads as descending.
	 */
	private boolean ascending;

	public IndexMember(String catalogName, String schemaName, String tableName, String indexName, String columnName) {
		super(catalogName, schemaName, columnName);
		this.tableName = tableName;
		this.indexName = indexName;
	}

	public String getTableName() { return tableName; }
	public String getIndexName() { return indexName; }
	public String getIndexQualifier() { return indexQualifier; }
	public void setIndexQualifier(String indexQualifier) { this.indexQualifier = indexQualifier; }
	public short getPosition() { return position; }
	public void setPosition(short position) { this.position = position; }
	public boolean isUnique() { return unique; }
	public void setUnique(boolean unique) { this.unique = unique; }
	public boolean isClustered() { return clustered; }
	public void setClustered(boolean clustered) { this.clustered = clustered; }
	public boolean isAscending() { return ascending; }
	public void setAscending(boolean ascending) { this.ascending = ascending; }
}
