/*
 * Holds one routine argument that addArgument files by schema, package and procedure name; kind
 * stays null until set, and the test shows a function's return value as an OUT argument at
 * position 0 with no name.
 */
package MITI.bridges.jdbc4.Import.database.objects;

/**
 * An argument of a procedure or function.
 */
public class Argument extends TypedObject {

	public enum ArgumentType { IN, OUT, IN_OUT }

	private final String packageName;
	private final String procedureName;
	private final String canonicalName;
	private ArgumentType kind;

	public Argument(String catalogName, String schemaName, String packageName, String procedureName, String name, String canonicalName) {
		super(catalogName, schemaName, name);
		this.packageName = packageName;
		this.procedureName = procedureName;
		this.canonicalName = canonicalName;
	}

	public String getPackageName() { return packageName; }
	public String getProcedureName() { return procedureName; }
	public ArgumentType getKind() { return kind; }
	public void setKind(ArgumentType kind) { this.kind = kind; }
}
