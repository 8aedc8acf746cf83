/*
 * Checks how the strict and relaxed URL options change which settings a connection accepts, that
 * the two options together are refused, and how the connection tracks its statements. The
 * statement list is private, so the test reads it by reflection from the m_jdbcStatements field;
 * renaming that field breaks the test.
 */
package belretix.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import belretix.TestEnvironment;

class OdxJDBCConnectionTest
{
	@TempDir
	Path dir;

	// job 13
	@Test
	void strictRelaxedCatalogAndClose() throws Exception
	{
		String url = TestEnvironment.url(dir);

		try(Connection strict = DriverManager.getConnection(url + ";strict"))
		{
			// Strict mode refuses both turning autocommit off and escape processing, each with its
			// own code.
			SQLException ex = assertThrows(SQLException.class, () -> strict.setAutoCommit(false));
			assertEquals(25509, ex.getErrorCode());
			ex = assertThrows(SQLException.class, () -> strict.createStatement().setEscapeProcessing(true));
			assertEquals(25500, ex.getErrorCode());
		}
		SQLException ex = assertThrows(SQLException.class, () -> DriverManager.getConnection(url + ";strict;relaxed"));
		assertEquals(11104, ex.getErrorCode());

		Connection conn = DriverManager.getConnection(url + ";relaxed");
		conn.setAutoCommit(false);
		conn.createStatement().setEscapeProcessing(true);
		// closed statements leave the connection's list; the open one stays until the connection closes
		conn.createStatement().close();
		conn.prepareStatement("SELECT 1").close();
		Field statements = OdxJDBCConnection.class.getDeclaredField("m_jdbcStatements");
		statements.setAccessible(true);
		// Of the three statements created, only the one left open is still listed.
		assertEquals(1, ((List<?>) statements.get(conn)).size());
		assertEquals(dir.resolve("test.xml").toAbsolutePath().toString(), conn.getCatalog());
		// After close, creating a statement fails with the code for a closed connection.
		conn.close();
		ex = assertThrows(SQLException.class, () -> conn.createStatement());
		assertEquals(25502, ex.getErrorCode());
	}
}
