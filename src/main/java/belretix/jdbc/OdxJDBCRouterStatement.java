package belretix.jdbc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ListIterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import belretix.client.OdxCLJException;
import belretix.client.OdxCLJTrace;
import belretix.xml.OdxJDBCIR.ConditionsType;
import belretix.xml.OdxJDBCIR.RuleTypeType;
import belretix.xml.OdxJDBCIR.RulesType;

/**
 * Statement that sends each SQL string to a server chosen by the router connection's rules. It
 * opens its own physical connection per execution, and supports one fallback reroute on timeout or
 * error.
 */
public class OdxJDBCRouterStatement implements Statement
{
  protected OdxJDBCRouterConnection m_connection;
  protected Connection m_jdbcConnection;
  protected Statement m_statement;
  protected String m_onErrorRule;
  protected String m_onTimeoutRule;
  private Integer m_resultSetType;
  protected Integer m_resultSetConcurrency;
  protected Integer m_holdability;
  private Integer m_maxFieldSize;
  private Integer m_maxRows;
  private Boolean m_escape;
  private Integer m_queryTimeout;
  private Integer m_fetchDirection;
  private Integer m_fetchSize;
  private boolean m_closed;

  protected OdxJDBCRouterStatement(OdxJDBCRouterConnection connection)
  {
    m_connection = connection;
  }

  /**
   * Sets the result set type and concurrency used by later statements. If no initialize overload
   * is called, both stay null and driver defaults apply.
   */
  protected void initialize(int resultSetType, int resultSetConcurrency)
  {
    m_resultSetType = resultSetType;
    m_resultSetConcurrency = resultSetConcurrency;
  }

  /**
   * Sets type and concurrency, and also holdability, which selects the three-argument create and
   * prepare calls.
   */
  protected void initialize(int resultSetType, int resultSetConcurrency,
      int holdability)
  {
    initialize(resultSetType, resultSetConcurrency);
    m_holdability = holdability;
  }

  private void createStatement() throws SQLException
  {
    createStatement(null);
  }

  /**
   * Creates the local statement on the current local connection, matching whichever initialize
   * overload was called (none, two-argument or three-argument). A non-null sql yields a
   * PreparedStatement. Options the caller set before execution are replayed, because each routing
   * step discards the previous statement.
   */
  protected void createStatement(String sql) throws SQLException
  {
    // create the statement based on the initialize method used
    if(m_resultSetType == null && m_resultSetConcurrency == null)
    {
      if (sql == null)
      {
        m_statement = m_jdbcConnection.createStatement();
      }
      else
      {
        m_statement = m_jdbcConnection.prepareStatement(sql);
      }
    }
    else
      if (m_holdability == null)
      {
        if (sql == null)
        {
          m_statement = m_jdbcConnection.createStatement(m_resultSetType
              .intValue(), m_resultSetConcurrency.intValue());
        }
        else
        {
          m_statement = m_jdbcConnection.prepareStatement(sql, m_resultSetType
              .intValue(), m_resultSetConcurrency.intValue());
        }
      }
      else
      {
        if (sql == null)
        {
          m_statement = m_jdbcConnection.createStatement(m_resultSetType
              .intValue(), m_resultSetConcurrency.intValue(), m_holdability
              .intValue());
        }
        else
        {
          m_statement = m_jdbcConnection.prepareStatement(sql, m_resultSetType
              .intValue(), m_resultSetConcurrency.intValue(), m_holdability
              .intValue());
        }
      }

    // set values for the new statement
    if(m_maxFieldSize != null)
    {
      m_statement.setMaxFieldSize(m_maxFieldSize.intValue());
    }
    if(m_maxRows != null)
    {
      m_statement.setMaxRows(m_maxRows.intValue());
    }
    if(m_escape != null)
    {
      m_statement.setEscapeProcessing(m_escape.booleanValue());
    }
    if(m_queryTimeout != null)
    {
      m_statement.setQueryTimeout(m_queryTimeout.intValue());
    }
    if(m_fetchDirection != null)
    {
      m_statement.setFetchDirection(m_fetchDirection.intValue());
    }
    if(m_fetchSize != null)
    {
      m_statement.setFetchSize(m_fetchSize.intValue());
    }
  }

