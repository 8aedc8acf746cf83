/*
 * Checks connection behaviour below the JDBC layer, each test on a fresh environment in a
 * temporary folder. The three tests cover a global pooling shutdown that invalidates a connection
 * still open, a row limit that caps both the rows read and the allowed fetch size, and two
 * statements of one connection holding open results at once. Errors are checked by the codes
 * defined in OdxCLJException, not by message text.
 */
package belretix.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import belretix.jdbc.OdxJDBCDriver;
import belretix.TestEnvironment;

class OdxCLJConnectionTest
{
	@TempDir
	Path dir;

	// job 23
	@Test
	void closeConnectionPoolingClosesOpenConnections() throws Exception
	{
		try(Connection conn = TestEnvironment.connect(dir))
		{
			// The query runs first, so the connection is in use when pooling is closed underneath
			// it; the try block still closes it afterwards.
			conn.createStatement().executeQuery("SELECT 1").next();
			OdxJDBCDriver.closeConnectionPooling();
			// The next call on the old connection is where the effect shows.
			SQLException ex = assertThrows(SQLException.class, () -> conn.createStatement());
			assertEquals(OdxCLJException.DL_MSG_CONNECTION_NOT_OPEN, ex.getErrorCode());
		}
	}

	// job 16
	@Test
	void maxRowsLimitsResultAndFetchSize() throws Exception
	{
		try(Connection conn = TestEnvironment.connect(dir); Statement stmt = conn.createStatement())
		{
			stmt.executeUpdate("CREATE TABLE T16 (A INTEGER)");
			stmt.executeUpdate("INSERT INTO T16 VALUES (1), (2), (3), (4), (5)");
			// With a limit of 2, the five inserted rows are cut to two.
			stmt.setMaxRows(2);
			ResultSet rs = stmt.executeQuery("SELECT A FROM T16");
			int rows = 0;
			while(rs.next())
				rows++;
			assertEquals(2, rows);
			// A fetch size of 3, above the row limit of 2, is refused with the
			// incorrect-fetch-size code.
			SQLException ex = assertThrows(SQLException.class, () -> stmt.setFetchSize(3));
			assertEquals(OdxCLJException.DL_MSG_INCORRECT_FETCH_SIZE, ex.getErrorCode());
		}
	}

	// each statement with an open result holds its own pooled native connection
	@Test
	void twoOpenResultsOfOneConnection() throws Exception
	{
		try(Connection conn = TestEnvironment.connect(dir); Statement s1 = conn.createStatement(); Statement s2 = conn.createStatement())
		{
			s1.executeUpdate("CREATE TABLE TA (A INTEGER)");
			s1.executeUpdate("INSERT INTO TA VALUES (1), (2)");
			s1.executeUpdate("CREATE TABLE TB (B INTEGER)");
			s1.executeUpdate("INSERT INTO TB VALUES (10), (20)");
			// a fetch size of one keeps both cursors open while they are read in turn
			s1.setFetchSize(1);
			s2.setFetchSize(1);
			ResultSet ra = s1.executeQuery("SELECT A FROM TA ORDER BY A");
			ResultSet rb = s2.executeQuery("SELECT B FROM TB ORDER BY B");
			// The two results are read alternately, so each pass checks that neither cursor
			// disturbed the other: 1 with 10, then 2 with 20.
			for(int i = 1; i <= 2; i++)
			{
				assertTrue(ra.next());
				assertTrue(rb.next());
				assertEquals(i, ra.getInt(1));
				assertEquals(i * 10, rb.getInt(1));
			}
			assertFalse(ra.next());
			assertFalse(rb.next());
		}
	}
}
