/*
 * Answers the JDBC DatabaseMetaData calls for one connection. The catalog calls pass their
 * arguments to the matching OdxCLJConnection method and wrap the client result set in an
 * OdxJDBCResultSet that has no statement, so getStatement and getCursorName on those sets return
 * null. Calls with nothing behind them build a set with column names only through empty. Most
 * capability and limit methods return constants. The URL, user name, read-only flag and product
 * version come from the client connection, and the driver version numbers come from OdxCLJStatus.
 */
package belretix.jdbc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.Types;

import belretix.client.OdxCLJConnection;
import belretix.client.OdxCLJResultSet;
import belretix.client.OdxCLJStatus;
import belretix.client.OdxCLJTrace;

/**
 * DatabaseMetaData of one OdxJDBCConnection. Catalog is the environment, schema the database;
 * the catalog calls hand on to the OdxCLJConnection and wrap its result sets without a statement.
 * What the driver has nothing for comes back as an empty result set with the JDBC column names.
 */
public final class OdxJDBCDatabaseMetaData
implements java.sql.DatabaseMetaData
{
	/**
	 * Returned unchanged by getConnection; nothing else in this class reads it.
	 */
	private OdxJDBCConnection m_jdbcConnection;
	/**
	 * Source of every catalog result set and of the URL, user, read-only flag and product version.
	 * It also creates the bare result sets that empty fills with column names.
	 */
	private OdxCLJConnection m_oaConnection;

	/**
	 * Neither argument is checked. A null oaConnection shows up only on the first method that uses
	 * it, as a NullPointerException.
	 */
	protected OdxJDBCDatabaseMetaData( OdxJDBCConnection jdbcConnection, OdxCLJConnection oaConnection )
	{
		// Traced before the fields are assigned and with a null message, so the trace call has
		// only this object to go on.
		trace( null );
		m_jdbcConnection = jdbcConnection;
		m_oaConnection = oaConnection;
	}

	/**
	 * Only the constructor and the catalog methods that reach the client connection call this. The
	 * empty-result, constant and unsupported methods never trace.
	 */
	private void trace( String message )
	{
		OdxCLJTrace.print( this, message );
	}

	/**
	 * The null first argument fills the statement slot. On the returned set, getStatement gives
	 * null, and getCursorName gives null without consulting any statement.
	 */
	private ResultSet wrap( OdxCLJResultSet oaResultSet )
	{
		return new OdxJDBCResultSet( null, oaResultSet );
	}

	/**
	 * An empty result set whose columns carry the given JDBC names.
	 */
	private ResultSet empty( String... names )
	throws SQLException
	{
		// One column per name. For example, getSuperTables passes four names and gets a
		// four-column set.
		OdxCLJResultSet rs = m_oaConnection.createResultSet( names.length );
		// setColumnInfo counts from 1, hence i + 1: names[0] becomes column 1. Every column is
		// declared CHAR of width 32 whatever JDBC type the name stands for, so numeric columns
		// such as DATA_TYPE are declared CHAR as well.
		for ( int i = 0; i < names.length; i++ )
			rs.setColumnInfo( i + 1, names[i], Types.CHAR, 32 );
		return wrap( rs );
	}

/**
 * Catalog information
 */
	public ResultSet getCatalogs() throws SQLException
	{
		trace( "getCatalogs" );
		// A plain wrap of the client's environment result set; no filtering or reordering happens
		// here.
		return wrap( m_oaConnection.getEnvironment() );
	}
	public ResultSet getSchemas() throws SQLException
	{
		trace( "getSchemas" );
		// The no-argument form is the only way this class offers to list databases, because the
		// filtered overload below throws.
		return wrap( m_oaConnection.getDatabases() );
	}
	public ResultSet getTables( String catalog, String schemaPattern, String tableNamePattern, String types[] )
	throws SQLException
	{
		trace( "getTables" );
		// catalog, both patterns and the types array, including nulls, go to the client connection
		// unchanged; any matching or type filtering is done there.
		return wrap( m_oaConnection.getTables( catalog, schemaPattern, tableNamePattern, types ) );
	}
	public ResultSet getTableTypes() throws SQLException
	{
		trace( "getTableTypes" );
		// Like the other catalog calls, this traces first and then wraps the client result, so the
		// returned set has no statement.
		return wrap( m_oaConnection.getTableTypes() );
	}
	public ResultSet getColumns( String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern )
	throws SQLException
	{
		trace( "getColumns" );
		// All four arguments are passed on as given; this method adds no pattern handling of its
		// own.
		return wrap( m_oaConnection.getColumns( catalog, schemaPattern, tableNamePattern, columnNamePattern ) );
	}
	public ResultSet getPrimaryKeys( String catalog, String schema, String table )
	throws SQLException
	{
		trace( "getPrimaryKeys" );
		// No pattern arguments here: catalog, schema and table are exact names passed straight to
		// the client.
		return wrap( m_oaConnection.getPrimaryKeys( catalog, schema, table ) );
	}
	public ResultSet getIndexInfo( String catalog, String schema, String table, boolean unique, boolean approximate )
	throws SQLException
	{
		trace( "getIndexInfo" );
		// The JDBC name getIndexInfo maps to the client's getIndexes; unique and approximate are
		// passed on as they are.
		return wrap( m_oaConnection.getIndexes( catalog, schema, table, unique, approximate ) );
	}
	/**
	 * Belretix extension: a row per component (column) of the named index.
	 */
	public ResultSet getIndexComponents( String catalog, String schema, String table, String index )
	throws SQLException
	{
		// Not part of java.sql.DatabaseMetaData, so a caller must hold this class's type, not the
		// interface, to call it.
		trace( "getIndexComponents" );
		return wrap( m_oaConnection.getIndexComponents( catalog, schema, table, index ) );
	}

/**
 * Result sets the driver has nothing for
 */
	public ResultSet getSchemas( String catalog, String schemaPattern ) throws SQLException
	{
		// Unlike the no-argument getSchemas, this overload throws SQLFeatureNotSupportedException,
		// even when both arguments are null.
		throw new java.sql.SQLFeatureNotSupportedException();
	}
	public ResultSet getProcedures( String catalog, String schemaPattern, String procedureNamePattern ) throws SQLException
	{
		// Nine columns and no rows, which matches supportsStoredProcedures returning false.
		return empty( "PROCEDURE_CAT", "PROCEDURE_SCHEM", "PROCEDURE_NAME", "RESERVED1", "RESERVED2", "RESERVED3",
					  "REMARKS", "PROCEDURE_TYPE", "SPECIFIC_NAME" );
	}
	public ResultSet getProcedureColumns( String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern ) throws SQLException
	{
		// Twenty columns in the JDBC order, from PROCEDURE_CAT through SPECIFIC_NAME.
		return empty( "PROCEDURE_CAT", "PROCEDURE_SCHEM", "PROCEDURE_NAME", "COLUMN_NAME", "COLUMN_TYPE", "DATA_TYPE",
					  "TYPE_NAME", "PRECISION", "LENGTH", "SCALE", "RADIX", "NULLABLE", "REMARKS", "COLUMN_DEF",
					  "SQL_DATA_TYPE", "SQL_DATETIME_SUB", "CHAR_OCTET_LENGTH", "ORDINAL_POSITION", "IS_NULLABLE",
					  "SPECIFIC_NAME" );
	}
	public ResultSet getFunctions( String catalog, String schemaPattern, String functionNamePattern ) throws SQLException
	{
		// Six columns, with no function rows behind them.
		return empty( "FUNCTION_CAT", "FUNCTION_SCHEM", "FUNCTION_NAME", "REMARKS", "FUNCTION_TYPE", "SPECIFIC_NAME" );
	}
	public ResultSet getFunctionColumns( String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern ) throws SQLException
	{
		// Seventeen columns. Unlike getProcedureColumns, the list has no COLUMN_DEF or
		// SQL_DATA_TYPE.
		return empty( "FUNCTION_CAT", "FUNCTION_SCHEM", "FUNCTION_NAME", "COLUMN_NAME", "COLUMN_TYPE", "DATA_TYPE",
					  "TYPE_NAME", "PRECISION", "LENGTH", "SCALE", "RADIX", "NULLABLE", "REMARKS", "CHAR_OCTET_LENGTH",
					  "ORDINAL_POSITION", "IS_NULLABLE", "SPECIFIC_NAME" );
	}
	public ResultSet getColumnPrivileges( String catalog, String schema, String table, String columnNamePattern ) throws SQLException
	{
		// Eight columns. No privilege data exists, so every table and column looks as if it has no
		// grants.
		return empty( "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "GRANTOR", "GRANTEE", "PRIVILEGE", "IS_GRANTABLE" );
	}
	public ResultSet getTablePrivileges( String catalog, String schemaPattern, String tableNamePattern ) throws SQLException
	{
		// Seven columns: the column-privileges list without COLUMN_NAME.
		return empty( "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "GRANTOR", "GRANTEE", "PRIVILEGE", "IS_GRANTABLE" );
	}
	public ResultSet getBestRowIdentifier( String catalog, String schema, String table, int scope, boolean nullable ) throws SQLException
	{
		// The same eight names as getVersionColumns, so code that reads one can read the other.
		return empty( "SCOPE", "COLUMN_NAME", "DATA_TYPE", "TYPE_NAME", "COLUMN_SIZE", "BUFFER_LENGTH", "DECIMAL_DIGITS", "PSEUDO_COLUMN" );
	}
	public ResultSet getVersionColumns( String catalog, String schema, String table ) throws SQLException
	{
		// An identical column list to getBestRowIdentifier, also empty.
		return empty( "SCOPE", "COLUMN_NAME", "DATA_TYPE", "TYPE_NAME", "COLUMN_SIZE", "BUFFER_LENGTH", "DECIMAL_DIGITS", "PSEUDO_COLUMN" );
	}
	/**
	 * Shared by getImportedKeys, getExportedKeys and getCrossReference, so all three return the
	 * same 14 columns and no rows.
	 */
	private ResultSet emptyKeys() throws SQLException
	{
		return empty( "PKTABLE_CAT", "PKTABLE_SCHEM", "PKTABLE_NAME", "PKCOLUMN_NAME", "FKTABLE_CAT", "FKTABLE_SCHEM",
					  "FKTABLE_NAME", "FKCOLUMN_NAME", "KEY_SEQ", "UPDATE_RULE", "DELETE_RULE", "FK_NAME", "PK_NAME",
					  "DEFERRABILITY" );
	}
	/**
	 * Empty whatever table is named; no foreign-key data is reported.
	 */
	public ResultSet getImportedKeys( String catalog, String schema, String table ) throws SQLException { return emptyKeys(); }
	public ResultSet getExportedKeys( String catalog, String schema, String table ) throws SQLException { return emptyKeys(); }
	public ResultSet getCrossReference( String parentCatalog, String parentSchema, String parentTable,
										String foreignCatalog, String foreignSchema, String foreignTable ) throws SQLException { return emptyKeys(); }
	/**
	 * Eighteen columns and no rows, so a tool that builds its type list from getTypeInfo finds no
	 * types at all.
	 */
	public ResultSet getTypeInfo() throws SQLException
	{
		return empty( "TYPE_NAME", "DATA_TYPE", "PRECISION", "LITERAL_PREFIX", "LITERAL_SUFFIX", "CREATE_PARAMS", "NULLABLE",
					  "CASE_SENSITIVE", "SEARCHABLE", "UNSIGNED_ATTRIBUTE", "FIXED_PREC_SCALE", "AUTO_INCREMENT",
					  "LOCAL_TYPE_NAME", "MINIMUM_SCALE", "MAXIMUM_SCALE", "SQL_DATA_TYPE", "SQL_DATETIME_SUB", "NUM_PREC_RADIX" );
	}
	public ResultSet getUDTs( String catalog, String schemaPattern, String typeNamePattern, int[] types ) throws SQLException
	{
		// Seven columns, matching the JDBC getUDTs layout; the types filter argument is ignored.
		return empty( "TYPE_CAT", "TYPE_SCHEM", "TYPE_NAME", "CLASS_NAME", "DATA_TYPE", "REMARKS", "BASE_TYPE" );
	}
	public ResultSet getSuperTypes( String catalog, String schemaPattern, String typeNamePattern ) throws SQLException
	{
		// Six columns, no rows.
		return empty( "TYPE_CAT", "TYPE_SCHEM", "TYPE_NAME", "SUPERTYPE_CAT", "SUPERTYPE_SCHEM", "SUPERTYPE_NAME" );
	}
	public ResultSet getSuperTables( String catalog, String schemaPattern, String tableNamePattern ) throws SQLException
	{
		// Four columns, no rows.
		return empty( "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "SUPERTABLE_NAME" );
	}
	public ResultSet getAttributes( String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern ) throws SQLException
	{
		// Twenty-one columns, ending with SOURCE_DATA_TYPE.
		return empty( "TYPE_CAT", "TYPE_SCHEM", "TYPE_NAME", "ATTR_NAME", "DATA_TYPE", "ATTR_TYPE_NAME", "ATTR_SIZE",
					  "DECIMAL_DIGITS", "NUM_PREC_RADIX", "NULLABLE", "REMARKS", "ATTR_DEF", "SQL_DATA_TYPE",
					  "SQL_DATETIME_SUB", "CHAR_OCTET_LENGTH", "ORDINAL_POSITION", "IS_NULLABLE", "SCOPE_CATALOG",
					  "SCOPE_SCHEMA", "SCOPE_TABLE", "SOURCE_DATA_TYPE" );
	}
	public ResultSet getClientInfoProperties() throws SQLException
	{
		// Four columns; no client info properties are listed.
		return empty( "NAME", "MAX_LEN", "DEFAULT_VALUE", "DESCRIPTION" );
	}
	public ResultSet getPseudoColumns( String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern ) throws SQLException
	{
		// Twelve columns, ending with IS_NULLABLE.
		return empty( "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "DATA_TYPE", "COLUMN_SIZE", "DECIMAL_DIGITS",
					  "NUM_PREC_RADIX", "COLUMN_USAGE", "REMARKS", "CHAR_OCTET_LENGTH", "IS_NULLABLE" );
	}

/**
 * Connection, product and driver
 */
	public Connection getConnection() throws SQLException			{ return m_jdbcConnection; }
	/**
	 * Asked of the client connection on every call; nothing is cached here.
	 */
	public String getURL() throws SQLException						{ return m_oaConnection.getURL(); }
	public String getUserName() throws SQLException					{ return m_oaConnection.getUserName(); }
	public boolean isReadOnly() throws SQLException					{ return m_oaConnection.isReadOnly(); }
	public String getDatabaseProductName() throws SQLException		{ return "Belretix"; }
	/**
	 * The product version exists only as text, since the numeric major and minor forms below throw
	 * SQLFeatureNotSupportedException.
	 */
	public String getDatabaseProductVersion() throws SQLException	{ return m_oaConnection.getVersion(); }
	public int getDatabaseMajorVersion() throws SQLException		{ throw new java.sql.SQLFeatureNotSupportedException(); }
	public int getDatabaseMinorVersion() throws SQLException		{ throw new java.sql.SQLFeatureNotSupportedException(); }
	public String getDriverName() throws SQLException				{ return "Belretix JDBC Driver"; }
	/**
	 * The driver version calls are static on OdxCLJStatus and do not touch m_oaConnection.
	 */
	public String getDriverVersion() throws SQLException			{ return OdxCLJStatus.getDriverVersion(); }
	public int getDriverMajorVersion()								{ return OdxCLJStatus.getDriverMajorVersion(); }
	public int getDriverMinorVersion()								{ return OdxCLJStatus.getDriverMinorVersion(); }
	public int getJDBCMajorVersion() throws SQLException			{ return OdxCLJStatus.JDBC_MAJOR_VERSION; }
	public int getJDBCMinorVersion() throws SQLException			{ return OdxCLJStatus.JDBC_MINOR_VERSION; }
	/**
	 * sqlStateSQL is the interface's own constant, visible here through implements.
	 */
	public int getSQLStateType() throws SQLException				{ return sqlStateSQL; }
	/**
	 * In line with OdxJDBCResultSet, where getRowId and updateRowId throw.
	 */
	public RowIdLifetime getRowIdLifetime() throws SQLException		{ return RowIdLifetime.ROWID_UNSUPPORTED; }
	/**
	 * unwrap throws for every interface, and isWrapperFor below answers false for all of them, so
	 * the two agree.
	 */
	public <T> T unwrap( Class<T> iface ) throws SQLException		{ throw new java.sql.SQLFeatureNotSupportedException(); }
	public boolean isWrapperFor( Class<?> iface ) throws SQLException { return false; }

/**
 * Terms, names and limits (0: no known limit)
 */
	public String getCatalogTerm() throws SQLException				{ return "environment"; }
	public String getSchemaTerm() throws SQLException				{ return "database"; }
	public String getProcedureTerm() throws SQLException			{ return "procedure"; }
	/**
	 * The catalog is placed at the start with a dot, but every supportsCatalogsIn method returns
	 * false, so tools should not put the environment into statements.
	 */
	public String getCatalogSeparator() throws SQLException			{ return "."; }
	public boolean isCatalogAtStart() throws SQLException			{ return true; }
	/**
	 * A double quote. Together with the case flags below, unquoted names are stored in upper case,
	 * while quoted names keep the case they were written in.
	 */
	public String getIdentifierQuoteString() throws SQLException	{ return "\""; }
	public String getSearchStringEscape() throws SQLException		{ return ""; }
	/**
	 * Adds the dollar sign to the letters, digits and underscore allowed in unquoted names.
	 */
	public String getExtraNameCharacters() throws SQLException		{ return "$"; }
	public String getSQLKeywords() throws SQLException				{ return ""; }
	public String getNumericFunctions() throws SQLException			{ return ""; }
	public String getStringFunctions() throws SQLException			{ return ""; }
	public String getSystemFunctions() throws SQLException			{ return ""; }
	public String getTimeDateFunctions() throws SQLException		{ return ""; }
	public int getMaxBinaryLiteralLength() throws SQLException		{ return 0; }
	public int getMaxCharLiteralLength() throws SQLException		{ return 0; }
	public int getMaxColumnNameLength() throws SQLException			{ return 0; }
	public int getMaxColumnsInGroupBy() throws SQLException			{ return 0; }
	public int getMaxColumnsInIndex() throws SQLException			{ return 0; }
	public int getMaxColumnsInOrderBy() throws SQLException			{ return 0; }
	public int getMaxColumnsInSelect() throws SQLException			{ return 0; }
	public int getMaxColumnsInTable() throws SQLException			{ return 0; }
	public int getMaxConnections() throws SQLException				{ return 0; }
	public int getMaxCursorNameLength() throws SQLException			{ return 0; }
	public int getMaxIndexLength() throws SQLException				{ return 0; }
	public int getMaxSchemaNameLength() throws SQLException			{ return 0; }
	public int getMaxProcedureNameLength() throws SQLException		{ return 0; }
	public int getMaxCatalogNameLength() throws SQLException		{ return 0; }
	public int getMaxRowSize() throws SQLException					{ return 0; }
	public boolean doesMaxRowSizeIncludeBlobs() throws SQLException	{ return false; }
	public int getMaxStatementLength() throws SQLException			{ return 0; }
	public int getMaxStatements() throws SQLException				{ return 0; }
	public int getMaxTableNameLength() throws SQLException			{ return 0; }
	public int getMaxTablesInSelect() throws SQLException			{ return 0; }
	public int getMaxUserNameLength() throws SQLException			{ return 0; }

/**
 * Transactions: always auto-commit, no transactions, TRANSACTION_NONE
 */
	public int getDefaultTransactionIsolation() throws SQLException	{ return Connection.TRANSACTION_NONE; }
	public boolean supportsTransactions() throws SQLException		{ return false; }
	/**
	 * For example, TRANSACTION_READ_COMMITTED gives false; only TRANSACTION_NONE gives true.
	 */
	public boolean supportsTransactionIsolationLevel( int level ) throws SQLException { return level == Connection.TRANSACTION_NONE; }
	public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException { return false; }
	public boolean supportsDataManipulationTransactionsOnly() throws SQLException { return false; }
	public boolean dataDefinitionCausesTransactionCommit() throws SQLException { return false; }
	public boolean dataDefinitionIgnoredInTransactions() throws SQLException { return false; }
	public boolean supportsMultipleTransactions() throws SQLException { return false; }
	public boolean supportsSavepoints() throws SQLException			{ return false; }
	public boolean autoCommitFailureClosesAllResultSets() throws SQLException { return false; }
	/**
	 * Open cursors and statements are reported as surviving a commit but not a rollback.
	 */
	public boolean supportsOpenCursorsAcrossCommit() throws SQLException { return true; }
	public boolean supportsOpenCursorsAcrossRollback() throws SQLException { return false; }
	public boolean supportsOpenStatementsAcrossCommit() throws SQLException { return true; }
	public boolean supportsOpenStatementsAcrossRollback() throws SQLException { return false; }
	/**
	 * The same value that OdxJDBCResultSet.getHoldability returns.
	 */
	public int getResultSetHoldability() throws SQLException		{ return ResultSet.HOLD_CURSORS_OVER_COMMIT; }
	/**
	 * CLOSE_CURSORS_AT_COMMIT gives false.
	 */
	public boolean supportsResultSetHoldability( int holdability ) throws SQLException { return holdability == ResultSet.HOLD_CURSORS_OVER_COMMIT; }

/**
 * Result sets: forward-only and scroll-insensitive, read-only and updatable; updateRow also
 * changes the fetched row, deleted and inserted rows are not seen.
 */
	public boolean supportsResultSetType( int type ) throws SQLException
	{
		// TYPE_SCROLL_SENSITIVE and any unknown type give false.
		return type == ResultSet.TYPE_FORWARD_ONLY || type == ResultSet.TYPE_SCROLL_INSENSITIVE;
	}
	public boolean supportsResultSetConcurrency( int type, int concurrency ) throws SQLException
	{
		// The type is checked first, so TYPE_SCROLL_SENSITIVE with CONCUR_READ_ONLY gives false
		// even though that concurrency is allowed.
		return supportsResultSetType( type )
			&& ( concurrency == ResultSet.CONCUR_READ_ONLY || concurrency == ResultSet.CONCUR_UPDATABLE );
	}
	/**
	 * Reuses supportsResultSetType, so the answer is true only for forward-only and
	 * scroll-insensitive sets.
	 */
	public boolean ownUpdatesAreVisible( int type ) throws SQLException	{ return supportsResultSetType( type ); }
	public boolean ownDeletesAreVisible( int type ) throws SQLException	{ return false; }
	public boolean ownInsertsAreVisible( int type ) throws SQLException	{ return false; }
	public boolean othersUpdatesAreVisible( int type ) throws SQLException { return false; }
	public boolean othersDeletesAreVisible( int type ) throws SQLException { return false; }
	public boolean othersInsertsAreVisible( int type ) throws SQLException { return false; }
	/**
	 * These all answer false, consistent with rowUpdated, rowInserted and rowDeleted in
	 * OdxJDBCResultSet.
	 */
	public boolean updatesAreDetected( int type ) throws SQLException	{ return false; }
	public boolean deletesAreDetected( int type ) throws SQLException	{ return false; }
	public boolean insertsAreDetected( int type ) throws SQLException	{ return false; }

/**
 * Statements and procedures
 */
	public boolean supportsStoredProcedures() throws SQLException	{ return false; }
	public boolean allProceduresAreCallable() throws SQLException	{ return false; }
	public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException { return false; }
	/**
	 * The only true answer among the statement and procedure features.
	 */
	public boolean supportsBatchUpdates() throws SQLException		{ return true; }
	/**
	 * Generated keys are not offered, so both this and generatedKeyAlwaysReturned are false.
	 */
	public boolean supportsGetGeneratedKeys() throws SQLException	{ return false; }
	public boolean generatedKeyAlwaysReturned() throws SQLException	{ return false; }
	public boolean supportsNamedParameters() throws SQLException	{ return false; }
	public boolean supportsMultipleResultSets() throws SQLException	{ return false; }
	public boolean supportsMultipleOpenResults() throws SQLException { return false; }
	public boolean supportsStatementPooling() throws SQLException	{ return false; }
	public boolean supportsPositionedDelete() throws SQLException	{ return false; }
	public boolean supportsPositionedUpdate() throws SQLException	{ return false; }
	public boolean supportsSelectForUpdate() throws SQLException	{ return false; }
	public boolean locatorsUpdateCopy() throws SQLException			{ return false; }

/**
 * Tables, identifiers and SQL
 */
	public boolean allTablesAreSelectable() throws SQLException		{ return true; }
	public boolean usesLocalFiles() throws SQLException				{ return false; }
	public boolean usesLocalFilePerTable() throws SQLException		{ return false; }
	/**
	 * All four null-ordering flags are false, so no place for nulls in sorted output is reported.
	 */
	public boolean nullsAreSortedHigh() throws SQLException			{ return false; }
	public boolean nullsAreSortedLow() throws SQLException			{ return false; }
	public boolean nullsAreSortedAtStart() throws SQLException		{ return false; }
	public boolean nullsAreSortedAtEnd() throws SQLException		{ return false; }
	/**
	 * Mixed case is not supported unquoted but is supported quoted, so identifier case matters
	 * only inside double quotes.
	 */
	public boolean supportsMixedCaseIdentifiers() throws SQLException { return false; }
	public boolean storesUpperCaseIdentifiers() throws SQLException	{ return true; }
	public boolean storesLowerCaseIdentifiers() throws SQLException	{ return false; }
	public boolean storesMixedCaseIdentifiers() throws SQLException	{ return false; }
	public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException { return true; }
	public boolean storesUpperCaseQuotedIdentifiers() throws SQLException { return false; }
	public boolean storesLowerCaseQuotedIdentifiers() throws SQLException { return false; }
	public boolean storesMixedCaseQuotedIdentifiers() throws SQLException { return false; }
	/**
	 * ALTER TABLE can neither add nor drop a column.
	 */
	public boolean supportsAlterTableWithAddColumn() throws SQLException { return false; }
	public boolean supportsAlterTableWithDropColumn() throws SQLException { return false; }
	public boolean supportsColumnAliasing() throws SQLException		{ return true; }
	/**
	 * Reports that an expression combining NULL with a non-null value gives NULL.
	 */
	public boolean nullPlusNonNullIsNull() throws SQLException		{ return true; }
	public boolean supportsConvert() throws SQLException			{ return false; }
	public boolean supportsConvert( int fromType, int toType ) throws SQLException { return false; }
	public boolean supportsTableCorrelationNames() throws SQLException { return true; }
	/**
	 * Correlation names are allowed, but only under the rules these three flags describe: no
	 * differing names and no ORDER BY expressions or unrelated columns.
	 */
	public boolean supportsDifferentTableCorrelationNames() throws SQLException { return false; }
	public boolean supportsExpressionsInOrderBy() throws SQLException { return false; }
	public boolean supportsOrderByUnrelated() throws SQLException	{ return false; }
	public boolean supportsGroupBy() throws SQLException			{ return true; }
	public boolean supportsGroupByUnrelated() throws SQLException	{ return false; }
	public boolean supportsGroupByBeyondSelect() throws SQLException { return false; }
	public boolean supportsLikeEscapeClause() throws SQLException	{ return true; }
	public boolean supportsNonNullableColumns() throws SQLException	{ return true; }
	public boolean supportsMinimumSQLGrammar() throws SQLException	{ return true; }
	public boolean supportsCoreSQLGrammar() throws SQLException		{ return false; }
	public boolean supportsExtendedSQLGrammar() throws SQLException	{ return false; }
	public boolean supportsANSI92EntryLevelSQL() throws SQLException { return true; }
	public boolean supportsANSI92IntermediateSQL() throws SQLException { return false; }
	public boolean supportsANSI92FullSQL() throws SQLException		{ return false; }
	public boolean supportsIntegrityEnhancementFacility() throws SQLException { return false; }
	/**
	 * All three outer-join flags are false.
	 */
	public boolean supportsOuterJoins() throws SQLException			{ return false; }
	public boolean supportsFullOuterJoins() throws SQLException		{ return false; }
	public boolean supportsLimitedOuterJoins() throws SQLException	{ return false; }
	/**
	 * A database may qualify table and index names, as in database.table, while no catalog
	 * qualification is accepted anywhere.
	 */
	public boolean supportsSchemasInDataManipulation() throws SQLException { return true; }
	public boolean supportsSchemasInProcedureCalls() throws SQLException { return false; }
	public boolean supportsSchemasInTableDefinitions() throws SQLException { return true; }
	public boolean supportsSchemasInIndexDefinitions() throws SQLException { return true; }
	public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException { return false; }
	public boolean supportsCatalogsInDataManipulation() throws SQLException { return false; }
	public boolean supportsCatalogsInProcedureCalls() throws SQLException { return false; }
	public boolean supportsCatalogsInTableDefinitions() throws SQLException { return false; }
	public boolean supportsCatalogsInIndexDefinitions() throws SQLException { return false; }
	public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException { return false; }
	/**
	 * Subqueries in comparisons, EXISTS, IN and quantified predicates, correlated ones included,
	 * are all reported as supported, as are UNION and UNION ALL.
	 */
	public boolean supportsSubqueriesInComparisons() throws SQLException { return true; }
	public boolean supportsSubqueriesInExists() throws SQLException	{ return true; }
	public boolean supportsSubqueriesInIns() throws SQLException	{ return true; }
	public boolean supportsSubqueriesInQuantifieds() throws SQLException { return true; }
	public boolean supportsCorrelatedSubqueries() throws SQLException { return true; }
	public boolean supportsUnion() throws SQLException				{ return true; }
	public boolean supportsUnionAll() throws SQLException			{ return true; }
}
