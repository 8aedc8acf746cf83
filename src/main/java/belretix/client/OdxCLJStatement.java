/*
 * Runs SQL through an OdxCLJStatus taken from the owning connection and keeps the outcome: the
 * update count, three qualify counts, CPU and elapsed times and a copy of the raw status array.
 * executeSQL locks a connection, drops the previous result set and counts, executes, copies the
 * status array even when execution fails, and builds an OdxCLJDataResultSet only when the status
 * reports columns. The connection stays locked after executeSQL returns. unlockConnection or close
 * releases it, and close also marks the statement closed and hands it back to the owner through
 * freeStatement.
 */
package belretix.client;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

public final class OdxCLJStatement {

  /**
   * The connection that created this statement; every lock, unlock, strict check, endian lookup
   * and freeStatement call goes through it.
   */
  private OdxCLJConnection  m_owner;
  /**
   * The connection currently held, or null when none is held. In noThread mode it is the owner
   * itself, otherwise the one returned by m_owner.lockConnection.
   */
  private OdxCLJConnection  m_connection;
  private OdxCLJDataResultSet m_resultSet;
  /**
   * Set and cleared together with m_connection, so a null value here means no connection is held.
   */
  private OdxCLJStatus    m_status;

  private int         m_updateCount;
  private long[]        m_qualifyCounts;
  private int[]         m_belretixStatus;
  private int         m_cpuTime;
  private int         m_elapsedTime;

  private int         m_queryTimeout;
  private int         m_maxRows;
  private int         m_maxFieldSize;
  private int         m_fetchSize;
  private int         m_resultSetType;
  private int         m_resultSetConcurrency;
  private int         m_fetchDirection;
  private boolean       m_noThread;
  private boolean       m_open;

  protected OdxCLJStatement(OdxCLJConnection owner) {
    trace(null);
    m_owner = owner;
    // default attributes
    m_resultSetType = ResultSet.TYPE_FORWARD_ONLY;
    m_resultSetConcurrency = ResultSet.CONCUR_READ_ONLY;
    m_fetchDirection = ResultSet.FETCH_FORWARD;
    // qualifying, parent and pre-intersect counts
    m_qualifyCounts = new long[3];
    m_open = true;
    m_noThread = false;
  }

  private void checkStatement() throws SQLException {
    // executeSQL, getResultSet and cancel call this, so once clear has set m_open to false they
    // throw error 25504. The attribute setters do not check it.
    if (!m_open) throw OdxCLJException.error(25504);
  }

  private void clearResultSet() throws SQLException {
    trace("clearResultSet");
    if (m_resultSet != null) {
      // The old result set is closed before the reference is dropped, so its resources are
      // released rather than left to a later execute.
      m_resultSet.close();
      m_resultSet = null;
    }
  }

  private void clearCounts() {
    m_qualifyCounts[0] = 0;
    m_qualifyCounts[1] = 0;
    m_qualifyCounts[2] = 0;
    m_cpuTime = 0;
    m_elapsedTime = 0;
  }

  private void lockConnection() throws SQLException {
    trace("lockConnection");
    // Locks only when nothing is held, so repeated executeSQL calls reuse one connection until
    // unlockConnection runs.
    if (m_connection == null) {
      m_connection = (m_noThread) ? m_owner : m_owner.lockConnection();
      m_status = m_connection.getStatus();
    }
  }

  protected void unlockConnection() throws SQLException {
    trace("unlockConnection");
    if (m_connection != null) {
      // In noThread mode the owner was used directly and never locked, so there is nothing to hand
      // back.
      if (!m_noThread) m_owner.unlockConnection(m_connection);
      m_connection = null;
      m_status = null;
    }
  }

  // clear the current result set and mark the statement closed
  protected void clear() throws SQLException {
    trace("clear");
    clearResultSet();
    m_open = false;
  }

  protected void setResultSetType(int resultSetType) {
    // Scroll-sensitive is stored as scroll-insensitive, so asking for TYPE_SCROLL_SENSITIVE makes
    // getResultSetType report TYPE_SCROLL_INSENSITIVE.
    if (resultSetType == ResultSet.TYPE_SCROLL_SENSITIVE) resultSetType = ResultSet.TYPE_SCROLL_INSENSITIVE;
    m_resultSetType = resultSetType;
  }

  protected void setResultSetConcurrency(int concur) {
    m_resultSetConcurrency = concur;
  }

  protected void setNoThread(boolean noThread) {
    m_noThread = noThread;
  }

  private void trace(String id) {
    OdxCLJTrace.print(this, id);
  }

  /* JDBC */

  public int getQueryTimeout() {
    return m_queryTimeout;
  }

  public void setQueryTimeout(int timeout) {
    m_queryTimeout = timeout;
  }

  public int getMaxRows() {
    return m_maxRows;
  }

  public void setMaxRows(int maxRows) {
    m_maxRows = maxRows;
  }

  public int getMaxFieldSize() {
    return m_maxFieldSize;
  }

