package belretix.client;

import java.sql.SQLException;
import java.sql.Types;

/**
 * The table types OdxCLJTableInfo accepts, one per row.
 */
public final class OdxCLJTableTypes extends OdxCLJResultSet
{
	/**
	 * Row n of the result set is element n-1 of this array.
	 */
	private static final String[] m_tableTypes = { "TABLE", "LOCAL TEMPORARY", "SYSTEM TABLE" };

	protected OdxCLJTableTypes initialize()			// protected: called from Connection
		throws SQLException
	{
		setRowCount(m_tableTypes.length);
		setColumnCount(1);
		setColumnInfo(1, "TABLE_TYPE", Types.CHAR, 20);
		return this;
	}

	protected String getValueString(int column)
	{
		// There is one column only, so the column argument is not needed.
		return m_tableTypes[getRow() - 1];
	}
}
