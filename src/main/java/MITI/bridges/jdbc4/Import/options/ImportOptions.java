package MITI.bridges.jdbc4.Import.options;

import java.util.Properties;
import java.util.StringJoiner;

/**
 * Import options, read from properties; the README lists the keys and their defaults.
 */
public class ImportOptions {

	private final Properties properties;

	public ImportOptions(Properties properties) {
		this.properties = properties;
	}

	public String getUrl() { return properties.getProperty("url"); }
	public String getUser() { return properties.getProperty("user"); }
	public String getPassword() { return properties.getProperty("password"); }
	public String getCatalog() { return properties.getProperty("catalog", ""); }
	public boolean isSystemObjectsImport() { return flag("systemObjects", false); }
	public boolean isImportIndexes() { return flag("indexes", true); }
	public boolean isImportStoredProcedures() { return flag("procedures", true); }
	public boolean isImportStoredProceduresCode() { return flag("procedureCode", false); }
	public int getFetchSize() { return Integer.parseInt(properties.getProperty("fetchSize", "100")); }

	public String getSchemasFilter(String column) {
		return filter(column, properties.getProperty("schemas"));
	}

	public String getTablesFilter(String column) {
		return filter(column, properties.getProperty("tables"));
	}

	private boolean flag(String key, boolean defaultValue) {
		return Boolean.parseBoolean(properties.getProperty(key, String.valueOf(defaultValue)));
	}

	/**
	 * "" without names, else "AND column IN ('A', 'B') ": the statements are plain, so each name is
	 * a literal with its quotes doubled.
	 */
	private static String filter(String column, String names) {
		if (names == null || names.trim().isEmpty()) {
			return "";
		}
		StringJoiner in = new StringJoiner(", ", "AND " + column + " IN (", ") ");
		for (String name : names.split(",")) {
			in.add("'" + name.trim().replace("'", "''") + "'");
		}
		return in.toString();
	}
}
