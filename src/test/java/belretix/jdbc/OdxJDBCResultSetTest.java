/*
 * Checks result sets in three modes on fresh tables. The first test reads every column type by
 * index and by label, tracks wasNull through a row of nulls, and converts times, decimals and
 * blank-padded CHAR text. It changes the JVM's default zone before connecting and restores it in
 * finally. The second test moves a scrollable result across rowsets of two rows and contrasts
 * isLast on a forward-only result. The third updates, inserts and deletes through an updatable
 * result, then reads the table back through a separate statement.
 */
package belretix.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import belretix.TestEnvironment;

class OdxJDBCResultSetTest
{
	@TempDir
	Path dir;

	// job 15
	@Test
	void gettersByIndexAndLabel() throws Exception
	{
		// times must not move with the zone: the session takes the JVM's zone when it connects
		TimeZone zone = TimeZone.getDefault();
		// The zone is changed before the connection opens and is restored in finally whatever the
		// outcome, because the default zone is shared by the whole JVM.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		try(Connection conn = TestEnvironment.connect(dir); Statement stmt = conn.createStatement())
		{
			stmt.executeUpdate("CREATE TABLE T15 (C CHAR(4), V VARCHAR(10), I INTEGER, B BIGINT, D DOUBLE, F BOOLEAN, DT DATE, TS TIMESTAMP)");
			stmt.executeUpdate("INSERT INTO T15 VALUES ('ab', 'hello', 42, 9000000000, 2.5, TRUE, DATE '2024-02-29', TIMESTAMP '2024-02-29 13:45:30.5')");
			// The second row sets only C, so every other column in it is null.
			stmt.executeUpdate("INSERT INTO T15 (C) VALUES ('n')");
			// Ordering by C puts ab before n, so the full row is read first.
			ResultSet rs = stmt.executeQuery("SELECT * FROM T15 ORDER BY C");
			ResultSetMetaData md = rs.getMetaData();
			// The BOOLEAN column is reported as BIT.
			int[] types = { Types.CHAR, Types.VARCHAR, Types.INTEGER, Types.BIGINT, Types.DOUBLE, Types.BIT, Types.DATE, Types.TIMESTAMP };
			assertEquals(types.length, md.getColumnCount());
			for(int i = 1; i <= types.length; i++)
				assertEquals(types[i - 1], md.getColumnType(i));
			assertEquals("V", md.getColumnName(2));

			assertTrue(rs.next());
			assertEquals("ab", rs.getString(1).trim());
			// Labels match regardless of case: v finds column V.
			assertEquals("hello", rs.getString("v").trim());
			assertEquals(42, rs.getInt(3));
			assertEquals(42, rs.getInt("I"));
			assertEquals(9000000000L, rs.getLong(4));
			assertEquals(9000000000L, rs.getLong("B"));
			assertEquals(2.5, rs.getDouble(5));
			// compareTo ignores scale, so the DOUBLE read as a BigDecimal passes whether it comes
			// back as 2.5 or 2.50.
			assertEquals(0, rs.getBigDecimal("D").compareTo(new java.math.BigDecimal("2.5")));
			assertTrue(rs.getBoolean(6));
			assertTrue(rs.getBoolean("F"));
			assertEquals(Date.valueOf("2024-02-29"), rs.getDate(7));
			assertEquals(Date.valueOf("2024-02-29"), rs.getDate("DT"));
			assertEquals(Timestamp.valueOf("2024-02-29 13:45:30.5"), rs.getTimestamp(8));
			assertEquals(Timestamp.valueOf("2024-02-29 13:45:30.5"), rs.getTimestamp("TS"));
			assertFalse(rs.wasNull());
			Class<?>[] classes = { String.class, String.class, Integer.class, Long.class, Double.class, Boolean.class, Date.class, Timestamp.class };
			// getObject gives the Java class that matches each column type, with Boolean for the
			// BIT column.
			for(int i = 1; i <= classes.length; i++)
				assertEquals(classes[i - 1], rs.getObject(i).getClass());
			// Column 9, one past the last, and column 0 both give the same out-of-range code.
			SQLException ex = assertThrows(SQLException.class, () -> rs.getString(types.length + 1));
			assertEquals(25503, ex.getErrorCode());
			assertEquals(25503, assertThrows(SQLException.class, () -> rs.getInt(0)).getErrorCode());
			assertTrue(md.isSigned(5));
			assertEquals("java.lang.Double", md.getColumnClassName(5));

			assertTrue(rs.next());
			// A null INTEGER reads as 0, so only wasNull tells it apart from a stored zero.
			assertEquals(0, rs.getInt("I"));
			assertTrue(rs.wasNull());
			assertNull(rs.getString(2));
			assertNull(rs.getObject("TS"));
			assertTrue(rs.wasNull());
			// wasNull reflects only the latest getter: after reading the non-null C it is false
			// again.
			assertEquals("n", rs.getString(1).trim());
			assertFalse(rs.wasNull());
			assertFalse(rs.next());

			ResultSet x = stmt.executeQuery("SELECT I AS \"lowAlias\", I, C, I, TIME '13:45:30' AS T, CAST('03:04:05.007' AS TIME(3)) AS T3,"
				+ " TIMESTAMP '2024-01-02 03:04:05.007' AS X, CAST(1234.5678901 AS DECIMAL(12,7)) AS N, CAST('true' AS CHAR(6)) AS CB,"
				+ " CAST('42' AS CHAR(6)) AS CI, CAST('2024-02-29' AS CHAR(12)) AS CD, CAST('13:45:30' AS CHAR(10)) AS CT FROM T15 WHERE I = 42");
			assertTrue(x.next());
			// a name gives its first column, also once its duplicate is scanned, in any case
			assertEquals(2, x.findColumn("I"));
			assertEquals(Time.valueOf("13:45:30"), x.getTime("T"));
			// Lowercase i still gives 2, the first I, not 4.
			assertEquals(2, x.findColumn("i"));
			assertEquals(1, x.findColumn("lowAlias"));
			assertEquals("03:04:05.007", x.getString("T3"));
			// A TIMESTAMP read as a string comes back in a month-name form, unlike the plain TIME
			// string of T3.
			assertEquals("Jan 02 2024 03:04:05.007", x.getString("X"));
			// DECIMAL(12,7) keeps all seven fractional digits.
			assertEquals(new java.math.BigDecimal("1234.5678901"), x.getBigDecimal("N"));
			// blank-padded CHAR reads like VARCHAR
			assertTrue(x.getBoolean("CB"));
			assertEquals(42, x.getInt("CI"));
			assertEquals(Date.valueOf("2024-02-29"), x.getDate("CD"));
			assertEquals(Time.valueOf("13:45:30"), x.getTime("CT"));
		}
		finally
		{
			TimeZone.setDefault(zone);
		}
	}

