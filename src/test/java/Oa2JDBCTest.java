/*
 * Drives a whole session through the static Oa2JDBC calls, which take and return text as byte
 * arrays and pass JDBC objects along as handles. The test connects to a fresh environment file,
 * then creates and fills a table. It reads a result's column metadata and rows, catches a failing
 * query and reads its code, message and location, and then closes the statement and the
 * connection. Each call takes a handle that an earlier call returned, so the steps must run in
 * this order. The trace file is switched between the insert and the select, so the final checks
 * can show which file saw which statement.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import belretix.client.OdxCLJTrace;
import belretix.jdbc.OdxJDBCResultSetMetaData;

/**
 * Job 27: the static bridge from getConnection through metadata, rows and errors to disconnect.
 */
class Oa2JDBCTest {

	@TempDir
	Path dir;

	@Test
	void bridge() throws Exception {
		Path env = dir.resolve("test.xml");
		Files.writeString(env, "<environment/>");
		// The first trace file; the later setTraceFile replaces it, so the select must not appear
		// here.
		Oa2JDBC.setTraceFile(dir.resolve("one.trc").toString().getBytes());
		// The URL is the environment's path after the jdbc:belretix: prefix, and
		// getEnvironmentFile gives that path back unchanged.
		Connection conn = Oa2JDBC.getConnection(("jdbc:belretix:" + env).getBytes(), "a='b'".getBytes());
		assertEquals(env.toString(), new String(Oa2JDBC.getEnvironmentFile(conn)));
		Statement stmt = Oa2JDBC.createStatement(conn);
		assertFalse(Oa2JDBC.execute(stmt, "CREATE TABLE T (ID INTEGER, NAME VARCHAR(20))".getBytes()));
		Oa2JDBC.execute(stmt, "INSERT INTO T VALUES (1, 'one'), (2, NULL)".getBytes());
		// The one INSERT statement adds two rows, and both are in the update count.
		assertEquals(2, Oa2JDBC.getUpdateCount(stmt));
		Oa2JDBC.setTraceFile(dir.resolve("two.trc").toString().getBytes());

		assertTrue(Oa2JDBC.execute(stmt, "SELECT ID, NAME FROM T ORDER BY ID".getBytes()));
		ResultSet rs = Oa2JDBC.getResultSet(stmt);
		OdxJDBCResultSetMetaData md = (OdxJDBCResultSetMetaData) Oa2JDBC.getResultSetMetaData(rs);
		assertEquals(2, Oa2JDBC.getResultColumnCount(md));
		// Column 2 is NAME, and its environment is reported as test, the environment file test.xml
		// without its ending.
		assertEquals("test", new String(Oa2JDBC.getResultColumnEnvironment(md, 2)));
		assertEquals("T", new String(Oa2JDBC.getResultColumnTable(md, 2)));
		assertEquals("NAME", new String(Oa2JDBC.getResultColumnName(md, 2)));
		assertEquals(Types.VARCHAR, Oa2JDBC.getResultColumnDatatype(md, 2));
		// VARCHAR(20) gives 20 both as the length and as the requested length, with a single
		// occurrence.
		assertEquals(20, Oa2JDBC.getResultColumnLength(md, 2));
		assertEquals(20, Oa2JDBC.getResultColumnReqLength(md, 2));
		assertEquals(1, Oa2JDBC.getResultColumnOccur(md, 2));

		assertTrue(Oa2JDBC.nextRow(rs));
		assertEquals(1, Oa2JDBC.getInt(rs, 1));
		assertEquals("one", new String(Oa2JDBC.getString(rs, 2)));
		assertTrue(Oa2JDBC.nextRow(rs));
		// The second row's NAME was inserted as NULL, so getString gives null and wasNull then
		// confirms it.
		assertNull(Oa2JDBC.getString(rs, 2));
		assertTrue(Oa2JDBC.wasNull(rs));
		assertFalse(Oa2JDBC.nextRow(rs));
		Oa2JDBC.closeResultSet(rs);

		try {
			// The missing table must raise an exception; the catch reads the failure back through
			// the same bridge, with a nonzero code and a message that names the table.
			Oa2JDBC.execute(stmt, "SELECT * FROM NOSUCH".getBytes());
			fail("no error");
		} catch (Exception e) {
			assertNotEquals(0, Oa2JDBC.getErrorCode(e));
			assertTrue(new String(Oa2JDBC.getErrorMessage(e)).contains("NOSUCH"));
			assertNotNull(Oa2JDBC.getErrorLocation(e));
		}
		Oa2JDBC.closeStatement(stmt);
		Oa2JDBC.disconnect(conn);
		assertTrue(conn.isClosed());
		// Both log writers are cleared before the files are read, so no further output reaches
		// them and later tests in the same JVM run without a trace.
		DriverManager.setLogWriter(null);
		OdxCLJTrace.setLogWriter((PrintWriter) null);
		// a second setTraceFile moves the trace to the new file
		assertTrue(Files.readString(dir.resolve("two.trc")).contains("executeSQL: SELECT ID"));
		assertFalse(Files.readString(dir.resolve("one.trc")).contains("SELECT ID"));
	}
}
