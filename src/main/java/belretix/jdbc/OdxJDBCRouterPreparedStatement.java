package belretix.jdbc;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;

import belretix.client.OdxCLJException;

/**
 * JDBC Router Prepared Statement class.
 */
public final class OdxJDBCRouterPreparedStatement extends OdxJDBCRouterStatement implements java.sql.PreparedStatement
{
  //-----------------------------------------------------------------------------------------------
  // Private fields:

  /** Save the prepared statement SQL string */
  private String m_sql;

  /** Save the parameters bound so far, by index, to bind them again on a rerouted statement */
  private HashMap<Integer, Parameter> m_parameters = new HashMap<Integer, Parameter>();

  /** A parameter binding */
  private interface Parameter
  {
    void set(PreparedStatement statement) throws java.sql.SQLException;
  }

  //-----------------------------------------------------------------------------------------------

  /**
   * Constructor.
   */
  protected OdxJDBCRouterPreparedStatement(OdxJDBCRouterConnection conn)
  {
    // Only the connection is stored here. The SQL and its prepared statement are set up by one of
    // the initialize overloads, which must run before any other method is used.
    super(conn);
  }

  //-----------------------------------------------------------------------------------------------

  /**
   * Initialize prepared statement.
   */
  protected void initialize(String sql) throws java.sql.SQLException
  {
    // Process query rule
    m_sql = processRule(sql);

    // Create prepared statement
    createStatement(m_sql);
  }

  //-----------------------------------------------------------------------------------------------

  /**
   * Initialize prepared statement.
   */
  protected void initialize(String sql, int resultSetType, int resultSetConcurrency)
      throws java.sql.SQLException
  {
    // Process query rule
    m_sql = processRule(sql);

    // Initialize result set options
    initialize(resultSetType, resultSetConcurrency);

    // Create prepared statement
    createStatement(m_sql);
  }

  //-----------------------------------------------------------------------------------------------

  /**
   * Initialize prepared statement.
   */
  protected void initialize(String sql, int resultSetType, int resultSetConcurrency,
      int resultSetHoldability) throws java.sql.SQLException
  {
    // Process query rule
    m_sql = processRule(sql);

    // Initialize result set options
    initialize(resultSetType, resultSetConcurrency, resultSetHoldability);

    // Create prepared statement
    createStatement(m_sql);
  }

  //===============================================================================================
  // java.sql.PreparedStatement methods:
  //===============================================================================================

  /**
   * Check statement.
   */
  private void checkStatement() throws java.sql.SQLException
  {
    // Check statement
    if (m_statement == null)
    {
      // Error: no statement
      throw OdxCLJException.error(25504);
    }
  }

  //-----------------------------------------------------------------------------------------------

  /**
   * Bind a parameter and save it.
   */
  private void setParameter(int parameterIndex, Parameter parameter) throws java.sql.SQLException
  {
    parameter.set((PreparedStatement) m_statement);
    m_parameters.put(parameterIndex, parameter);
  }

  //-----------------------------------------------------------------------------------------------

  /**
   * Create the rerouted statement and bind the saved parameters on it.
   */
  private void createStatementWithParameters(String sql) throws java.sql.SQLException
  {
    createStatement(sql);
    for (Parameter parameter : m_parameters.values())
      parameter.set((PreparedStatement) m_statement);
  }

  //-----------------------------------------------------------------------------------------------

  /**
   * Read a stream parameter to its length or its end, so that it can be bound again.
   */
  private static byte[] readStream(InputStream x, int length) throws java.sql.SQLException
  {
    try
    {
      return x.readNBytes(length);
    }
    catch (IOException e)
    {
      throw OdxCLJException.error(e);
    }
  }

  //-----------------------------------------------------------------------------------------------