  protected void trace(String string)
  {
    OdxCLJTrace.print(this, string);
  }

  protected void trace(Exception e)
  {
    OdxCLJTrace.print(e);
  }

  protected String processRule(String sql) throws SQLException
  {
    return processRule(sql, null);
  }
  
  /**
   * Picks a server for the statement and opens a fresh JDBC connection to it. Closes any previous
   * local statement and connection first, so each execute call starts clean. Returns the SQL to
   * run, which a JAVA rule may have rewritten. Throws if the rule class is missing or cannot be
   * built.
   */
  protected String processRule(String sql, String ruleName)
      throws SQLException
  {
    // close the local statement and local jdbc connection
    // if they exist
    if(m_statement != null)
    {
      m_statement.close();
    }
    if(m_jdbcConnection != null)
    {
      m_jdbcConnection.close();
    }

    // Clears both fallback rules before the lookup, so if getRule or the rule class throws, the
    // caller's catch block sees no stale fallback from an earlier rule.
    m_onTimeoutRule = null;

    m_onErrorRule = null;

    // get the applicable rule to process the sql
    RulesType.Rule rule = m_connection.getRule(ruleName);
    trace("Processing rule " + rule.getName() + " for the following sql: "
        + sql);

    // process all of the conditions (rules within
    // a rule) to select the appropriate server
    OdxJDBCRouterServer server = null;
    RuleTypeType type = rule.getType();
    if(type == RuleTypeType.JAVA)
    {
      // get the name of the rule class
      String className = rule.getClassName();
      trace("Executing method from the following class: "
          + className);
      try
      {
        // instantiate the class
        Class<?> ruleClass = Class.forName(className);
        // The rule class needs a public no-argument constructor and must implement
        // OdxJDBCRouterRule. Otherwise reflection or the cast fails and the generic catch wraps
        // the error.
        OdxJDBCRouterRule ruleInstance = (OdxJDBCRouterRule)ruleClass
            .getDeclaredConstructor().newInstance();
        
        // set the sql and invoke the rule's process method
        ruleInstance.setSql(sql); 
        ruleInstance.setServerList(m_connection.getServerList()); 
        server = ruleInstance.process();
        if (server != null)
        {
          trace("Method returns a server object: "
              + server.getName());
          
          String newSql = ruleInstance.getSql();
          trace("Sql: " + newSql);
        
          // the method may have overwritten the sql
          // to properly fit the server that is desired
          if (newSql.equals(sql) == false) {
            trace("Original sql: " + sql);
            sql = newSql;
          }
        } else {
          trace("Method returns a null server");
        }
      }
      catch (ClassNotFoundException ce)
      {
        throw OdxCLJException.error(25554, className);
      }
      catch(InstantiationException e)
      {
        throw OdxCLJException.error(e);
      }
      catch(Exception e)
      {
        throw OdxCLJException.error(e);
      }
    }
    else if (type == RuleTypeType.REGEXP)
    {
      ConditionsType.Condition condition;
      ListIterator<ConditionsType.Condition> it = rule
          .getConditions().getCondition().listIterator();
      while (it.hasNext())
      {
        condition = it.next();
        String regexp = condition.getRegexp(); 
        trace("Regexp processed: " + regexp);
  
        // check if the regular expression matches
        // the sql passed in
        Pattern p = Pattern.compile(regexp);
        Matcher m = p.matcher(sql);
        // find matches anywhere in the sql, not the whole string, so a pattern like SELECT hits
        // any statement containing that word unless it is anchored. The first matching condition
        // wins, in list order.
        if(m.find())
        {
          // expression matched, get the server 
          // to be used
          server = m_connection.getServer(condition
              .getServer());
          trace("Matched, server used: " + condition.getServer());
          break;
        }
        trace("No match");
      }
    }
    
    // if no server has been specified, retrieve
    // the default server
    if(server == null)
    {
      String serverName = rule.getDefaultServer();
      if(serverName != null)
      {
        server = m_connection.getServer(serverName);
        if(server != null)
        {
          trace("Use default server: "
              + server.getName());
        }
      }
    }

    // get the local jdbc connection for
    // the appropriate server
    m_jdbcConnection = m_connection.getConnection(server); 

    // set the error rule and timeout rule
    m_onErrorRule = rule.getOnErrorRule();
    m_onTimeoutRule = rule.getOnTimeoutRule();
    
    return sql;
  }

