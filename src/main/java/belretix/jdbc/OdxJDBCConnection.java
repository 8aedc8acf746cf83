/*
 * java.sql.Connection over an OdxCLJConnection: open creates and opens the underlying connection,
 * and a null m_oaConnection means closed or never opened. createStatement and prepareStatement
 * initialize each statement against the underlying connection and register it in a list locked on
 * itself; close tells each listed statement via connectionClosed, clears the list and only then
 * closes and drops the underlying connection. The connection always reports auto-commit and
 * TRANSACTION_NONE, and the strict flag, set at open or by setCheck, decides whether requests for
 * other modes throw or are silently accepted. Many optional JDBC features throw
 * SQLFeatureNotSupportedException.
 */
package belretix.jdbc;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.concurrent.Executor;

import belretix.client.OdxCLJConnection;
import belretix.client.OdxCLJException;
import belretix.client.OdxCLJTrace;

public final class OdxJDBCConnection
implements java.sql.Connection
{
/**
 * Connection related member variables
 */
	private OdxCLJConnection m_oaConnection;
	/**
	 * Created on first getMetaData call and reused afterwards.
	 */
	private java.sql.DatabaseMetaData m_dbMetaData;
	/**
	 * Statements still open on this connection; every access that changes it synchronizes on the
	 * list itself.
	 */
	private ArrayList<OdxJDBCStatement> m_jdbcStatements;
	/**
	 * Held as given by setTypeMap and returned as is, not copied.
	 */
	private java.util.Map<String, Class<?>> m_typeMap;
	/**
	 * Passed to each statement's initialize, so a change only affects statements created
	 * afterwards.
	 */
	private boolean m_noThread;
	/**
	 * When true, requests for unsupported modes throw; when false they are ignored.
	 */
	private	boolean	m_strictCheck;

	/**
	 * Logs only the object name; the connection is not usable until open is called.
	 */
	protected OdxJDBCConnection()
	{
		trace( null );
		m_jdbcStatements = new ArrayList<OdxJDBCStatement>();
		m_typeMap = new HashMap<String, Class<?>>();
		m_noThread = false;
	}

	/**
	 * The strict mode goes both to the underlying connection and to this object's own checks.
	 */
	protected void open( String url, Properties props, boolean strictcheck )
	throws SQLException
	{
		trace( "initialize" );
		m_oaConnection = new OdxCLJConnection();
		m_oaConnection.open( url, props, strictcheck );
		m_strictCheck = strictcheck;
	}

/**
 * Connection related methods
 */
	protected OdxCLJConnection getOaConnection()
	{
		return m_oaConnection;
	}
	/**
	 * Throws the error numbered 25502 whenever there is no underlying connection.
	 */
	protected void checkConnection()
	throws SQLException
	{
		if ( m_oaConnection == null )
		    throw OdxCLJException.error( 25502 );
	}

	/**
	 * Each statement is told the connection is closing before the list is emptied, all under the
	 * same lock used by add and remove.
	 */
	private void closeStatements()
	throws SQLException
	{
		trace( "closeStatements" );
		// The same lock guards adding and removing statements, so none can be added while the list
		// is being closed and cleared.
		synchronized ( m_jdbcStatements )
		{
			java.util.ListIterator<OdxJDBCStatement> it = m_jdbcStatements.listIterator();
			while ( it.hasNext() )
				it.next().connectionClosed();
			m_jdbcStatements.clear();
		}
	}

	protected void removeStatement( OdxJDBCStatement stmt )
	{
		synchronized ( m_jdbcStatements )
		{
			m_jdbcStatements.remove( stmt );
		}
	}

	/**
	 * Nulling the field makes isClosed true and later checkConnection calls fail; a second close
	 * does nothing here because of the null test.
	 */
	private void closeConnection()
	throws SQLException
	{
		trace( "closeConnection" );
		if ( m_oaConnection != null )
		{
			m_oaConnection.close();
			m_oaConnection = null;
		}
	}

	private void trace( String message )
	{
		OdxCLJTrace.print( this, message );
	}

	/**
	 * Writes this connection, its underlying connection and each open statement's dump to the
	 * trace.
	 */
	protected void dump()
	{
		OdxCLJTrace.print( "Inside " + this );
		OdxCLJTrace.print( " - " + m_oaConnection );
		for ( int i = 0; i < m_jdbcStatements.size(); i++ )
			m_jdbcStatements.get( i ).dump();
	}
	/**
	 * Updates the underlying connection only if open, but always keeps the flag for this object's
	 * later checks.
	 */
	public void setCheck( boolean strictcheck )
	{
		if ( m_oaConnection != null )
			m_oaConnection.setCheck( strictcheck );
		m_strictCheck = strictcheck;
	}



/**
 * Methods required by java.sql.Connection
 */

	public java.sql.Statement createStatement()
	throws SQLException
	{
		return createStatement( ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY );
	}
	public java.sql.PreparedStatement prepareStatement( String sql )
	throws SQLException
	{
		return prepareStatement( sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY );
	}
	public java.sql.CallableStatement prepareCall( String sql )
	throws SQLException
	{
		return prepareCall( sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY );
	}



	/**
	 * SQL is passed through unchanged.
	 */
	public String nativeSQL( String sql )
	throws SQLException
	{
		trace( "nativeSQL" );
		return sql;
	}
	/**
	 * True is always accepted; false throws the error numbered 25509 only in strict mode and is
	 * otherwise ignored, so getAutoCommit stays true.
	 */
	public void setAutoCommit( boolean autoCommit )
	throws SQLException
	{
		if ( ! autoCommit && m_strictCheck )
			throw OdxCLJException.error( 25509 );
	}
	public boolean getAutoCommit()
	{
		return true;
	}
	/**
	 * Nothing to do, as getAutoCommit always reports true.
	 */
	public void commit()
	{
	}
	/**
	 * Rollback always fails with the error numbered 25508.
	 */
	public void rollback()
	throws SQLException
	{
		throw OdxCLJException.error( 25508);
	}
	/**
	 * Statements are notified before the underlying connection is closed and nulled.
	 */
	public void close()
	throws SQLException
	{
		trace( "close" );
		closeStatements();
		closeConnection();
	}
	public boolean isClosed()
	{
		return ( m_oaConnection == null );

	}



	public java.sql.DatabaseMetaData getMetaData()
	throws SQLException
	{
		trace( "getMetaData" );
		checkConnection();
		if ( m_dbMetaData == null )
			m_dbMetaData = new OdxJDBCDatabaseMetaData( this,
												m_oaConnection );
		return m_dbMetaData;
	}
	public void setNoThread( boolean noThread )
	throws SQLException
	{
		m_noThread = noThread;
	}
	public void setReadOnly( boolean readOnly )
	throws SQLException
	{
		// Only a request that differs from the underlying connection's read-only state can fail,
		// and only in strict mode; otherwise the request has no effect.
		if ( readOnly != m_oaConnection.isReadOnly() && m_strictCheck )
			throw OdxCLJException.error( 25510 );
	}
	/**
	 * A SQLException from the underlying connection is swallowed and reported as not read-only.
	 */
	public boolean isReadOnly()
	{
		boolean isro = false;
		try
		{
			isro = m_oaConnection.isReadOnly();
		}
		catch ( SQLException sqlex ) { }
		return isro;
	}
	public void setCatalog( String catalog )
	{
	}
	/**
	 * The catalog is the underlying connection's environment file; setCatalog ignores its
	 * argument.
	 */
	public String getCatalog()
	throws SQLException
	{
		checkConnection();
		return m_oaConnection.getEnvironmentFile();
	}
	/**
	 * Only TRANSACTION_NONE passes in strict mode; in relaxed mode any level is accepted and
	 * ignored.
	 */
	public void setTransactionIsolation( int level )
	throws SQLException
	{
		if ( level != Connection.TRANSACTION_NONE && m_strictCheck )
		    throw OdxCLJException.error( 25511);
	}
	public int getTransactionIsolation()
	{
		return Connection.TRANSACTION_NONE;
	}
	public java.sql.SQLWarning getWarnings()
	{
		return null;
	}
	public void clearWarnings()
	{
	}
	/**
	 * The statement is initialized before it is added, so one whose initialize throws never enters
	 * the list.
	 */
	public java.sql.Statement createStatement( int resultSetType,
										int resultSetConcurrency )
	throws SQLException
	{
		trace( "createStatement" );
		checkConnection();
		OdxJDBCStatement stmt = new OdxJDBCStatement( this );
		stmt.initialize( m_oaConnection,
						 resultSetType, resultSetConcurrency, m_noThread );
		synchronized(m_jdbcStatements)
		{
			m_jdbcStatements.add( stmt );
		}
		return stmt;
	}
	/**
	 * Registered in the shared list the same way as createStatement, so close reaches it too.
	 */
	public java.sql.PreparedStatement prepareStatement
            ( String sql, int resultSetType, int resultSetConcurrency )
	throws SQLException
	{
		checkConnection();
		OdxJDBCPreparedStatement stmt = new OdxJDBCPreparedStatement( this );
		stmt.initialize( m_oaConnection, sql,
						 resultSetType, resultSetConcurrency, m_noThread );
		synchronized(m_jdbcStatements)
		{
			m_jdbcStatements.add( stmt );
		}
		return stmt;
	}
	/**
	 * Always fails with the error numbered 25507, so prepareCall with only SQL fails as well.
	 */
	public java.sql.CallableStatement prepareCall( String sql,
										int resultSetType,
										int resultSetConcurrency )
	throws SQLException
	{
		trace( "prepareCall" );
		throw OdxCLJException.error( 25507 );
	}
	/**
	 * Returns the stored map itself, so caller changes affect what later callers see.
	 */
	public java.util.Map<String, Class<?>> getTypeMap()
	{
		return m_typeMap;
	}
	public void setTypeMap( java.util.Map<String,Class<?>> map )
	{
		m_typeMap = map;
	}
	
    /**
     * Only HOLD_CURSORS_OVER_COMMIT passes in strict mode; other values are ignored in relaxed
     * mode and getHoldability stays the same.
     */
    public void setHoldability(int holdability)throws SQLException
	{
		if ( holdability != ResultSet.HOLD_CURSORS_OVER_COMMIT && m_strictCheck )
		    throw new java.sql.SQLFeatureNotSupportedException();	    	
	}
	
    public int getHoldability()throws SQLException
	{
	    return ResultSet.HOLD_CURSORS_OVER_COMMIT; 
	}
    
	public Savepoint setSavepoint()throws SQLException
	{
	    throw new java.sql.SQLFeatureNotSupportedException();
	}
	
	public Savepoint setSavepoint(String name) throws SQLException
	{
	    throw new java.sql.SQLFeatureNotSupportedException();
	}
	
	public void rollback(Savepoint savepoint)throws SQLException
	{
		throw new java.sql.SQLFeatureNotSupportedException();	    	
	}
	
	 public void releaseSavepoint(Savepoint savepoint)throws SQLException
	{
		throw new java.sql.SQLFeatureNotSupportedException();
	}	 	 
	 
    /**
     * After the holdability check the argument is dropped and the two-argument form is used.
     */
    public Statement createStatement(int resultSetType,int resultSetConcurrency,
		    int resultSetHoldability)throws SQLException
	{
		if ( resultSetHoldability != ResultSet.HOLD_CURSORS_OVER_COMMIT && m_strictCheck )
		    throw new java.sql.SQLFeatureNotSupportedException();
	    return createStatement(resultSetType,resultSetConcurrency);
	    	
	}
    public PreparedStatement prepareStatement(String sql,int resultSetType,
		    int resultSetConcurrency,int resultSetHoldability)throws SQLException
	{
		if ( resultSetHoldability != ResultSet.HOLD_CURSORS_OVER_COMMIT && m_strictCheck )
		    throw new java.sql.SQLFeatureNotSupportedException();
		return prepareStatement(sql,resultSetType,resultSetConcurrency);
	}
    public CallableStatement prepareCall(String sql,int resultSetType,
		    int resultSetConcurrency,int resultSetHoldability)throws SQLException
	{
	    throw new java.sql.SQLFeatureNotSupportedException();
	}
    public PreparedStatement prepareStatement(String sql,int autoGeneratedKeys)throws SQLException	 
	{
	    throw new java.sql.SQLFeatureNotSupportedException();
	}
    public PreparedStatement prepareStatement(String sql,int []columnIndexes)throws SQLException
	{
	    throw new java.sql.SQLFeatureNotSupportedException();
	}
	 
    public PreparedStatement prepareStatement(String sql,String []columnNames)throws SQLException
	{
	    throw new java.sql.SQLFeatureNotSupportedException();
	    	    
	}
	
	public Clob createClob()throws SQLException
	{
	    throw new java.sql.SQLFeatureNotSupportedException();
	}
	
	public Blob createBlob()throws SQLException
	{
	    throw new java.sql.SQLFeatureNotSupportedException();
	}
	
	public NClob createNClob()throws SQLException
	{
	    throw new java.sql.SQLFeatureNotSupportedException();
	}
	     
	public SQLXML createSQLXML()throws SQLException
	{
		throw new java.sql.SQLFeatureNotSupportedException();	    	
	}
	
	public boolean isValid(int timeout) throws SQLException
	{
	    throw new java.sql.SQLFeatureNotSupportedException();	    	
	}   
	  
	/**
	 * Setting client info is unsupported for both forms and always throws SQLClientInfoException.
	 */
	public void setClientInfo(String name, String value) throws SQLClientInfoException
	{
	    throw new java.sql.SQLClientInfoException();
	}
	
	public void setClientInfo(Properties properties) throws SQLClientInfoException
	{
	    throw new java.sql.SQLClientInfoException();
	}
	
	public String getClientInfo(String name) throws SQLException
	{
	    throw new java.sql.SQLFeatureNotSupportedException();
	}
	
	public Properties getClientInfo()throws SQLException
	{
	    throw new java.sql.SQLFeatureNotSupportedException();
	   
	}
	
	public Array createArrayOf(String typeName, Object[] elements)throws SQLException
	{
		throw new java.sql.SQLFeatureNotSupportedException();	    	
	}
	              
	public Struct createStruct(String typeName, Object[] attributes)throws SQLException
	{
		throw new java.sql.SQLFeatureNotSupportedException();	    	
	}
	
	 public <T> T unwrap(Class<T> iface)throws SQLException
	 {
	    throw new java.sql.SQLFeatureNotSupportedException();
	 }
	
	 /**
	  * Reports false for every interface, matching unwrap always throwing.
	  */
	 public boolean isWrapperFor(Class<?> iface)throws SQLException	
	 {
		return false;
	 }
	/**
	 * The schema is ignored here, while getSchema throws.
	 */
	public void setSchema(String schema)throws SQLException
	{
	}
	public String getSchema()throws SQLException
	{
	    throw new java.sql.SQLFeatureNotSupportedException();
	}
	public void abort(Executor executor)throws SQLException
	{
	    throw new java.sql.SQLFeatureNotSupportedException();
	}
	public void setNetworkTimeout(Executor executor,int milliseconds)throws SQLException
	{
	    throw new java.sql.SQLFeatureNotSupportedException();
	}	
	public int getNetworkTimeout()throws SQLException
	{
	    throw new java.sql.SQLFeatureNotSupportedException();
	}
}
