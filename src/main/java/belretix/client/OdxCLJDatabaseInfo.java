package belretix.client;

import java.sql.SQLException;
import java.sql.Types;

/**
 * One row per database of the environment, in the column order of JDBC getSchemas.
 */
public final class OdxCLJDatabaseInfo extends OdxCLJResultSet
{
	private String[] m_dbNames;
	private String m_envName;

	protected OdxCLJDatabaseInfo initialize(			// protected: called from Connection
		OdxCLJStatus status)
		throws SQLException
	{
		// getDatabaseCount reads the database info that getDatabaseName then uses; rows are 1-based.
		int count = status.getDatabaseCount();
		// With no databases the array is empty and the result set has zero rows.
		m_dbNames = new String[count];
		for(int seq = 1; seq <= count; seq++)
			m_dbNames[seq - 1] = status.getDatabaseName(seq);
		m_envName = status.getEnvironmentName();

		setRowCount(count);
		setColumnCount(2);
		setColumnInfo(1, "TABLE_SCHEM", Types.CHAR, 32);
		setColumnInfo(2, "TABLE_CATALOG", Types.CHAR, 32);
		return this;
	}

	protected String getValueString(int column)
	{
		// Rows are 1-based, so row 1 reads m_dbNames[0]; every column other than 1 gives the
		// environment name.
		return column == 1 ? m_dbNames[getRow() - 1] : m_envName;
	}

	public void close() throws SQLException
	{
		super.close();
		m_dbNames = null;
		m_envName = null;
	}
}
