/*
 * Checks the router connection, whose URL names an XML configuration instead of an environment.
 * setUp writes two environment files, each with an empty table T, and then a configuration that
 * names them as servers one and two. The configuration has four rules: toTwo sends everything to
 * two, byRegexp chooses by matching the SQL, byClass hands the choice to a Java class, and retry
 * uses one with toTwo as its error fallback. toTwo is also the default rule. Each test works
 * through the router and then counts rows over a direct connection, which shows where the
 * statements went.
 */
package belretix.jdbc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 24-26: the router over two environments, servers "one" and "two", each with a table T.
 */
class OdxJDBCRouterTest {

	@TempDir
	Path dir;
	Path env1, env2, config;

	@BeforeEach
	void setUp() throws Exception {
		Class.forName("belretix.jdbc.OdxJDBCDriver");
		env1 = dir.resolve("one.xml");
		env2 = dir.resolve("two.xml");
		for (Path env : new Path[] { env1, env2 }) {
			Files.writeString(env, "<environment/>");
			// Each table is created over a direct connection, before any router exists.
			try (Connection c = DriverManager.getConnection("jdbc:belretix:" + env);
					Statement s = c.createStatement()) {
				s.executeUpdate("CREATE TABLE T (A VARCHAR(20))");
			}
		}
		config = dir.resolve("router.xml");
		// The DELETE condition names server nosuch, which the servers section does not define.
		Files.writeString(config, "<ir:config xmlns:ir=\"OdxJDBCIR\"><servers>"
				+ server("one", env1) + server("two", env2) + "</servers><rules>"
				+ "<rule><name>toTwo</name><type>DEFAULTSERVER</type><defaultServer>two</defaultServer></rule>"
				+ "<rule><name>byRegexp</name><type>REGEXP</type><conditions>"
				+ "<condition><regexp>^DELETE</regexp><server>nosuch</server></condition><condition>"
				+ "<regexp>^INSERT</regexp><server>two</server></condition></conditions>"
				+ "<defaultServer>one</defaultServer></rule>"
				+ "<rule><name>byClass</name><type>JAVA</type>"
				+ "<className>belretix.jdbc.TestRouterRule</className></rule>"
				+ "<rule><name>retry</name><type>DEFAULTSERVER</type><defaultServer>one</defaultServer>"
				+ "<onErrorRule>toTwo</onErrorRule></rule>"
				+ "<defaultRule>toTwo</defaultRule></rules></ir:config>");
	}

	private static String server(String name, Path env) {
		// Builds one server entry whose connection string is a direct URL to the given
		// environment.
		return "<server><name>" + name + "</name><jdbcDriver>belretix.jdbc.OdxJDBCDriver</jdbcDriver>"
				+ "<connectionString>jdbc:belretix:" + env + "</connectionString></server>";
	}

	private Connection router(String option) throws SQLException {
		// The option text is appended right after the configuration path, so it is either empty or
		// begins with a semicolon.
		return DriverManager.getConnection("jdbc:belretix:router:" + config + option);
	}

	/** Reads the environment directly, not through the router. */
	private static int count(Path env, String table) throws SQLException {
		// The count bypasses the router, so it shows where rows actually landed.
		try (Connection c = DriverManager.getConnection("jdbc:belretix:" + env);
				ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM " + table)) {
			rs.next();
			return rs.getInt(1);
		}
	}

	@Test
	void defaultServerRuleSendsStatementsToItsServer() throws Exception {
		// With no RULE option, the default rule toTwo applies.
		try (Connection c = router("")) {
			Statement s = c.createStatement();
			// A router statement reports the usual defaults: no timeout, fetch size, row limit or
			// field limit, and a forward-only result type.
			assertEquals(List.of(0, 0, 0, 0, ResultSet.TYPE_FORWARD_ONLY), List.of(s.getQueryTimeout(),
					s.getFetchSize(), s.getMaxRows(), s.getMaxFieldSize(), s.getResultSetType()));
			assertFalse(s.isClosed());
			assertEquals(1, s.executeUpdate("INSERT INTO T VALUES ('a')"));
		}
		assertEquals(0, count(env1, "T"));
		assertEquals(1, count(env2, "T"));
	}

