// Stand-in for a DB2 server: a JDBC driver for jdbc:db2standin:VERSION:SCRIPT. Each connection is a
// fresh in-memory HSQLDB in DB2 syntax mode, loaded from the SQL script SCRIPT. It rewrites DB2's
// "current server" register, which HSQLDB lacks, to CURRENT_CATALOG, and reports VERSION (such as
// 11.5) as the database version; everything else goes to HSQLDB unchanged.
package db2standin;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class Db2StandinDriver implements Driver {

	private static final String PREFIX = "jdbc:db2standin:";
	private static final Pattern CURRENT_SERVER = Pattern.compile("(?i)\\bcurrent\\s+server\\b");
	private static final AtomicInteger DATABASES = new AtomicInteger();

	static {
		try {
			DriverManager.registerDriver(new Db2StandinDriver());
		} catch (SQLException ex) {
			throw new ExceptionInInitializerError(ex);
		}
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		String[] versionAndScript = url.substring(PREFIX.length()).split(":", 2);
		String[] version = versionAndScript[0].split("\\.");
		String script;
		try {
			script = new String(Files.readAllBytes(Paths.get(versionAndScript[1])), StandardCharsets.UTF_8);
		} catch (IOException ex) {
			throw new SQLException("Cannot read the database script " + versionAndScript[1], ex);
		}
		Connection conn = DriverManager.getConnection("jdbc:hsqldb:mem:db2standin" + DATABASES.incrementAndGet() + ";sql.syntax_db2=true", "SA", "");
		try (Statement stmt = conn.createStatement()) {
			for (String sql : script.split(";\\s*(\\n|$)")) {
				if (!sql.isBlank()) stmt.execute(sql);
			}
		}
		return (Connection) wrap(conn, Connection.class, Integer.parseInt(version[0]), Integer.parseInt(version[1]));
	}

	/**
	 * A proxy that rewrites the SQL of execute and prepare calls, wraps the statements and the
	 * metadata that it returns, and answers the database version.
	 */
	private static Object wrap(Object target, Class<?> type, int major, int minor) {
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			String name = method.getName();
			if (name.equals("getDatabaseMajorVersion")) return major;
			if (name.equals("getDatabaseMinorVersion")) return minor;
			for (int i = 0; args != null && i < args.length && (name.startsWith("execute") || name.startsWith("prepare")); i++) {
				if (args[i] instanceof String) args[i] = CURRENT_SERVER.matcher((String) args[i]).replaceAll("CURRENT_CATALOG");
			}
			Object result;
			try {
				result = method.invoke(target, args);
			} catch (InvocationTargetException ex) {
				throw ex.getCause();
			}
			Class<?> returned = method.getReturnType();
			return Statement.class.isAssignableFrom(returned) || returned == DatabaseMetaData.class ? wrap(result, returned, major, minor) : result;
		});
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