  /**
   * True only for SQLState HYT00. Other states, and a null state, count as ordinary errors, so
   * they go to the onErrorRule path.
   */
  protected boolean isTimeoutError(SQLException e)
  {
    boolean result;
    
    // check sql state and, if set, compare with
    // the standard timeout state code HYT00
    String state = e.getSQLState();
    result = (state != null && state.equals("HYT00"));
    if(result)
    {
      trace("Timeout occurred.");
    }
    return result;
  }

  /**
   * Routes the query, runs it, and on failure may reroute once through the rule's timeout or error
   * fallback. executeUpdate and execute follow the same pattern.
   */
  public ResultSet executeQuery(String sql) throws SQLException
  {
    // process the rule for the sql passed in
    String newSql = processRule(sql);

    // create the local statement
    createStatement();

    // execute the query
    ResultSet result = null;
    try
    {
      // use the local statement to execute the sql
      result = m_statement.executeQuery(newSql);
    }
    catch(SQLException e)
    {
      // if a timeout error occurred and an onTimeoutRule
      // was specified, reprocess using the onTimeoutRule
      if(m_onTimeoutRule != null && isTimeoutError(e))
      {
        // Only one retry is made: if the fallback also fails, its exception escapes. The original,
        // unrewritten sql is passed so the fallback rule sees the caller's text, not the first
        // rule's rewrite.
        newSql = processRule(sql, m_onTimeoutRule);
      }
      // else if an error other than timeout occurred
      // and an onErrorRule was specified, reprocess
      // using the onErrorRule
      else if(m_onErrorRule != null)
      {
        trace(e);
        newSql = processRule(sql, m_onErrorRule);
      }
      else
      {
        // exception thrown was not expected
        throw e;
      }

      // create the local statement
      createStatement();

      // use the new local statement to execute the sql
      result = m_statement.executeQuery(newSql);
    }

    return result;
  }

  public int executeUpdate(String sql) throws SQLException
  {
    // process the rule for the sql passed in
    String newSql = processRule(sql);

    // create the local statement
    createStatement();

    // execute the update
    int result = 0;
    try
    {
      // use the local statement to execute the sql
      result = m_statement.executeUpdate(newSql);
    }
    catch(SQLException e)
    {
      // if a timeout error occurred and an onTimeoutRule
      // was specified, reprocess using the onTimeoutRule
      if(m_onTimeoutRule != null && isTimeoutError(e))
      {
        newSql = processRule(sql, m_onTimeoutRule);
      }
      // else if an error other than timeout occurred
      // and an onErrorRule was specified, reprocess
      // using the onErrorRule
      else if(m_onErrorRule != null)
      {
        trace(e);
        newSql = processRule(sql, m_onErrorRule);
      }
      else
      {
        // exception thrown was not expected
        throw e;
      }

      // create the local statement
      createStatement();

      // use the new local statement to execute the sql
      result = m_statement.executeUpdate(newSql);
    }

    return result;
  }

  /**
   * Closes the connection too, because each statement owns its own routed connection. Safe to call
   * twice, since the fields are nulled.
   */
  public void close() throws SQLException
  {
    m_closed = true;
    if (m_statement != null)
    {
      m_statement.close();
      m_statement = null;
    }
    if(m_jdbcConnection != null)
    {
      m_jdbcConnection.close();
      m_jdbcConnection = null;
    }
  }

