/*
 * Pairs a referenced key column with the referencing one; addForeignKeyColumn files it under the
 * child's table, so a foreign key over two columns gives two Associations, each carrying the
 * child's position.
 */
package MITI.bridges.jdbc4.Import.database.objects;

/**
 * One column pair of a foreign key: the parent (referenced) column and the child column.
 */
public class Association {

	/**
	 * Both rules stay null until set; the test reads UNSPECIFIED, CASCADE and SET_NULL from the
	 * catalog.
	 */
	public enum RuleType { UNSPECIFIED, CASCADE, SET_NULL, NONE }

	private final KeyColumn parent;
	private final KeyColumn child;
	private RuleType deleteRule;
	private RuleType updateRule;
	private boolean disabled;

	public Association(KeyColumn parent, KeyColumn child) {
		this.parent = parent;
		this.child = child;
	}

	public KeyColumn getParent() { return parent; }
	public KeyColumn getChild() { return child; }
	public RuleType getDeleteRule() { return deleteRule; }
	public void setDeleteRule(RuleType deleteRule) { this.deleteRule = deleteRule; }
	public RuleType getUpdateRule() { return updateRule; }
	public void setUpdateRule(RuleType updateRule) { this.updateRule = updateRule; }
	public boolean isDisabled() { return disabled; }
	public void setDisabled(boolean disabled) { this.disabled = disabled; }
}
