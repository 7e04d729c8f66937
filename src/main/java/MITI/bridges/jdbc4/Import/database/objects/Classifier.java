/*
 * Acts as the owner that the importer's add methods look up by schema and name. Columns, key
 * columns, foreign key pairs and index members are appended to lists in arrival order, while
 * triggers live in a map sorted by trigger name so that several events of one trigger merge into a
 * single entry. A view's SQL text arrives through setSqlText, and a second call replaces the
 * first.
 */
package MITI.bridges.jdbc4.Import.database.objects;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A table, view or package, with the columns, keys, indexes, SQL text and triggers that join it.
 */
public class Classifier extends DatabaseObject {

	/**
	 * mirType is set by the loading subclass and is null until then.
	 */
	public enum ClassifierType { TABLE, VIEW, PACKAGE }

	private ClassifierType mirType;
	private SqlText sqlText;
	private final List<Feature> features = new ArrayList<Feature>();
	private final List<KeyColumn> keyColumns = new ArrayList<KeyColumn>();
	private final List<Association> foreignKeys = new ArrayList<Association>();
	private final List<IndexMember> indexMembers = new ArrayList<IndexMember>();
	private final Map<String, Trigger> triggers = new TreeMap<String, Trigger>();

	public Classifier(String catalogName, String schemaName, String name) {
		super(catalogName, schemaName, name);
	}

	public ClassifierType getMIRType() { return mirType; }
	public void setMIRType(ClassifierType mirType) { this.mirType = mirType; }
	public SqlText getSqlText() { return sqlText; }
	public void setSqlText(SqlText sqlText) { this.sqlText = sqlText; }
	public List<Feature> getFeatures() { return features; }
	public List<KeyColumn> getKeyColumns() { return keyColumns; }
	public List<Association> getForeignKeys() { return foreignKeys; }
	public List<IndexMember> getIndexMembers() { return indexMembers; }
	public Map<String, Trigger> getTriggers() { return triggers; }
}
