package belretix.jdbc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import belretix.TestEnvironment;

class OdxJDBCPreparedStatementTest
{
	@TempDir
	Path dir;

	// job 18
	@Test
	void parametersEscapeAndBatches() throws Exception
	{
		try(Connection conn = TestEnvironment.connect(dir))
		{
			conn.createStatement().executeUpdate("CREATE TABLE T18 (NAME VARCHAR(20), N INTEGER, D DATE)");
			PreparedStatement ins = conn.prepareStatement("INSERT INTO T18 VALUES (?, ?, ?)");
			ins.setString(1, "O'Brien");
			ins.setInt(2, 7);
			ins.setDate(3, Date.valueOf("2024-01-02"));
			assertEquals(1, ins.executeUpdate());

			PreparedStatement sel = conn.prepareStatement("SELECT N, D FROM T18 WHERE NAME = ?");
			sel.setObject(1, "O'Brien");
			ResultSet rs = sel.executeQuery();
			assertTrue(rs.next());
			assertEquals(7, rs.getInt(1));
			assertEquals(Date.valueOf("2024-01-02"), rs.getDate(2));

			// a batch of inserts; the parameters are cleared after each addBatch
			for(String name : new String[] { "a\\b", "ab" })
			{
				ins.setString(1, name);
				ins.setObject(2, "1", Types.INTEGER);
				ins.setNull(3, Types.DATE);
				ins.addBatch();
			}
			assertArrayEquals(new int[] { 1, 1 }, ins.executeBatch());
			SQLException ex = assertThrows(SQLException.class, () -> ins.executeUpdate());
			assertEquals(25518, ex.getErrorCode());
			ex = assertThrows(SQLException.class, () -> conn.prepareStatement("DELETE FROM T18").executeBatch());
			assertEquals(25522, ex.getErrorCode());

			// the escape character in the value is doubled, so it matches literally
			PreparedStatement like = conn.prepareStatement("SELECT NAME FROM T18 WHERE NAME LIKE ? ESCAPE '\\'");
			like.setString(1, "a\\b");
			rs = like.executeQuery();
			assertTrue(rs.next());
			assertEquals("a\\b", rs.getString(1).trim());
			assertFalse(rs.next());
		}
	}
}
