/*
 * Wraps a client-layer statement as a java.sql.Statement: SQL goes to the client's executeSQL, and
 * any client result set that comes back is wrapped in an OdxJDBCResultSet. The wrapper shares
 * three pieces of state across its methods: the current result set, the result set still to be
 * handed out by getResultSet, and the update count. Every execute method resets all three through
 * closeResultSet before it runs. initialize must follow the constructor, because checkStatement
 * rejects any call while the client statement is null, and close or connectionClosed set it back
 * to null. Batches queue SQL strings and replay them one at a time through executeUpdate.
 */
package belretix.jdbc;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import belretix.client.OdxCLJConnection;
import belretix.client.OdxCLJException;
import belretix.client.OdxCLJResultSet;
import belretix.client.OdxCLJStatement;
import belretix.client.OdxCLJTrace;

/**
 * OdxJDBCStatement is an implementation of the java.sql.Statement interface for
 * the Belretix JDBC Driver
 */
public class OdxJDBCStatement implements Statement{
  /**
   * Set by the constructor and cleared by close or connectionClosed, so getConnection returns null
   * once the statement is closed.
   */
  private Connection m_jdbcConnection;
  /**
   * The client statement that does the work; it is null before initialize and after close, and
   * that null is what isClosed and checkStatement test.
   */
  private OdxCLJStatement m_oaStatement;
  /**
   * Result set of the latest execution; closeResultSet closes and clears it before each new
   * execution.
   */
  protected OdxJDBCResultSet m_resultSet;
  /**
   * Set only by execute and handed out once by getResultSet, which clears it, so a second
   * getResultSet call returns null.
   */
  private OdxJDBCResultSet m_returnedResultSet;
  /**
   * Created on the first addBatch; its own monitor guards adds, clears and the copy taken by
   * executeBatch.
   */
  private ArrayList<String> m_sqlBatch;
  /**
   * A value of -1 means no count is available; the constructor, closeResultSet and execute (when a
   * result set came back) all set it to -1.
   */
  private int m_updateCount;
  /**
   * Stored by setCursorName and read by getCursorName; no other method here uses it.
   */
  private String m_cursorName;
  
  /**
   * No client statement exists yet, so every checked call fails until initialize runs.
   */
  protected OdxJDBCStatement(OdxJDBCConnection jdbcConnection) {
    trace(null);
    m_jdbcConnection = jdbcConnection;
    m_updateCount = -1;
  }
  
  /**
   * Creates the client statement with the requested result set type and concurrency; noThread is
   * passed through unchanged.
   */
  protected void initialize(OdxCLJConnection oaConnection, int resultSetType, 
                            int resultSetConcurrency, boolean noThread) 
      throws SQLException {
    trace("initialize");
    m_oaStatement = oaConnection.createStatement(resultSetType,
                                                 resultSetConcurrency,
                                                 noThread);
  }
  
  /**
   * Throws error 25504 when the statement was never initialized or has been closed.
   */
  private void checkStatement() throws SQLException {
    if (m_oaStatement == null) throw OdxCLJException.error(25504);
  }
  
  /**
   * Clearing the returned result set and the count as well means getResultSet gives null and
   * getUpdateCount gives -1 until the next execution.
   */
  private void closeResultSet() throws SQLException {
    trace("closeResultSet");
    if (m_resultSet != null) {
      m_resultSet.close();
      m_resultSet = null;
    }
    m_returnedResultSet = null;
    m_updateCount = -1;
  }
  
  /**
   * Guarded so a statement the caller already closed is not closed a second time. The connection
   * is dropped first, as the connection clears its own list of statements.
   */
  protected void connectionClosed() throws SQLException {
    trace("connectionClosed");
    if (m_oaStatement != null) {
      m_jdbcConnection = null;
      close();
    }
  }
  
  protected void trace(String message) {
    OdxCLJTrace.print(this, message);
  }
  
  /**
   * Traces this statement and its client statement, then any open result set, and finally lets
   * that result set dump its own state.
   */
  protected void dump() {
    OdxCLJTrace.print("Inside "+this);
    OdxCLJTrace.print(" - "+m_oaStatement);
    if (m_resultSet != null) {
      OdxCLJTrace.print(" - "+m_resultSet);
      m_resultSet.dump();
    }
  }
  
  protected String getCursorName() {
    return m_cursorName;
  }

  /**
   * Because closeResultSet has already run, the previous result is closed even when this call
   * throws 25501 for SQL that produced no result set. The new result set is not recorded for
   * getResultSet.
   */
  public ResultSet executeQuery(String sql) throws SQLException {
    trace("executeQuery");
    checkStatement();
    closeResultSet();
    OdxCLJResultSet oaResultSet = m_oaStatement.executeSQL(sql,null);
    if (oaResultSet == null) {
      throw OdxCLJException.error(25501);
    }
    m_resultSet = new OdxJDBCResultSet(this,oaResultSet);
    return m_resultSet;
  }

