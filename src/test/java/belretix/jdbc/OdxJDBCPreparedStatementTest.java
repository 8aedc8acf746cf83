/*
 * Exercises prepared statements on one connection: parameter binding, batches and value
 * conversion. An INSERT with three parameters runs alone and then in two batches, and the second
 * batch fails on its second entry. A LIKE query checks that an escape character inside a bound
 * value stays literal. A SELECT with thirteen parameters reads back each bound value, showing how
 * boxed objects, explicit type codes, streams read in short pieces and calendar zones are
 * converted.
 */
package belretix.jdbc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.FilterReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.util.Calendar;
import java.util.TimeZone;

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
			// The quote in O'Brien must survive binding, and the select below finds the row by the
			// same value.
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
				// The string 1 is converted to an integer because of the given type code.
				ins.setObject(2, "1", Types.INTEGER);
				ins.setNull(3, Types.DATE);
				ins.addBatch();
			}
			assertArrayEquals(new int[] { 1, 1 }, ins.executeBatch());
			// the batch is empty after executeBatch; a failure gives the counts of the entries before it
			for(String name : new String[] { "c", "a name too long for the column" })
			{
				ins.setString(1, name);
				ins.setInt(2, 2);
				ins.setNull(3, Types.DATE);
				ins.addBatch();
			}
			// The second name has 30 characters, more than VARCHAR(20) allows, so only the first
			// entry's count of 1 comes back.
			assertArrayEquals(new int[] { 1 }, assertThrows(BatchUpdateException.class, () -> ins.executeBatch()).getUpdateCounts());
			// No parameters have been bound since the last addBatch, so a plain execute is
			// refused.
			SQLException ex = assertThrows(SQLException.class, () -> ins.executeUpdate());
			assertEquals(25518, ex.getErrorCode());
			// A statement with no batch entries added cannot run a batch.
			ex = assertThrows(SQLException.class, () -> conn.prepareStatement("DELETE FROM T18").executeBatch());
			assertEquals(25522, ex.getErrorCode());

			// the escape character in the value is doubled, so it matches literally
			PreparedStatement like = conn.prepareStatement("SELECT NAME FROM T18 WHERE NAME LIKE ? ESCAPE '\\'");
			// The value holds one backslash; the table also holds ab, which the pattern would
			// match if the backslash escaped the b, so finding only a\b proves the value was taken
			// literally.
			like.setString(1, "a\\b");
			rs = like.executeQuery();
			assertTrue(rs.next());
			assertEquals("a\\b", rs.getString(1).trim());
			assertFalse(rs.next());

			// boxed values and other type codes, streams read in pieces, a calendar's zone, and a '?'
			// inside quotes that is no parameter
			PreparedStatement vals = conn.prepareStatement("SELECT ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 'x?'");
			vals.setObject(1, 42L);
			vals.setObject(2, true);
			vals.setObject(3, Timestamp.valueOf("2024-01-02 03:04:05.5"));
			vals.setObject(4, "true", Types.BOOLEAN);
			vals.setObject(5, "n", Types.NVARCHAR);
			vals.setObject(6, new BigDecimal("1.5"), Types.DECIMAL);
			// A scale of 2 rounds 1.256 to 1.26.
			vals.setObject(7, new BigDecimal("1.256"), Types.NUMERIC, 2);
			// Each stream gives at most two units per read, so each three-unit value needs a read
			// of 2 and then a read of 1.
			vals.setAsciiStream(8, pieces("abc"), 3);
			vals.setBinaryStream(9, pieces("abc"), 3);
			vals.setCharacterStream(10, new FilterReader(new StringReader("abc")) {
				public int read(char[] c, int off, int len) throws IOException { return super.read(c, off, Math.min(len, 2)); }
			}, 3);
			// Pacific/Kiritimati is fourteen hours ahead of UTC, so 13:04:05 UTC becomes 03:04:05
			// on January 3 in the values read back below.
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Pacific/Kiritimati"));
			Timestamp ts = Timestamp.from(Instant.parse("2024-01-02T13:04:05Z"));
			vals.setTimestamp(11, ts, cal);
			vals.setDate(12, new Date(ts.getTime()), cal);
			vals.setTime(13, new Time(ts.getTime()), cal);
			// a type code with no binding is refused, not left unbound
			assertEquals(25524, assertThrows(SQLException.class, () -> vals.setObject(1, "x", Types.ROWID)).getErrorCode());
			rs = vals.executeQuery();
			assertTrue(rs.next());
			assertEquals(42, rs.getLong(1));
			// The boolean true comes back as the integer 1, as does the string true bound as
			// BOOLEAN.
			assertEquals(1, rs.getInt(2));
			assertEquals("2024-01-02 03:04:05.5", rs.getString(3));
			assertEquals(1, rs.getInt(4));
			assertEquals("n", rs.getString(5));
			assertEquals(1.5, rs.getDouble(6));
			assertEquals(1.26, rs.getDouble(7));
			assertEquals("abc", rs.getString(8));
			assertEquals("YWJj", rs.getString(9));
			assertEquals("abc", rs.getString(10));
			assertEquals("2024-01-03 03:04:05.0", rs.getString(11));
			assertEquals("2024-01-03", rs.getString(12));
			assertEquals("03:04:05", rs.getString(13));
			// blob positions start at 1
			assertArrayEquals("?".getBytes(), rs.getBlob(14).getBytes(2, 2));
		}
	}

	// a stream that gives at most two bytes per read
	private static InputStream pieces(String s)
	{
		// Wraps the bytes so that each array read returns at most two of them, which forces the
		// reader to loop until the stream ends.
		return new FilterInputStream(new ByteArrayInputStream(s.getBytes())) {
			public int read(byte[] b, int off, int len) throws IOException { return super.read(b, off, Math.min(len, 2)); }
		};
	}
}