  @Override
  public ResultSet executeQuery() throws java.sql.SQLException
  {
    // The statement is retried at most once. If the retry also fails, its exception reaches the
    // caller, not the first one.
    ResultSet ret = null;

    // Check statement
    checkStatement();

    // Execute query
    try
    {
      // Execute query
      ret = ((PreparedStatement) m_statement).executeQuery();
    }
    catch (java.sql.SQLException se)
    {
      // A timeout with no timeout rule falls through to the on-error rule. The timeout rule is
      // checked first, so it takes precedence when both rules are set and the error is a timeout.
      String sql = null;

      // Check timeout rule
      if (m_onTimeoutRule != null && isTimeoutError(se))
      {
        // Timeout error occurred
        sql = processRule(m_sql, m_onTimeoutRule);
      }
      // Check on any error rule (default)
      else if (m_onErrorRule == null)
      {
        // No any error rule - raise exception back to client
        throw se;
      }
      else
      {
        // Trace
        trace(se);

        // Process any error rule (actually default rule)
        sql = processRule(m_sql, m_onErrorRule);
      }

      // Create and execute statement
      createStatementWithParameters(sql);
      // The new statement built from the rewritten SQL replaces the old one in m_statement, with
      // the parameters bound on the old statement. m_sql keeps the rule-processed original, so
      // later executions start from it, not from the rewritten SQL.
      ret = ((PreparedStatement) m_statement).executeQuery();
    }

    // This holds either the first result or the retry result. A failure of both never reaches this
    // line.
    return ret;
  }

  //-----------------------------------------------------------------------------------------------

  @Override
  public int executeUpdate() throws java.sql.SQLException
  {
    // executeUpdate follows the same single-retry flow as executeQuery.
    int ret = 0;

    // Check statement
    checkStatement();

    // Execute query
    try
    {
      // Execute DML query
      ret = ((PreparedStatement) m_statement).executeUpdate();
    }
    catch (java.sql.SQLException se)
    {
      // The rule order matches executeQuery. A timeout with no timeout rule is handled by the
      // on-error rule, or rethrown when that rule is also null.
      String sql = null;

      // Check timeout rule
      if (m_onTimeoutRule != null && isTimeoutError(se))
      {
        // Timeout error occurred
        sql = processRule(m_sql, m_onTimeoutRule);
      }
      // Check on any error rule (default)
      else if (m_onErrorRule == null)
      {
        // No any error rule - raise exception back to client
        throw se;
      }
      else
      {
        // Trace
        trace(se);

        // Process any error rule (actually default rule)
        sql = processRule(m_sql, m_onErrorRule);
      }

      // Create and execute statement
      createStatementWithParameters(sql);
      // The retry runs against the replacement statement, with the earlier parameter bindings,
      // and a second failure propagates unchanged.
      ret = ((PreparedStatement) m_statement).executeUpdate();
    }

    // The update count comes from whichever attempt succeeded.
    return ret;
  }

  //-----------------------------------------------------------------------------------------------

  @Override
  public void setNull(int parameterIndex, int sqlType) throws java.sql.SQLException
  {
    // Check statement
    checkStatement();

    // Set null
    setParameter(parameterIndex, p -> p.setNull(parameterIndex, sqlType));
  }

  //-----------------------------------------------------------------------------------------------

  @Override
  public void setBoolean(int parameterIndex, boolean x) throws java.sql.SQLException
  {
    // Check statement
    checkStatement();

    // Set boolean parameter
    setParameter(parameterIndex, p -> p.setBoolean(parameterIndex, x));
  }

  //-----------------------------------------------------------------------------------------------

  @Override
  public void setByte(int parameterIndex, byte x) throws java.sql.SQLException
  {
    // Check statement
    checkStatement();

    // Set byte parameter
    setParameter(parameterIndex, p -> p.setByte(parameterIndex, x));
  }

  //-----------------------------------------------------------------------------------------------

  @Override
  public void setShort(int parameterIndex, short x) throws java.sql.SQLException
  {
    // Check statement
    checkStatement();

    // Set short parameter
    setParameter(parameterIndex, p -> p.setShort(parameterIndex, x));
  }