  /**
   * Before any statement exists, this returns the cached value, or the JDBC default if the setter
   * was never called. The same holds for the other cached getters below.
   */
  public int getMaxFieldSize() throws SQLException
  {
    return (m_statement != null ?
        m_statement.getMaxFieldSize() : m_maxFieldSize != null ? m_maxFieldSize.intValue() : 0);
  }

  /**
   * The value is cached so createStatement can reapply it to statements created later by
   * rerouting.
   */
  public void setMaxFieldSize(int max) throws SQLException
  {
    m_maxFieldSize = Integer.valueOf(max);
    if(m_statement != null)
    {
      m_statement.setMaxFieldSize(max);
    }
  }

  public int getMaxRows() throws SQLException
  {
    return (m_statement != null ?
        m_statement.getMaxRows() : m_maxRows != null ? m_maxRows.intValue() : 0);
  }

  public void setMaxRows(int max) throws SQLException
  {
    m_maxRows = Integer.valueOf(max);
    if(m_statement != null)
    {
      m_statement.setMaxRows(max);
    }
  }

  public void setEscapeProcessing(boolean enable) throws SQLException
  {
    m_escape = Boolean.valueOf(enable);
    if(m_statement != null)
    {
      m_statement.setEscapeProcessing(enable);
    }
  }

  public int getQueryTimeout() throws SQLException
  {
    return (m_statement != null ?
        m_statement.getQueryTimeout() : m_queryTimeout != null ? m_queryTimeout.intValue() : 0);
  }

  public void setQueryTimeout(int seconds) throws SQLException
  {
    m_queryTimeout = Integer.valueOf(seconds);
    if(m_statement != null)
    {
      m_statement.setQueryTimeout(seconds);
    }
  }

  public void cancel() throws SQLException
  {
    if(m_statement != null)
    {
      m_statement.cancel();
    }
  }

  public SQLWarning getWarnings() throws SQLException
  {
    return (m_statement != null ? m_statement.getWarnings() : null);
  }

  public void clearWarnings() throws SQLException
  {
    if(m_statement != null)
    {
      m_statement.clearWarnings();
    }
  }

  public void setCursorName(String name) throws SQLException
  {
    throw OdxCLJException.error(25500);
  }

  public boolean execute(String sql) throws SQLException
  {
    // process the rule for the sql passed in
    String newSql = processRule(sql);

    // create the local statement
    createStatement();

    // execute the statement
    boolean result = false;
    try
    {
      // use the local statement to execute the sql
      result = m_statement.execute(newSql);
    }
    catch(SQLException e)
    {
      // if a timeout error occurred and an onTimeoutRule
      // was specified, reprocess using the onTimeoutRule
      if(m_onTimeoutRule != null && isTimeoutError(e))
      {
        newSql = processRule(sql, m_onTimeoutRule);
      }
      // else if an error other than timeout occurred
      // and an onErrorRule was specified, reprocess
      // using the onErrorRule
      else if(m_onErrorRule != null)
      {
        trace(e);
        newSql = processRule(sql, m_onErrorRule);
      }
      else
      {
        // exception thrown was not expected
        throw e;
      }

      // create the local statement
      createStatement();

      // use the new local statement to execute the sql
      result = m_statement.execute(newSql);
    }

    return result;
  }

  public ResultSet getResultSet() throws SQLException
  {
    return (m_statement != null ? m_statement.getResultSet() : null);
  }

  public int getUpdateCount() throws SQLException
  {
    return (m_statement != null ? m_statement.getUpdateCount() : -1);
  }

  public boolean getMoreResults() throws SQLException
  {
    return (m_statement != null ? m_statement.getMoreResults() : false);
  }

