/*
 * Checks the database metadata calls against a fixed schema of two tables and one index, built by
 * connect. The rows helper flattens each metadata result into strings of the named columns joined
 * by colons, so whole results compare as lists in the order they are returned. The primary key is
 * declared as LINE, ONO, the opposite of the table's column order, which lets the key check show
 * that key sequence follows the key and not the table.
 */
package belretix.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import belretix.TestEnvironment;

class OdxJDBCDatabaseMetaDataTest
{
	@TempDir
	Path dir;

	private Connection connect() throws Exception
	{
		// The caller owns the returned connection; only the statement used for setup is closed
		// here.
		Connection conn = TestEnvironment.connect(dir);
		try(Statement stmt = conn.createStatement())
		{
			stmt.executeUpdate("CREATE TABLE PARTS (ID INTEGER, NAME VARCHAR(20), PRICE DOUBLE)");
			stmt.executeUpdate("CREATE TABLE ORDERS (ONO INTEGER NOT NULL, LINE INTEGER NOT NULL, PART INTEGER, PRIMARY KEY (LINE, ONO))");
			stmt.executeUpdate("CREATE INDEX ORD_PART ON ORDERS (PART, ONO)");
		}
		return conn;
	}

	/** Each row as its named columns joined by ':'. */
	private static List<String> rows(ResultSet rs, String... columns) throws Exception
	{
		List<String> rows = new ArrayList<>();
		while(rs.next())
		{
			StringBuilder row = new StringBuilder();
			for(String column : columns)
				row.append(row.length() == 0 ? "" : ":").append(rs.getString(column));
			rows.add(row.toString());
		}
		// The result is closed once it has been read, so callers can pass metadata results
		// straight in.
		rs.close();
		return rows;
	}

	// job 19
	@Test
	void catalogsSchemasTablesAndColumns() throws Exception
	{
		try(Connection conn = connect())
		{
			DatabaseMetaData md = conn.getMetaData();
			// The catalogs are the system catalog and test, the environment named after test.xml.
			assertEquals(List.of("$SYSTEM_CATALOG", "test"), rows(md.getCatalogs(), "TABLE_CAT"));
			assertTrue(rows(md.getSchemas(), "TABLE_SCHEM", "TABLE_CATALOG").contains("PUBLIC:test"));
			// A null type array allows every type, and the ORD% pattern leaves only ORDERS.
			assertEquals(List.of("ORDERS:TABLE"), rows(md.getTables(null, null, "ORD%", null), "TABLE_NAME", "TABLE_TYPE"));
			assertEquals(List.of("ORDERS", "PARTS"), rows(md.getTables(null, null, "%", new String[] {"TABLE"}), "TABLE_NAME"));
			assertEquals(List.of("TABLE", "LOCAL TEMPORARY", "SYSTEM TABLE"), rows(md.getTableTypes(), "TABLE_TYPE"));
			// Ordinal positions follow the CREATE TABLE order: ID 1, NAME 2, PRICE 3.
			assertEquals(List.of("ID:" + Types.INTEGER + ":1", "NAME:" + Types.VARCHAR + ":2", "PRICE:" + Types.DOUBLE + ":3"),
				rows(md.getColumns(null, null, "PARTS", "%"), "COLUMN_NAME", "DATA_TYPE", "ORDINAL_POSITION"));
			assertTrue(md.getDatabaseProductVersion().matches("\\d+\\.\\d+.*"), md.getDatabaseProductVersion());
		}
	}

	// job 19
	@Test
	void primaryKeyAndIndexes() throws Exception
	{
		try(Connection conn = connect())
		{
			OdxJDBCDatabaseMetaData md = (OdxJDBCDatabaseMetaData) conn.getMetaData();
			assertEquals(List.of("LINE:1", "ONO:2"), rows(md.getPrimaryKeys(null, "PUBLIC", "ORDERS"), "COLUMN_NAME", "KEY_SEQ"));
			List<String> index = rows(md.getIndexInfo(null, "PUBLIC", "ORDERS", false, false), "INDEX_NAME", "COLUMN_NAME", "ORDINAL_POSITION", "TYPE");
			// containsAll leaves room for other index rows of ORDERS; only the two ORD_PART
			// entries, PART first and ONO second, are required.
			assertTrue(index.containsAll(List.of("ORD_PART:PART:1:102", "ORD_PART:ONO:2:102")), index.toString());
			assertEquals(List.of("PART:1:" + Types.INTEGER, "ONO:2:" + Types.INTEGER),
				rows(md.getIndexComponents(null, "PUBLIC", "ORDERS", "ORD_PART"), "COLUMN_NAME", "ORDINAL_POSITION", "DATA_TYPE"));
		}
	}

	@Test
	void typeListWithoutKnownTypeGivesNoRows() throws Exception
	{
		try(Connection conn = connect())
		{
			// A type list naming only VIEW, which is not among the types getTableTypes lists,
			// gives an empty result rather than an error.
			assertFalse(conn.getMetaData().getTables(null, null, "%", new String[] {"VIEW"}).next());
		}
	}
}