  /**
   * Any result set the SQL produced is kept as the current one, which lets executeBatch detect it.
   * The client's count is both stored and returned.
   */
  public int executeUpdate(String sql) throws SQLException {
    trace("executeUpdate");
    checkStatement();
    closeResultSet();
    OdxCLJResultSet oaResultSet = m_oaStatement.executeSQL(sql,null);
    if (oaResultSet != null) {
      m_resultSet = new OdxJDBCResultSet(this,oaResultSet);
    }
    m_updateCount = m_oaStatement.getUpdateCount();
    return m_updateCount;
  }

  /**
   * Every step checks for null first, so a second call only clears state again. The result set is
   * closed before the client statement.
   */
  public void close() throws SQLException {
    trace("close");
    closeResultSet();
    if (m_oaStatement != null) {
      m_oaStatement.close();
      m_oaStatement = null;
    }
    // The closed statement leaves its connection's list.
    if (m_jdbcConnection != null) ((OdxJDBCConnection) m_jdbcConnection).removeStatement(this);
    m_jdbcConnection = null;
  }

  /**
   * These settings live in the client statement; this wrapper keeps no copy.
   */
  public int getMaxFieldSize() throws SQLException {
    return m_oaStatement.getMaxFieldSize();
  }

  public void setMaxFieldSize(int max) throws SQLException {
    m_oaStatement.setMaxFieldSize(max);
  }

  public int getMaxRows() throws SQLException {
    return m_oaStatement.getMaxRows();
  }

  public void setMaxRows(int max) throws SQLException {
    m_oaStatement.setMaxRows(max);
  }

  /**
   * Escape processing is not supported.  On a strict statement this method
   * throws an exception, otherwise it does nothing.
   */
  public void setEscapeProcessing(boolean enable) 
      throws SQLException {
    if (m_oaStatement.isStrict()) {
      throw OdxCLJException.error(25500);
    }
  }

  public int getQueryTimeout() throws SQLException {
    return m_oaStatement.getQueryTimeout();
  }

  public void setQueryTimeout(int seconds) throws SQLException {
    m_oaStatement.setQueryTimeout(seconds);
  }

  /**
   * The current result set is closed whether or not the client cancel throws; a failure is
   * rethrown after that.
   */
  public void cancel() throws SQLException {
    trace("cancel");
    checkStatement();
    try {
      m_oaStatement.cancel();
    }
    catch (SQLException e) {
      throw e;
    }
    finally {
      closeResultSet();
    }
  }

  /**
   * Always returns null.
   */
  public SQLWarning getWarnings() throws SQLException {
    return null;
  }

  /**
   * Always does nothing.
   */
  public void clearWarnings() throws SQLException {
  }

  /**
   * The name is only stored here; it is never passed to the client statement.
   */
  public void setCursorName(String name) throws SQLException {
    trace("setCursorName");
    m_cursorName = name;
  }

  public boolean execute(String sql) throws SQLException {
    trace("execute");
    checkStatement();
    closeResultSet();
    OdxCLJResultSet oaResultSet = m_oaStatement.executeSQL(sql,null);
    if (oaResultSet != null) {
      m_resultSet = new OdxJDBCResultSet(this,oaResultSet);
      m_returnedResultSet = m_resultSet;
    }
    // For example, if the client reports 3 for SQL that returned no rows, this returns false and
    // getUpdateCount gives 3; if a result set came back, the count is -1.
    m_updateCount = (oaResultSet != null) ? -1 : m_oaStatement.getUpdateCount();
    return oaResultSet != null;
  }

  /**
   * Hands out the result set from execute once; executeQuery and executeUpdate never set it, so
   * this returns null after them.
   */
  public ResultSet getResultSet() throws SQLException {
    trace("getResultSet");
    checkStatement();
    OdxJDBCResultSet returnedResultSet = m_returnedResultSet;
    m_returnedResultSet = null;
    return returnedResultSet;
  }

  public int getUpdateCount() throws SQLException {
    trace("getUpdateCount");
    checkStatement();
    return m_updateCount;
  }
  
  /**
   * This method and the counter and timing methods below call checkStatement and then return
   * whatever the client statement reports; nothing is cached here.
   */
  public long[] getQualifyCounts() throws SQLException {
    trace("getQualifyCounts");
    checkStatement();
    return m_oaStatement.getQualifyCounts();
  }
  
  public long getQualifyingCount() throws SQLException {
    trace("getQualifyingCount");
    checkStatement();
    return m_oaStatement.getQualifyingCount();
  }
  
  public long getParentCount() throws SQLException {
    trace("getParentCount");
    checkStatement();
    return m_oaStatement.getParentCount();
  }
  
  public long getPreIntersectCount() throws SQLException {
    trace("getPreIntersectCount");
    checkStatement();
    return m_oaStatement.getPreIntersectCount();
  }
  
  public int getCPUTime() throws SQLException {
    trace("getCPUTime");
    checkStatement();
    return m_oaStatement.getCPUTime();
  }
  
