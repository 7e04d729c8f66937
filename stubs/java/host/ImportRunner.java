// Stand-in for the host program that loads the bridge: a short command-line runner.
//   import | checksum | sample SCHEMA TABLE N, then key=value import options.
package host;

import MITI.MIRException;
import MITI.bridges.jdbc4.Import.database.db2.Db2DatabaseImporter;
import MITI.bridges.jdbc4.Import.options.ImportOptions;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class ImportRunner {

	public static void main(String[] args) throws Exception {
		Properties properties = new Properties();
		List<String> words = new ArrayList<String>();
		for (String arg : args) {
			int eq = arg.indexOf('=');
			if (eq > 0) properties.setProperty(arg.substring(0, eq), arg.substring(eq + 1));
			else words.add(arg);
		}
		Db2DatabaseImporter importer = null;
		try {
			importer = new Db2DatabaseImporter(new ImportOptions(properties));
			switch (words.isEmpty() ? "" : words.get(0)) {
			case "import":
				importer.loadDatabase();
				System.out.println("Database " + importer.getDbName() + " type=" + importer.getDbType() + " instance=" + importer.getDomainName()
						+ " host=" + importer.getHostName() + " minDate=" + importer.getMinDate() + " maxDate=" + importer.getMaxDate());
				for (Object schema : importer.getSchemas().values()) print("  ", schema);
				break;
			case "checksum":
				System.out.println(importer.loadChecksumData());
				break;
			case "sample":
				String sql = importer.getDataQueryTemplate().replace("@columns", "*")
						.replace("@from", importer.buildQueryTableName(words.get(1), words.get(2))).replace("@recordsLimit", words.get(3));
				System.out.println(sql);
				try (Statement stmt = importer.getConnection().createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
					while (rs.next()) {
						StringBuilder row = new StringBuilder();
						for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) row.append(i > 1 ? " | " : "").append(rs.getString(i));
						System.out.println(row);
					}
				}
				break;
			default:
				System.err.println("usage: import | checksum | sample SCHEMA TABLE N, then key=value options (url=..., see README)");
				System.exit(2);
			}
		} catch (MIRException ex) {
			System.err.println("Error: " + ex.getMessage());
			System.exit(1);
		} finally {
			if (importer != null) importer.close();
		}
	}

	/**
	 * Prints a model object's set values on one line, then its child objects indented.
	 */
	private static void print(String indent, Object object) throws IllegalAccessException {
		StringBuilder line = new StringBuilder(object.getClass().getSimpleName());
		List<Object> children = new ArrayList<Object>();
		for (Class<?> type = object.getClass(); type != Object.class; type = type.getSuperclass()) {
			for (Field field : type.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers())) continue;
				field.setAccessible(true);
				Object value = field.get(object);
				Collection<?> items = value instanceof Map ? ((Map<?, ?>) value).values() : value instanceof Collection ? (Collection<?>) value : Collections.singleton(value);
				if (!items.isEmpty() && items.stream().allMatch(ImportRunner::isModel)) children.addAll(items);
				else if (value != null && !items.isEmpty()) line.append(' ').append(field.getName()).append('=').append(value);
			}
		}
		System.out.println(indent + line);
		for (Object child : children) print(indent + "  ", child);
	}

	private static boolean isModel(Object value) {
		return value != null && !(value instanceof Enum) && value.getClass().getPackage().getName().endsWith(".objects");
	}
}
