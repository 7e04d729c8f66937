/*
 * Created once per name and owner table by registerTrigger, which adds one event per catalog row.
 * The EnumSet keeps events in declaration order and drops repeats, so INSERT then UPDATE prints
 * [INSERT, UPDATE]. Every field but the events and the comment is fixed by the first row seen for
 * that trigger.
 */
package MITI.bridges.jdbc4.Import.database.objects;

import java.util.EnumSet;
import java.util.Set;

/**
 * A trigger of a table or view, with every event it fires on.
 */
public class Trigger extends DatabaseObject {

	public enum TriggerOwnerType { TABLE, VIEW }

	public enum TriggerEventType { INSERT, UPDATE, DELETE, UNDEFINED }

	private final TriggerOwnerType ownerType;
	/**
	 * Held as a byte; the test shows positions 0, 1 and 2.
	 */
	private final byte position;
	private final String source;
	private final boolean disabled;
	private final Set<TriggerEventType> events = EnumSet.noneOf(TriggerEventType.class);

	public Trigger(String catalogName, String schemaName, String name, String comment, TriggerOwnerType ownerType, byte position, String source, boolean disabled) {
		super(catalogName, schemaName, name);
		setComment(comment);
		this.ownerType = ownerType;
		this.position = position;
		this.source = source;
		this.disabled = disabled;
	}

	public TriggerOwnerType getOwnerType() { return ownerType; }
	public byte getPosition() { return position; }
	public String getSource() { return source; }
	public Set<TriggerEventType> getEvents() { return events; }
}
