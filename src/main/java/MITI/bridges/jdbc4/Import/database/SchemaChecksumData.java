package MITI.bridges.jdbc4.Import.database;

import java.util.Date;

/**
 * The number of objects in the imported scope and the time of their latest change.
 */
public class SchemaChecksumData {

	private final long count;
	private final Date lastModified;

	public SchemaChecksumData(long count, Date lastModified) {
		this.count = count;
		this.lastModified = lastModified;
	}

	public long getCount() { return count; }
	public Date getLastModified() { return lastModified; }

	@Override
	public String toString() {
		return "count=" + count + " lastModified=" + lastModified;
	}
}
