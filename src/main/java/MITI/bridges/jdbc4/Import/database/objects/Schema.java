/*
 * Top of the model, keyed by name in the importer's map; the constructor passes the name as both
 * schema and name, so getSchemaName equals getName. Classifiers sit in a name-sorted map where a
 * repeated name replaces the earlier entry, while synonyms, procedures and sequences are lists in
 * arrival order.
 */
package MITI.bridges.jdbc4.Import.database.objects;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Schema extends DatabaseObject {

	private boolean system;
	private final Map<String, Classifier> classifiers = new TreeMap<String, Classifier>();
	private final List<Synonym> synonyms = new ArrayList<Synonym>();
	private final List<Procedure> procedures = new ArrayList<Procedure>();
	private final List<Sequence> sequences = new ArrayList<Sequence>();

	public Schema(String catalogName, String name) {
		super(catalogName, name, name);
	}

	public boolean isSystem() { return system; }
	public void setSystem(boolean system) { this.system = system; }
	public Map<String, Classifier> getClassifiers() { return classifiers; }
	public List<Synonym> getSynonyms() { return synonyms; }
	public List<Procedure> getProcedures() { return procedures; }
	public List<Sequence> getSequences() { return sequences; }
}
