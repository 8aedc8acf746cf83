/*
 * Answers the catalog list as a two-row, one-column TABLE_CAT result: row 1 is the fixed system
 * catalog name and row 2 is the environment name read from the status when initialize runs.
 */
package belretix.client;

import java.sql.SQLException;
import java.sql.Types;

public final class OdxCLJEnvironmentInfo extends OdxCLJResultSet
{
	private String m_syscatName;
	private String m_envName;

	protected OdxCLJEnvironmentInfo initialize(			// protected: called from Connection
		OdxCLJStatus status)
		throws SQLException
	{
		m_syscatName = "$SYSTEM_CATALOG";
		m_envName = status.getEnvironmentName();

		setRowCount(2);
		setColumnCount(1);
		setColumnInfo(1, "TABLE_CAT", Types.CHAR, 32);
		return this;
	}

	/**
	 * The column argument is ignored; the row alone picks the value, and any row outside 1 to 2
	 * gives null.
	 */
	protected String getValueString(int column)
	{
		switch(getRow())
		{
			case 1: return m_syscatName;
			case 2: return m_envName;
		}
		return null;
	}

	public void close() throws SQLException
	{
		super.close();
		m_syscatName = null;
		m_envName = null;
	}
}