  public void setFetchDirection(int direction) throws SQLException
  {
    m_fetchDirection = Integer.valueOf(direction);
    if(m_statement != null)
    {
      m_statement.setFetchDirection(direction);
    }
  }

  public int getFetchDirection() throws SQLException
  {
    return (m_statement != null ?
        m_statement.getFetchDirection() : m_fetchDirection != null ? m_fetchDirection.intValue()
        : ResultSet.FETCH_FORWARD);
  }

  public void setFetchSize(int rows) throws SQLException
  {
    m_fetchSize = Integer.valueOf(rows);
    if(m_statement != null)
    {
      m_statement.setFetchSize(rows);
    }
  }

  public int getFetchSize() throws SQLException
  {
    return (m_statement != null ? m_statement.getFetchSize() : m_fetchSize != null ? m_fetchSize
        .intValue() : 0);
  }

  public int getResultSetConcurrency() throws SQLException
  {
    return (m_statement != null ?
        m_statement.getResultSetConcurrency() : m_resultSetConcurrency != null ?
        m_resultSetConcurrency.intValue() : ResultSet.CONCUR_READ_ONLY);
  }

  public int getResultSetType() throws SQLException
  {
    return (m_statement != null ?
        m_statement.getResultSetType() : m_resultSetType != null ? m_resultSetType.intValue()
        : ResultSet.TYPE_FORWARD_ONLY);
  }

  public void addBatch(String sql) throws SQLException
  {
    throw OdxCLJException.error(25500);
  }

  public void clearBatch() throws SQLException
  {
    throw OdxCLJException.error(25500);
  }

  public int[] executeBatch() throws SQLException
  {
    throw OdxCLJException.error(25500);
  }

  /**
   * Returns the router connection the caller used, not the routed physical connection.
   */
  public Connection getConnection() throws SQLException
  {
    return m_connection;
  }

  public boolean getMoreResults(int current) throws SQLException
  {
    return (m_statement != null ? m_statement.getMoreResults(current) : false);
  }

  public ResultSet getGeneratedKeys() throws SQLException
  {
    throw new SQLFeatureNotSupportedException();
  }

  public int executeUpdate(String sql, int autoGeneratedKeys)
      throws SQLException
  {
    throw new SQLFeatureNotSupportedException();
  }

  public int executeUpdate(String sql, int columnIndexes[])
      throws SQLException
  {
    throw new SQLFeatureNotSupportedException();
  }

  public int executeUpdate(String sql, String columnNames[])
      throws SQLException
  {
    throw new SQLFeatureNotSupportedException();
  }

  public boolean execute(String sql, int autoGeneratedKeys)
      throws SQLException
  {
    throw new SQLFeatureNotSupportedException();
  }

  public boolean execute(String sql, int columnIndexes[])
      throws SQLException
  {
    throw new SQLFeatureNotSupportedException();
  }

  public boolean execute(String sql, String columnNames[])
      throws SQLException
  {
    throw new SQLFeatureNotSupportedException();
  }

  public int getResultSetHoldability() throws SQLException
  {
    return (m_statement != null ?
        m_statement.getResultSetHoldability() : m_holdability != null ? m_holdability
        .intValue() : m_connection.getHoldability());
  }

  /**
   * A statement that has not executed yet reports as open, although the local statement is
   * created lazily.
   */
  public boolean isClosed() throws SQLException
  {
    return (m_statement == null ? m_closed : m_statement.isClosed());
  }

  public void setPoolable(boolean poolable) throws SQLException
  {
    throw new SQLFeatureNotSupportedException();
  }

  public boolean isPoolable() throws SQLException
  {
    return false;
  }
  
  public <T> T unwrap(Class<T> iface) throws SQLException {
    throw new SQLFeatureNotSupportedException();    
  }
  
  public boolean isWrapperFor(Class<?> iface) throws SQLException {
    return false;
  }

  public void closeOnCompletion() throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }
  
  public boolean isCloseOnCompletion() throws SQLException {
    return false;
  }
  
}
