/*
 * Builds a read-only result set shaped like the JDBC getColumns answer from a native column-info
 * block fetched through the status. initialize fetches the block, takes the row count from it and
 * declares the 18 columns; the base class then calls getValueString and getValueInt with the
 * current row from getRow(). The block is held until close.
 */
package belretix.client;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Result set over the column-info block from the status; the four names, DATA_TYPE, COLUMN_SIZE,
 * DECIMAL_DIGITS, CHAR_OCTET_LENGTH and ORDINAL_POSITION come from the block, TYPE_NAME follows
 * DATA_TYPE, and the other columns are fixed values.
 */
public final class OdxCLJColumnInfo extends OdxCLJResultSet
{
	private byte[] m_columnInfo;

	protected OdxCLJColumnInfo initialize(			// protected: called from Connection
		OdxCLJStatus status,
		String envName,
		String dbName,
		String tableName,
		String columnName)
		throws SQLException
	{
		// The catalog, schema, table and column arguments from the connection are passed on as
		// environment, database, table and column names.
		m_columnInfo = status.getColumnInfo(envName, dbName, tableName, columnName);
		// The row count comes from the block itself, so a block with no matches yields an empty
		// result set.
		setRowCount(OdxCLJNative.getInfoCount(m_columnInfo));
		setColumnCount(18);
		setColumnInfo( 1, "TABLE_CAT",        Types.CHAR, 32);
		setColumnInfo( 2, "TABLE_SCHEM",      Types.CHAR, 32);
		setColumnInfo( 3, "TABLE_NAME",       Types.CHAR, 32);
		setColumnInfo( 4, "COLUMN_NAME",      Types.CHAR, 32);
		setColumnInfo( 5, "DATA_TYPE",        Types.SMALLINT, 2);
		setColumnInfo( 6, "TYPE_NAME",        Types.CHAR, 32);
		setColumnInfo( 7, "COLUMN_SIZE",      Types.INTEGER, 4);
		setColumnInfo( 8, "BUFFER_LENGTH",    Types.SMALLINT, 2);
		setColumnInfo( 9, "DECIMAL_DIGITS",   Types.INTEGER, 4);
		setColumnInfo(10, "NUM_PREC_RADIX",   Types.INTEGER, 4);
		setColumnInfo(11, "NULLABLE",         Types.INTEGER, 4);
		setColumnInfo(12, "REMARKS",          Types.CHAR, 60);
		setColumnInfo(13, "COLUMN_DEF",       Types.CHAR, 32);
		setColumnInfo(14, "SQL_DATA_TYPE",    Types.INTEGER, 4);
		setColumnInfo(15, "SQL_DATETIME_SUB", Types.INTEGER, 4);
		setColumnInfo(16, "CHAR_OCTET_LENGTH",Types.INTEGER, 4);
		setColumnInfo(17, "ORDINAL_POSITION", Types.INTEGER, 4);
		setColumnInfo(18, "IS_NULLABLE",      Types.CHAR, 4);
		return this;
	}

	protected String getValueString(int column)
	{
		switch(column)
		{
			case 1:
			case 2:
			case 3:
			// For these four columns the JDBC column number is also the field index inside the
			// block row.
			case 4: return new String(OdxCLJNative.getColumnInfoValueString(m_columnInfo, getRow(), column));
			// TYPE_NAME is derived by reading field 5, DATA_TYPE, of the same row and mapping that
			// code to a name.
			case 6: return OdxCLJNative.getTypeName(OdxCLJNative.getColumnInfoValueInt(m_columnInfo, getRow(), 5));
			case 12: return null; // REMARKS
			case 13: return null; // COLUMN_DEF
			case 18: return "";
		}
		// Numeric columns asked for as strings fall through to null.
		return null;
	}

	protected int getValueInt(int column)
	{
		switch(column)
		{
			case 5:// DATA_TYPE
			case 7: // COLUMN_SIZE
			case 9: // DECIMAL_DIGITS
			case 16: // CHAR_OCTET_LENGTH
			// As with the names, the column number doubles as the block field index.
			case 17: return OdxCLJNative.getColumnInfoValueInt(m_columnInfo, getRow(), column); // ORDINAL_POSITION
			case 8: // BUFFER_LENGTH
			case 14:// SQL_DATA_TYPE
			case 15: return 0; // SQL_DATETIME_SUB
			case 10: return 10; // NUM_PREC_RADIX
			case 11: return DatabaseMetaData.columnNullableUnknown; // NULLABLE
		}
		return 0;
	}

	public void close() throws SQLException
	{
		super.close();
		// The block reference is dropped only after the base close has run.
		m_columnInfo = null;
	}
}