  public void setMaxFieldSize(int maxFieldSize) {
    m_maxFieldSize = maxFieldSize;
  }

  public int getResultSetType() {
    return m_resultSetType;
  }

  public int getResultSetConcurrency() {
    return m_resultSetConcurrency;
  }

  public int getFetchDirection() {
    return m_fetchDirection;
  }

  public void setFetchDirection(int fetchDirection) {
    m_fetchDirection = fetchDirection;
  }

  public int getFetchSize() {
    return m_fetchSize;
  }

  public void setFetchSize(int fetchSize) throws SQLException {
    // The fetch size must be at least 0 and, when maxRows is nonzero, at most maxRows. With
    // maxRows 100, a fetch size of 200 throws 25516. With maxRows 0, any non-negative size is
    // accepted.
    if (fetchSize < 0 || ((m_maxRows != 0) && (fetchSize > m_maxRows))) {
      throw OdxCLJException.error(25516);
    }
    m_fetchSize = fetchSize;
  }

  /* Non-JDBC */

  public int getUpdateCount() {
    return m_updateCount;
  }

  public long[] getQualifyCounts() {
    // Returns the internal array itself, so a caller writing into it changes what the getters
    // below report.
    return m_qualifyCounts;
  }

  public long getQualifyingCount() {
    return m_qualifyCounts[0];
  }

  public long getParentCount() {
    return m_qualifyCounts[1];
  }

  public long getPreIntersectCount() {
    return m_qualifyCounts[2];
  }

  public int getCPUTime() {
    return m_cpuTime;
  }

  public int getElapsedTime() {
    return m_elapsedTime;
  }

  /**
   * The status of the last execute, kept like the counts after the connection is unlocked.
   */
  public int[] getBelretixStatus() {
    return m_belretixStatus;
  }

  public boolean isStrict() {
    return m_owner.isStrict();
  }

  // returns a result set for JDBC execute/executeQuery/executeUpdate

  public OdxCLJResultSet executeSQL(String sql, Properties options) throws SQLException {
    trace("executeSQL");
    byte[] colInfo;

    checkStatement();

    // The lock is taken before anything is cleared and stays held after return, because the new
    // result set reads through m_status.
    lockConnection();
    clearResultSet();
    clearCounts();

    try {
      // If this throws, the counts stay at the zeros set by clearCounts and no result set remains,
      // since clearResultSet already ran.
      colInfo = m_status.executeSQL(sql, options, m_queryTimeout);
    } finally {
      // In the finally block the status array is cloned, so it is captured on failure as well, and
      // later calls on the shared status cannot overwrite it.
      m_belretixStatus = m_status.getStatus().clone();
    }

    trace( "Statement ID: " + m_status.getStatusStatementId() );
    trace( "Column Count: " + m_status.getStatusColumnCount() );
    trace( "Status Count: " + m_status.getStatusCount()       );

    // The count is narrowed to int for the JDBC update count, while the full 64-bit value is kept
    // in m_qualifyCounts[0].
    m_updateCount = (int) m_status.getStatusCount();
    m_qualifyCounts[0] = m_status.getStatusCount();
    m_qualifyCounts[1] = m_status.getStatusParentCount();
    m_qualifyCounts[2] = m_status.getStatusPreIntersectCount();
    m_cpuTime = m_status.getStatusCPUTime();
    m_elapsedTime = m_status.getStatusElapsedTime();

    // create a result set if there is one
    if (m_status.getStatusColumnCount() != 0) {
      // Max rows and concurrency are set before initialize and the remaining attributes after it,
      // so the order of these calls matters.
      m_resultSet = new OdxCLJDataResultSet(this, m_status, colInfo, m_owner.getEndian());
      m_resultSet.setMaxRows(m_maxRows);
      m_resultSet.setConcurrency(m_resultSetConcurrency);
      m_resultSet.initialize();
      // set statement attributes on the new result set
      m_resultSet.setMaxFieldSize(m_maxFieldSize);
      m_resultSet.setFetchSize(m_fetchSize);
      m_resultSet.setType(m_resultSetType);
      m_resultSet.setFetchDirection(m_fetchDirection);
    } else {
      OdxCLJTrace.print("Updated: " + m_updateCount);
    }
    // When the status reports no columns this returns null, because clearResultSet already cleared
    // the field.
    return m_resultSet;
  }

  // returns a possible pending result set for JDBC getResultSet
  public OdxCLJResultSet getResultSet() throws SQLException {
    checkStatement();
    return m_resultSet;
  }

  public void cancel() throws SQLException {
    trace("cancel");
    checkStatement();
    // Nothing runs while no connection is held, so there is nothing to cancel then
    OdxCLJStatus status = m_status;
    if (status != null) status.cancel();
  }

  public void close() throws SQLException {
    trace("close");
    // Close drops the result set and marks the statement closed, then releases the connection,
    // then frees the statement at the owner.
    clear();
    unlockConnection();
    m_owner.freeStatement(this);
  }

}
