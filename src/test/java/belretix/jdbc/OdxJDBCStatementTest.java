package belretix.jdbc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import belretix.TestEnvironment;

class OdxJDBCStatementTest
{
	@TempDir
	Path dir;

	// job 14
	@Test
	void updateCountsAndErrors() throws Exception
	{
		try(Connection conn = TestEnvironment.connect(dir); Statement stmt = conn.createStatement())
		{
			assertEquals(0, stmt.executeUpdate("CREATE TABLE T14 (A INTEGER)"));
			assertEquals(1, stmt.executeUpdate("INSERT INTO T14 VALUES (1)"));
			assertEquals(2, stmt.executeUpdate("INSERT INTO T14 VALUES (2), (3)"));
			assertEquals(2, stmt.executeUpdate("UPDATE T14 SET A = A + 10 WHERE A > 1"));
			assertFalse(stmt.execute("DELETE FROM T14 WHERE A = 1"));
			assertEquals(1, stmt.getUpdateCount());
			assertFalse(stmt.getMoreResults());
			assertEquals(-1, stmt.getUpdateCount());
			assertTrue(stmt.execute("SELECT A FROM T14"));
			assertEquals(-1, stmt.getUpdateCount());
			assertFalse(stmt.getMoreResults());
			// the zone is kept as given, so the timestamp is read in Tokyo time
			stmt.execute("set TIMEZONE Asia/Tokyo");
			ResultSet rs = stmt.executeQuery("SELECT TIMESTAMP '2024-01-02 03:04:05'");
			assertTrue(rs.next());
			assertEquals(Instant.parse("2024-01-01T18:04:05Z"), rs.getTimestamp(1).toInstant());
			SQLException ex = assertThrows(SQLException.class, () -> stmt.executeUpdate("INSERT INTO NO_SUCH_TABLE VALUES (1)"));
			assertNotEquals(0, ex.getErrorCode());
			assertFalse(ex.getMessage().isBlank());
		}
	}

	// job 20
	@Test
	void queryTimeoutGivesHYT00() throws Exception
	{
		try(Connection conn = TestEnvironment.connect(dir); Statement stmt = conn.createStatement())
		{
			stmt.setQueryTimeout(1);
			SQLException ex = assertThrows(SQLException.class, () -> stmt.executeQuery(
				"SELECT COUNT(*) FROM SYSTEM_RANGE(1, 100000) A, SYSTEM_RANGE(1, 100000) B"));
			assertEquals("HYT00", ex.getSQLState());
		}
	}

	// job 21
	@Test
	void qualifyCounts() throws Exception
	{
		try(Connection conn = TestEnvironment.connect(dir); Statement stmt = conn.createStatement())
		{
			stmt.executeUpdate("CREATE TABLE T21 (A INTEGER)");
			stmt.executeUpdate("INSERT INTO T21 VALUES (1), (2), (3), (4)");
			OdxJDBCStatement odx = (OdxJDBCStatement) stmt;
			assertFalse(odx.execute("QUALIFY T21 WHERE A > 1"));
			assertEquals(3, odx.getUpdateCount());
			assertEquals(3, odx.getQualifyingCount());
			assertArrayEquals(new long[] { 3, 3, 3 }, odx.getQualifyCounts());
			// the status of the last execute stays after its rows are read and the connection is freed
			java.sql.ResultSet rs = odx.executeQuery("SELECT A FROM T21");
			while(rs.next());
			assertEquals(1, odx.getBelretixStatus()[belretix.client.OdxCLJStatus.STATUS_COLUMN_COUNT]);
		}
	}
}