  //-----------------------------------------------------------------------------------------------

  @Override
  public void setInt(int parameterIndex, int x) throws java.sql.SQLException
  {
    // Check statement
    checkStatement();

    // Set int parameter
    setParameter(parameterIndex, p -> p.setInt(parameterIndex, x));
  }

  //-----------------------------------------------------------------------------------------------

  @Override
  public void setLong(int parameterIndex, long x) throws java.sql.SQLException
  {
    // Check statement
    checkStatement();

    // Set long parameter
    setParameter(parameterIndex, p -> p.setLong(parameterIndex, x));
  }

  //-----------------------------------------------------------------------------------------------

  @Override
  public void setFloat(int parameterIndex, float x) throws java.sql.SQLException
  {
    // Check statement
    checkStatement();

    // Set float parameter
    setParameter(parameterIndex, p -> p.setFloat(parameterIndex, x));
  }

  //-----------------------------------------------------------------------------------------------

  @Override
  public void setDouble(int parameterIndex, double x) throws java.sql.SQLException
  {
    // Check statement
    checkStatement();

    // Set double parameter
    setParameter(parameterIndex, p -> p.setDouble(parameterIndex, x));
  }

  //-----------------------------------------------------------------------------------------------

  @Override
  public void setBigDecimal(int parameterIndex, BigDecimal x) throws java.sql.SQLException
  {
    // Check statement
    checkStatement();

    // Set big decimal parameter
    setParameter(parameterIndex, p -> p.setBigDecimal(parameterIndex, x));
  }

  //-----------------------------------------------------------------------------------------------

  @Override
  public void setString(int parameterIndex, String x) throws java.sql.SQLException
  {
    // Check statement
    checkStatement();

    // Set string parameter
    setParameter(parameterIndex, p -> p.setString(parameterIndex, x));
  }

  //-----------------------------------------------------------------------------------------------

  @Override
  public void setBytes(int parameterIndex, byte[] x) throws java.sql.SQLException
  {
    // Check statement
    checkStatement();

    // Set bytes parameter
    setParameter(parameterIndex, p -> p.setBytes(parameterIndex, x));
  }

  //-----------------------------------------------------------------------------------------------

  @Override
  public void setDate(int parameterIndex, java.sql.Date x) throws java.sql.SQLException
  {
    // Check statement
    checkStatement();

    // Set Date parameter
    setParameter(parameterIndex, p -> p.setDate(parameterIndex, x));
  }

  //-----------------------------------------------------------------------------------------------

  @Override
  public void setTime(int parameterIndex, Time x) throws java.sql.SQLException
  {
    // Check statement
    checkStatement();

    // Set Time parameter
    setParameter(parameterIndex, p -> p.setTime(parameterIndex, x));
  }

  //-----------------------------------------------------------------------------------------------

  @Override
  public void setTimestamp(int parameterIndex, Timestamp x) throws java.sql.SQLException
  {
    // Check statement
    checkStatement();

    // Set Timestamp parameter
    setParameter(parameterIndex, p -> p.setTimestamp(parameterIndex, x));
  }

  //-----------------------------------------------------------------------------------------------

  @Override
  public void setAsciiStream(int parameterIndex, InputStream x, int length)
      throws java.sql.SQLException
  {
    // Check statement
    checkStatement();

    // Set ASCII stream parameter
    byte[] b = readStream(x, length);
    setParameter(parameterIndex,
        p -> p.setAsciiStream(parameterIndex, new ByteArrayInputStream(b), length));
  }

  //-----------------------------------------------------------------------------------------------

  @Override
  @Deprecated
  public void setUnicodeStream(int parameterIndex, InputStream x, int length)
      throws java.sql.SQLException
  {
    // Check statement
    checkStatement();

    // Set Unicode stream parameter
    byte[] b = readStream(x, length);
    setParameter(parameterIndex,
        p -> p.setUnicodeStream(parameterIndex, new ByteArrayInputStream(b), length));
  }