	// job 16
	@Test
	void scrollableNavigation() throws Exception
	{
		try(Connection conn = TestEnvironment.connect(dir); Statement stmt = conn.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY))
		{
			stmt.executeUpdate("CREATE TABLE T16 (A INTEGER)");
			stmt.executeUpdate("INSERT INTO T16 VALUES (1), (2), (3), (4), (5)");
			// two rows per fetch, so moving back and forth crosses rowsets
			stmt.setFetchSize(2);
			stmt.setFetchDirection(ResultSet.FETCH_REVERSE);
			ResultSet rs = stmt.executeQuery("SELECT A FROM T16 ORDER BY A");
			// the result is insensitive, so the statement and the result say so
			assertEquals(ResultSet.TYPE_SCROLL_INSENSITIVE, stmt.getResultSetType());
			assertEquals(ResultSet.TYPE_SCROLL_INSENSITIVE, rs.getType());
			// The fetch direction set on the statement carries over to its result.
			assertEquals(ResultSet.FETCH_REVERSE, rs.getFetchDirection());
			// With rowsets {1,2}, {3,4} and {5}, last jumps straight to 5, and previous then has
			// to step back into the rowset before it.
			assertTrue(rs.last());
			assertEquals(5, rs.getInt(1));
			assertTrue(rs.previous());
			assertEquals(4, rs.getInt(1));
			// absolute(2) lands in the first rowset, on its last row.
			assertTrue(rs.absolute(2));
			assertEquals(2, rs.getInt(1));
			// row 2 ends a rowset: isLast reads ahead and must come back to it
			assertFalse(rs.isLast());
			assertEquals(2, rs.getInt(1));
			assertTrue(rs.relative(-1));
			assertEquals(1, rs.getInt(1));
			assertTrue(rs.isFirst());
			assertTrue(rs.last());
			// Negative positions count from the end: -2 on five rows is row 4.
			assertTrue(rs.absolute(-2));
			assertEquals(4, rs.getInt(1));
			// absolute(0) puts the cursor before the first row and returns false.
			assertFalse(rs.absolute(0));
			assertTrue(rs.isBeforeFirst());
			assertTrue(rs.first());
			assertEquals(1, rs.getInt(1));

			// before the first row, and in an empty result, no row is the last
			ResultSet ahead = stmt.executeQuery("SELECT A FROM T16 ORDER BY A");
			assertFalse(ahead.isLast());
			assertFalse(stmt.executeQuery("SELECT A FROM T16 WHERE A > 5").isLast());

			// A plain statement is forward only, which gives the contrast below.
			Statement fwdStmt = conn.createStatement();
			fwdStmt.setFetchSize(2);
			ResultSet fwd = fwdStmt.executeQuery("SELECT A FROM T16 ORDER BY A");
			assertTrue(fwd.next());
			assertTrue(fwd.next());
			// forward only, isLast on the end of a rowset reads ahead and keeps the row and those after it
			assertFalse(fwd.isLast());
			assertEquals(2, fwd.getInt(1));
			assertTrue(fwd.next());
			assertEquals(3, fwd.getInt(1));
			// A forward-only result refuses previous with this code.
			SQLException ex = assertThrows(SQLException.class, () -> fwd.previous());
			assertEquals(25534, ex.getErrorCode());
		}
	}

	// job 17
	@Test
	void updatableResult() throws Exception
	{
		try(Connection conn = TestEnvironment.connect(dir); Statement stmt = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE))
		{
			stmt.executeUpdate("CREATE TABLE T17 (ID INTEGER, NAME VARCHAR(10))");
			stmt.executeUpdate("INSERT INTO T17 VALUES (1, 'a'), (2, 'b')");
			ResultSet rs = stmt.executeQuery("SELECT ID, NAME FROM T17 ORDER BY ID");
			assertEquals(ResultSet.CONCUR_UPDATABLE, rs.getConcurrency());
			assertTrue(rs.next());
			// updateRow is refused while no column has been changed.
			SQLException ex = assertThrows(SQLException.class, () -> rs.updateRow());
			assertEquals(25539, ex.getErrorCode());
			rs.updateString("NAME", "x");
			rs.updateRow();
			// moveToInsertRow leaves row 1 for the insert buffer, and moveToCurrentRow returns to
			// row 1, so the next call reaches row 2, which is then deleted.
			rs.moveToInsertRow();
			rs.updateInt(1, 3);
			rs.updateString(2, "c");
			rs.insertRow();
			rs.moveToCurrentRow();
			assertTrue(rs.next());
			rs.deleteRow();

			// A fresh statement reads the table back: row 1 renamed to x, row 2 deleted and row 3
			// inserted.
			ResultSet check = conn.createStatement().executeQuery("SELECT ID, NAME FROM T17 ORDER BY ID");
			assertTrue(check.next());
			assertEquals(1, check.getInt(1));
			assertEquals("x", check.getString(2).trim());
			assertTrue(check.next());
			assertEquals(3, check.getInt(1));
			assertEquals("c", check.getString(2).trim());
			assertFalse(check.next());
			// a date or timestamp column reads back its row's value, or its pending JDBC escape text
			stmt.executeUpdate("CREATE TABLE T17D (ID INTEGER, DT DATE, TS TIMESTAMP)");
			stmt.executeUpdate("INSERT INTO T17D VALUES (1, DATE '2024-02-29', TIMESTAMP '2024-02-29 13:45:30.5')");
			ResultSet dates = stmt.executeQuery("SELECT ID, DT, TS FROM T17D");
			assertTrue(dates.next());
			// Updating ID leaves TS untouched, so getTimestamp still gives the stored value.
			dates.updateInt(1, 2);
			assertEquals(Timestamp.valueOf("2024-02-29 13:45:30.5"), dates.getTimestamp(3));
			dates.updateString(2, "2023-07-14");
			assertEquals(Date.valueOf("2023-07-14"), dates.getDate(2));
			// a computed column cannot be updated, so the result is read only
			assertEquals(ResultSet.CONCUR_READ_ONLY, stmt.executeQuery("SELECT ID, ID + 1 FROM T17").getConcurrency());
		}
	}
}
