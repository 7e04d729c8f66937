/*
 * Data type fields shared by columns, arguments and sequences, all left to the loading subclass to
 * fill: the numbers default to 0 and the names to null. Position here is an int, while key and
 * index members keep a short.
 */
package MITI.bridges.jdbc4.Import.database.objects;

/**
 * A database object with a data type: a column, an argument or a sequence.
 */
public abstract class TypedObject extends DatabaseObject {

	private String typeName;
	private String typeDisplayName;
	private int size;
	private int scale;
	private int position;

	protected TypedObject(String catalogName, String schemaName, String name) {
		super(catalogName, schemaName, name);
	}

	public String getTypeName() { return typeName; }
	public void setTypeName(String typeName) { this.typeName = typeName; }
	public void setTypeDisplayName(String typeDisplayName) { this.typeDisplayName = typeDisplayName; }
	public int getSize() { return size; }
	public void setSize(int size) { this.size = size; }
	public int getScale() { return scale; }
	public void setScale(int scale) { this.scale = scale; }
	public int getPosition() { return position; }
	public void setPosition(int position) { this.position = position; }
}