  //-----------------------------------------------------------------------------------------------

  @Override
  public void setBinaryStream(int parameterIndex, InputStream x, int length)
      throws java.sql.SQLException
  {
    // Check statement
    checkStatement();

    // Set binary stream parameter
    byte[] b = readStream(x, length);
    setParameter(parameterIndex,
        p -> p.setBinaryStream(parameterIndex, new ByteArrayInputStream(b), length));
  }

  //-----------------------------------------------------------------------------------------------

  @Override
  public void clearParameters() throws java.sql.SQLException
  {
    // Check statement
    checkStatement();

    // Clear parameters
    ((PreparedStatement) m_statement).clearParameters();
    m_parameters.clear();
  }

  //-----------------------------------------------------------------------------------------------

  @Override
  public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength)
      throws java.sql.SQLException
  {
    // Check statement
    checkStatement();

    // Set object with scale or length parameter
    setParameter(parameterIndex, p -> p.setObject(parameterIndex, x, targetSqlType, scaleOrLength));
  }

  //-----------------------------------------------------------------------------------------------

  @Override
  public void setObject(int parameterIndex, Object x, int targetSqlType)
      throws java.sql.SQLException
  {
    // Check statement
    checkStatement();

    // Set object parameter
    setParameter(parameterIndex, p -> p.setObject(parameterIndex, x, targetSqlType));
  }

  //-----------------------------------------------------------------------------------------------

  @Override
  public void setObject(int parameterIndex, Object x) throws java.sql.SQLException
  {
    // Check statement
    checkStatement();

    // Set object parameter
    setParameter(parameterIndex, p -> p.setObject(parameterIndex, x));
  }

  //-----------------------------------------------------------------------------------------------

  @Override
  public boolean execute() throws java.sql.SQLException
  {
    // execute follows the same single-retry flow as executeQuery and executeUpdate.
    boolean ret = false;

    // Check statement
    checkStatement();

    // Execute the query
    try
    {
      // Execute query
      ret = ((PreparedStatement) m_statement).execute();
    }
    catch (java.sql.SQLException se)
    {
      // The timeout rule applies only when it is set and isTimeoutError matches. Otherwise the
      // on-error rule applies, or the original exception is rethrown when there is none.
      String sql = null;

      // Check timeout rule
      if (m_onTimeoutRule != null && isTimeoutError(se))
      {
        // Timeout error occurred
        sql = processRule(m_sql, m_onTimeoutRule);
      }
      // Check on any error rule (default)
      else if (m_onErrorRule == null)
      {
        // No any error rule - raise exception back to client
        throw se;
      }
      else
      {
        // Trace
        trace(se);

        // Process any error rule (actually default rule)
        sql = processRule(m_sql, m_onErrorRule);
      }

      // Create and execute statement
      createStatementWithParameters(sql);
      // The retry replaces m_statement, so later calls such as getResultSet on this object see the
      // rewritten statement.
      ret = ((PreparedStatement) m_statement).execute();
    }

    // The flag comes from whichever attempt succeeded.
    return ret;
  }

  //-----------------------------------------------------------------------------------------------

  @Override
  public void addBatch() throws java.sql.SQLException
  {
    // Check statement
    checkStatement();

    // Add batch
    ((PreparedStatement) m_statement).addBatch();
  }

  //-----------------------------------------------------------------------------------------------

  @Override
  public int[] executeBatch() throws java.sql.SQLException
  {
    // Check statement
    checkStatement();

    // Execute batch
    return m_statement.executeBatch();
  }

  //-----------------------------------------------------------------------------------------------

  @Override
  public void setCharacterStream(int parameterIndex, Reader reader, int length)
      throws java.sql.SQLException
  {
    // Check statement
    checkStatement();

    // Set character stream parameter, read to its length or its end so that it can be bound again
    char[] c = new char[length];
    int n = 0, r;
    try
    {
      while (n < length && (r = reader.read(c, n, length - n)) > 0)
        n += r;
    }
    catch (IOException e)
    {
      throw OdxCLJException.error(e);
    }
    String s = new String(c, 0, n);
    setParameter(parameterIndex,
        p -> p.setCharacterStream(parameterIndex, new StringReader(s), length));
  }

  //-----------------------------------------------------------------------------------------------

  @Override
  public void setRef(int parameterIndex, Ref x) throws java.sql.SQLException
  {
    // Check statement
    checkStatement();

    // Set Ref parameter
    setParameter(parameterIndex, p -> p.setRef(parameterIndex, x));
  }

  //-----------------------------------------------------------------------------------------------

  @Override
  public void setBlob(int parameterIndex, Blob x) throws java.sql.SQLException
  {
    // Check statement
    checkStatement();

    // Set BLOB parameter
    setParameter(parameterIndex, p -> p.setBlob(parameterIndex, x));
  }

  //-----------------------------------------------------------------------------------------------

  @Override
  public void setClob(int parameterIndex, Clob x) throws java.sql.SQLException
  {
    // Check statement
    checkStatement();

    // Set CLOB parameter
    setParameter(parameterIndex, p -> p.setClob(parameterIndex, x));
  }

  //-----------------------------------------------------------------------------------------------

  @Override
  public void setArray(int parameterIndex, Array x) throws java.sql.SQLException
  {
    // Check statement
    checkStatement();

    // Set Array parameter
    setParameter(parameterIndex, p -> p.setArray(parameterIndex, x));
  }

  //-----------------------------------------------------------------------------------------------

  @Override
  public ResultSetMetaData getMetaData() throws java.sql.SQLException
  {
    // Check statement
    checkStatement();

    // Get metadata
    return ((PreparedStatement) m_statement).getMetaData();
  }

  //-----------------------------------------------------------------------------------------------

  @Override
  public void setDate(int parameterIndex, java.sql.Date x, Calendar cal)
      throws java.sql.SQLException
  {
    // Check statement
    checkStatement();

    // Set Date parameter
    setParameter(parameterIndex, p -> p.setDate(parameterIndex, x, cal));
  }

  //-----------------------------------------------------------------------------------------------

  @Override
  public void setTime(int parameterIndex, Time x, Calendar cal) throws java.sql.SQLException
  {
    // Check statement
    checkStatement();

    // Set Time parameter
    setParameter(parameterIndex, p -> p.setTime(parameterIndex, x, cal));
  }

  //-----------------------------------------------------------------------------------------------

  @Override
  public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal)
      throws java.sql.SQLException
  {
    // Check statement
    checkStatement();

    // Set Timestamp parameter
    setParameter(parameterIndex, p -> p.setTimestamp(parameterIndex, x, cal));
  }

  //-----------------------------------------------------------------------------------------------

  @Override
  public void setNull(int parameterIndex, int sqlType, String typeName)
      throws java.sql.SQLException
  {
    // Check statement
    checkStatement();

    // Set null parameter
    setParameter(parameterIndex, p -> p.setNull(parameterIndex, sqlType, typeName));
  }

  //-----------------------------------------------------------------------------------------------

  @Override
  public void setURL(int parameterIndex, URL x) throws java.sql.SQLException
  {
    // Feature not supported
    throw new SQLFeatureNotSupportedException();
  }

  //-----------------------------------------------------------------------------------------------

  @Override
  public ParameterMetaData getParameterMetaData() throws java.sql.SQLException
  {
    // Feature not supported
    throw new SQLFeatureNotSupportedException();
  }

  //-----------------------------------------------------------------------------------------------

  @Override
  public void setRowId(int parameterIndex, RowId x) throws java.sql.SQLException
  {
    // Feature not supported
    throw new SQLFeatureNotSupportedException();
  }

  //-----------------------------------------------------------------------------------------------

  @Override
  public void setNString(int parameterIndex, String value) throws java.sql.SQLException
  {
    // Feature not supported
    throw new SQLFeatureNotSupportedException();
  }

  //-----------------------------------------------------------------------------------------------

  @Override
  public void setNCharacterStream(int parameterIndex, Reader value, long length)
      throws java.sql.SQLException
  {
    // Feature not supported
    throw new SQLFeatureNotSupportedException();
  }

  //-----------------------------------------------------------------------------------------------

  @Override
  public void setNClob(int parameterIndex, NClob value) throws java.sql.SQLException
  {
    // Feature not supported
    throw new SQLFeatureNotSupportedException();
  }

  //-----------------------------------------------------------------------------------------------

  @Override
  public void setClob(int parameterIndex, Reader reader, long length)
      throws java.sql.SQLException
  {
    // Feature not supported
    throw new SQLFeatureNotSupportedException();
  }

  //-----------------------------------------------------------------------------------------------

  @Override
  public void setBlob(int parameterIndex, InputStream inputStream, long length)
      throws java.sql.SQLException
  {
    // Feature not supported
    throw new SQLFeatureNotSupportedException();
  }

  //-----------------------------------------------------------------------------------------------

  @Override
  public void setNClob(int parameterIndex, Reader reader, long length)
      throws java.sql.SQLException
  {
    // Feature not supported
    throw new SQLFeatureNotSupportedException();
  }

  //-----------------------------------------------------------------------------------------------

  @Override
  public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws java.sql.SQLException
  {
    // Feature not supported
    throw new SQLFeatureNotSupportedException();
  }

  //-----------------------------------------------------------------------------------------------

  @Override
  public void setAsciiStream(int parameterIndex, InputStream x, long length)
      throws java.sql.SQLException
  {
    // Feature not supported
    throw new SQLFeatureNotSupportedException();
  }

  //-----------------------------------------------------------------------------------------------

  @Override
  public void setBinaryStream(int parameterIndex, InputStream x, long length)
      throws java.sql.SQLException
  {
    // Feature not supported
    throw new SQLFeatureNotSupportedException();
  }

  //-----------------------------------------------------------------------------------------------

  @Override
  public void setCharacterStream(int parameterIndex, Reader reader, long length)
      throws java.sql.SQLException
  {
    // Feature not supported
    throw new SQLFeatureNotSupportedException();
  }

  //-----------------------------------------------------------------------------------------------

  @Override
  public void setAsciiStream(int parameterIndex, InputStream x) throws java.sql.SQLException
  {
    // Feature not supported
    throw new SQLFeatureNotSupportedException();
  }

  //-----------------------------------------------------------------------------------------------

  @Override
  public void setBinaryStream(int parameterIndex, InputStream x) throws java.sql.SQLException
  {
    // Feature not supported
    throw new SQLFeatureNotSupportedException();
  }

  //-----------------------------------------------------------------------------------------------

  @Override
  public void setCharacterStream(int parameterIndex, Reader reader) throws java.sql.SQLException
  {
    // Feature not supported
    throw new SQLFeatureNotSupportedException();
  }

  //-----------------------------------------------------------------------------------------------

  @Override
  public void setNCharacterStream(int parameterIndex, Reader value)
      throws java.sql.SQLException
  {
    // Feature not supported
    throw new SQLFeatureNotSupportedException();
  }

  //-----------------------------------------------------------------------------------------------

  @Override
  public void setClob(int parameterIndex, Reader reader) throws java.sql.SQLException
  {
    // Feature not supported
    throw new SQLFeatureNotSupportedException();
  }

  //-----------------------------------------------------------------------------------------------

  @Override
  public void setBlob(int parameterIndex, InputStream inputStream)
      throws java.sql.SQLException
  {
    // Feature not supported
    throw new SQLFeatureNotSupportedException();
  }

  //-----------------------------------------------------------------------------------------------

  @Override
  public void setNClob(int parameterIndex, Reader reader) throws java.sql.SQLException
  {
    // Feature not supported
    throw new SQLFeatureNotSupportedException();
  }
}