	@Test
	void regexpRuleSendsMatchToConditionServerAndRestToDefault() throws Exception {
		try (Connection c = router(";RULE=byRegexp")) {
			Statement s = c.createStatement();
			s.executeUpdate("INSERT INTO T VALUES ('a')");
			// The SELECT matches no condition, so it goes to the default server one, where T is
			// empty; the count is 0 even though an insert just ran.
			ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM T");
			rs.next();
			assertEquals(0, rs.getInt(1));
			// DELETE matches the first condition, whose server nosuch is undefined; the statement
			// still reports 0 rows.
			assertEquals(0, s.executeUpdate("DELETE FROM T"));
		}
		// Only the INSERT, matched by the second condition, reached two.
		assertEquals(1, count(env2, "T"));
	}

	@Test
	void javaRuleChoosesServerAndRewritesSql() throws Exception {
		try (Connection c = router(";RULE=byClass")) {
			// ANY names no table, yet the row ends up in two's T, so the class both chose two and
			// replaced the table name.
			c.createStatement().executeUpdate("INSERT INTO ANY VALUES ('j')");
		}
		assertEquals(0, count(env1, "T"));
		assertEquals(1, count(env2, "T"));
	}

	@Test
	void failedStatementRunsAgainThroughOnErrorRule() throws Exception {
		// U exists only in two, so any statement on U that runs on one fails.
		try (Connection c = DriverManager.getConnection("jdbc:belretix:" + env2)) {
			c.createStatement().executeUpdate("CREATE TABLE U (A VARCHAR(20))");
		}
		try (Connection c = router(";RULE=retry")) {
			// retry sends the statement to one, where U is missing, and the failure reruns it
			// through toTwo.
			c.createStatement().executeUpdate("INSERT INTO U VALUES ('r')");
			PreparedStatement p = c.prepareStatement("INSERT INTO U VALUES (?)");
			p.setString(1, "p");
			assertEquals(1, p.executeUpdate());
			p = c.prepareStatement("INSERT INTO U VALUES (?)");
			// The stream parameter is rerun as well, so its single byte must still reach two after
			// the first attempt failed.
			p.setAsciiStream(1, new ByteArrayInputStream(new byte[] { 's' }), 1);
			assertEquals(1, p.executeUpdate());
		}
		// All three inserts end up in two: the plain one, the prepared one with a string, and the
		// prepared one with a stream.
		assertEquals(3, count(env2, "U"));
	}

	@Test
	void preparedStatementThroughRouter() throws Exception {
		try (Connection c = router("")) {
			PreparedStatement p = c.prepareStatement("INSERT INTO T VALUES (?)");
			p.setString(1, "p");
			assertEquals(1, p.executeUpdate());
			p.setString(1, "b");
			p.addBatch();
			p.setString(1, "c");
			p.addBatch();
			// The batch also goes through the router, and each entry counts one row.
			assertArrayEquals(new int[] { 1, 1 }, p.executeBatch());
		}
		try (Connection c = DriverManager.getConnection("jdbc:belretix:" + env2);
				ResultSet rs = c.createStatement().executeQuery("SELECT A FROM T")) {
			rs.next();
			assertEquals("p", rs.getString(1));
		}
	}

	@Test
	void unknownRuleBadOptionBadFileAndStrictRefusalAreErrors() throws Exception {
		SQLException e = assertThrows(SQLException.class, () -> router(";RULE=nosuch"));
		// The code and the message are checked together.
		assertEquals("25545 Unknown rule name: nosuch", e.getErrorCode() + " " + e.getMessage());
		// USER is not an accepted router option.
		assertEquals(25544, assertThrows(SQLException.class, () -> router(";USER=x")).getErrorCode());
		// A refused setting returns its pooled connection, so the pool of one serves each statement.
		Files.writeString(config, Files.readString(config).replace("<servers>", "<global><connectionPooling>"
				+ "<maxActive>1</maxActive><whenExhaustedAction>FAIL</whenExhaustedAction>"
				+ "</connectionPooling></global><servers>"));
		// The router itself accepts setAutoCommit(false); the refusal comes when each statement
		// runs. With maxActive 1 and FAIL, the second pass would fail for lack of a connection if
		// the first pass had kept it, so seeing the same code twice shows the connection was
		// returned.
		try (Connection c = router(";strict")) {
			c.setAutoCommit(false);
			for (int i = 0; i < 2; i++)
				assertEquals(25509, assertThrows(SQLException.class,
						() -> c.createStatement().execute("SELECT A FROM T")).getErrorCode());
		}
		// A missing configuration file and a file that is not XML give the same code.
		assertEquals(25543, assertThrows(SQLException.class,
				() -> DriverManager.getConnection("jdbc:belretix:router:" + dir.resolve("none.xml"))).getErrorCode());
		Files.writeString(config, "not xml");
		assertEquals(25543, assertThrows(SQLException.class, () -> router("")).getErrorCode());
	}
}