  public int getElapsedTime() throws SQLException {
    trace("getElapsedTime");
    checkStatement();
    return m_oaStatement.getElapsedTime();
  }
  
  public int[] getBelretixStatus() throws SQLException {
    trace("getBelretixStatus");
    checkStatement();
    return m_oaStatement.getBelretixStatus();
  }
  
  /**
   * There is never a second result to move to: the current one is closed, getUpdateCount() then
   * gives -1, and the answer is false.
   */
  public boolean getMoreResults() throws SQLException {
    closeResultSet();
    return false;
  }

  public void setFetchDirection(int direction) throws SQLException {
    m_oaStatement.setFetchDirection(direction);
  }

  public int getFetchDirection() throws SQLException {
    return m_oaStatement.getFetchDirection();
  }

  public void setFetchSize(int size) throws SQLException {
    m_oaStatement.setFetchSize(size);
  }

  public int getFetchSize() throws SQLException {
    return m_oaStatement.getFetchSize();
  }

  public int getResultSetConcurrency() throws SQLException {
    return m_oaStatement.getResultSetConcurrency();
  }

  public int getResultSetType() throws SQLException {
    return m_oaStatement.getResultSetType();
  }

  /**
   * The null test is repeated under the lock on this, so two threads adding at the same moment
   * create only one list.
   */
  public void addBatch(String sql) throws SQLException {
    if (m_sqlBatch == null) {
      synchronized (this) {
        if (m_sqlBatch == null) m_sqlBatch = new ArrayList<String>();
      }
    }
    synchronized (m_sqlBatch) {
      m_sqlBatch.add(sql);
    }    
  }

  /**
   * Does nothing if addBatch was never called.
   */
  public void clearBatch() throws SQLException {
    if (m_sqlBatch != null) {
      synchronized (m_sqlBatch) {
        m_sqlBatch.clear();
      }    
    }
  }

  /**
   * Error 25522 covers both a batch that was never started and an empty one, which includes a
   * batch already run, since running empties it.
   */
  public int[] executeBatch() throws SQLException {
    if (m_sqlBatch == null) throw OdxCLJException.error(25522);
    int updcounts[];
    Iterator<String> sqlIterator;
    BatchUpdateException e = null;
    int index = 0;
    synchronized (m_sqlBatch) {
      if (m_sqlBatch.size() == 0) {
        throw OdxCLJException.error(25522);
      }
      // The lock covers only sizing, copying and emptying the batch; the statements themselves run
      // outside it.
      updcounts = new int[m_sqlBatch.size()];
      // Working from a copy lets other threads add to or clear the batch while these entries run;
      // clearing it up front means a failed run leaves no entries behind.
      sqlIterator = new ArrayList<String>(m_sqlBatch).iterator();
      m_sqlBatch.clear();
    }
    try {
      while (sqlIterator.hasNext()) {
        // Counts are kept per entry, so a BatchUpdateException carries the counts of the entries
        // that ran before the failing one.
        updcounts[index] = executeUpdate(sqlIterator.next());
        // a statement that produced a result set cannot be batched
        if (m_resultSet != null) {
          // Example: with three entries where the second returns a result set, index is 1, so the
          // exception carries a single count, from the first entry.
          SQLException se = OdxCLJException.error(25515);
          e = new BatchUpdateException(se.getMessage(),se.getSQLState(),
              se.getErrorCode(),Arrays.copyOf(updcounts,index));
          e.setNextException(se);
          // The loop stops at once and later entries are never executed.
          break;
        }
        index++;                    
      }
    }
    catch (SQLException se) {
      // index was not advanced past the failing entry, so the counts cover only the entries that
      // completed.
      e = new BatchUpdateException(se.getMessage(),se.getSQLState(),
          se.getErrorCode(),Arrays.copyOf(updcounts,index));
      e.setNextException(se);
    }
    // The offending result set stays open as the current one until the next execution or close.
    if (e != null) throw e;
    return updcounts;
  }

  public Connection getConnection() throws SQLException {
    return m_jdbcConnection;
  }
  
  /**
   * Throws for every flag, unlike the no-argument form.
   */
  public boolean getMoreResults(int parm) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public ResultSet getGeneratedKeys() throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public int executeUpdate(String sql, int autoGeneratedKeys) 
      throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public int executeUpdate(String sql, int[] columnIndexes) 
      throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }
  
  public int executeUpdate(String sql, String[] columnNames) 
      throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public boolean execute(String sql, int[] columnIndexes) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public boolean execute(String sql, String[] columnNames) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  /**
   * A fixed answer; the client statement is not asked.
   */
  public int getResultSetHoldability() throws SQLException {
    return ResultSet.HOLD_CURSORS_OVER_COMMIT;
  }

  /**
   * True before initialize and after close or connectionClosed.
   */
  public boolean isClosed() throws SQLException {
    return m_oaStatement == null;
  }

  public void setPoolable(boolean parm) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public boolean isPoolable() throws SQLException {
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
