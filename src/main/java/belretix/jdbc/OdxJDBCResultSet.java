/*
 * Adapts a client OdxCLJResultSet to java.sql.ResultSet. Nearly every method hands its call to
 * m_oaResultSet. The by-label forms resolve the label with findColumn and then call the index
 * form, so a label and its index behave alike. Typed update values become strings before they
 * reach updateColumnValue: numbers and booleans through String.valueOf, and dates and times
 * through millis. Only the statement and a closed flag are kept here. The stream, Clob, NClob,
 * Ref, Array, URL, RowId, SQLXML and NString methods, and every Blob update, throw
 * SQLFeatureNotSupportedException.
 */
package belretix.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

import belretix.client.OdxCLJNative;
import belretix.client.OdxCLJResultSet;
import belretix.client.OdxCLJTrace;

/**
 * OdxJDBCResultSet is an implementation of the java.sql.ResultSet interface for the Belretix JDBC
 * Driver. Every call is handed to the client result set, which holds the logic; the by-label forms
 * go through the column number.
 */
public class OdxJDBCResultSet implements ResultSet {
  /**
   * Null for the result sets of OdxJDBCDatabaseMetaData, which belong to no statement.
   */
  private OdxJDBCStatement m_jdbcStatement;
  /**
   * Holds the rows, cursor and column information. Every navigation, getter and update here is
   * answered by it.
   */
  private OdxCLJResultSet m_oaResultSet;
  /**
   * Set only by close(). isClosed reads this flag alone and never asks m_oaResultSet, so it stays
   * false until close() on this wrapper has run.
   */
  private boolean m_closed;

  /**
   * OdxJDBCDatabaseMetaData.wrap calls this with a null statement.
   */
  protected OdxJDBCResultSet(OdxJDBCStatement jdbcStatement, OdxCLJResultSet oaResultSet) {
    // Traced before the fields are set, so the trace call sees only this object.
    trace(null);
    m_jdbcStatement = jdbcStatement;
    m_oaResultSet = oaResultSet;
  }

  /**
   * Protected, so subclasses can write to the same trace.
   */
  protected void trace(String message) {
    OdxCLJTrace.print(this, message);
  }

  /**
   * Passes two separate messages: this wrapper first, then the client result set, each in its
   * string form.
   */
  protected void dump() {
    OdxCLJTrace.print("Inside "+this);
    OdxCLJTrace.print(" - "+m_oaResultSet);
  }

  /**
   * Dates, times and timestamps travel as their milliseconds, which OdxCLJDataResultSet reads back
   * in getValueTimestamp (and updateRow through it).
   */
  private static String millis(java.util.Date x) {
    // For example, a Date built from 1500 milliseconds becomes "1500". A null date gives null, so
    // updateDate(col, null) sends the same value as updateNull(col).
    return x == null ? null : String.valueOf(x.getTime());
  }

  /**
   * Not traced, unlike close and the row changes, so a read loop adds no trace lines for each row.
   */
  public boolean next() throws SQLException { return m_oaResultSet.next(); }

  public void close() throws SQLException {
    trace("close");
    // The client is closed before the flag is set; if that close throws, m_closed stays false and
    // isClosed still reports an open set.
    m_oaResultSet.close();
    m_closed = true;
  }

  public boolean isClosed() throws SQLException { return m_closed; }
  public boolean wasNull() throws SQLException { return m_oaResultSet.wasNull(); }
  /**
   * Every by-label method calls this each time it runs, so reading by label in a loop repeats the
   * lookup for each row and column.
   */
  public int findColumn(String columnLabel) throws SQLException { return m_oaResultSet.getColumnNumber(columnLabel); }
  /**
   * Builds a new metadata object on each call, and each one reads the same client result set.
   */
  public ResultSetMetaData getMetaData() throws SQLException { return new OdxJDBCResultSetMetaData(m_oaResultSet); }
  public Statement getStatement() throws SQLException { return m_jdbcStatement; }
  /**
   * Null for result sets that have no statement, such as the metadata ones.
   */
  public String getCursorName() throws SQLException { return m_jdbcStatement == null ? null : m_jdbcStatement.getCursorName(); }

  /**
   * Always returns null.
   */
  public SQLWarning getWarnings() throws SQLException { return null; }

  /**
   * Always does nothing.
   */
  public void clearWarnings() throws SQLException { }

  /* getters by index */
  public String getString(int columnIndex) throws SQLException { return m_oaResultSet.getColumnValueString(columnIndex); }
  /**
   * Each typed getter leaves conversion and null handling to the client, and wasNull then reports
   * on the most recent read.
   */
  public boolean getBoolean(int columnIndex) throws SQLException { return m_oaResultSet.getColumnValueBoolean(columnIndex); }
  public byte getByte(int columnIndex) throws SQLException { return m_oaResultSet.getColumnValueByte(columnIndex); }
  public short getShort(int columnIndex) throws SQLException { return m_oaResultSet.getColumnValueShort(columnIndex); }
  public int getInt(int columnIndex) throws SQLException { return m_oaResultSet.getColumnValueInt(columnIndex); }
  public long getLong(int columnIndex) throws SQLException { return m_oaResultSet.getColumnValueLong(columnIndex); }
  public float getFloat(int columnIndex) throws SQLException { return m_oaResultSet.getColumnValueFloat(columnIndex); }
  public double getDouble(int columnIndex) throws SQLException { return m_oaResultSet.getColumnValueDouble(columnIndex); }
  public Date getDate(int columnIndex) throws SQLException { return m_oaResultSet.getColumnValueDate(columnIndex); }
  public Time getTime(int columnIndex) throws SQLException { return m_oaResultSet.getColumnValueTime(columnIndex); }
  public Timestamp getTimestamp(int columnIndex) throws SQLException { return m_oaResultSet.getColumnValueTimestamp(columnIndex); }
  /**
   * Also the source for getBigDecimal, which reads the text of this object.
   */
  public Object getObject(int columnIndex) throws SQLException { return m_oaResultSet.getColumnValueObject(columnIndex); }

  /**
   * Read from the text of the column's object, so a double keeps all its digits; a SQL null gives
   * null.
   */
  public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
    // Goes through getObject, not getDouble, so the digits come from the value's text rather than
    // from a binary double.
    Object value = getObject(columnIndex);
    // For example, the text " 12.50 " is trimmed to 12.50 with scale 2. Text that is not a number
    // makes the BigDecimal constructor throw NumberFormatException, which is unchecked and is not
    // a SQLException.
    return value == null ? null : new BigDecimal(value.toString().trim());
  }

  @Deprecated
  public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
    // Reuses the one-argument form, so null handling and text parsing are the same.
    BigDecimal b = getBigDecimal(columnIndex);
    // HALF_UP rounds ties away from zero: 2.345 at scale 2 gives 2.35, and -2.345 gives -2.35. A
    // larger scale pads, so 1.5 at scale 2 gives 1.50.
    return b == null ? null : b.setScale(scale, RoundingMode.HALF_UP);
  }

  /**
   * The bytes of the column's text; a SQL null gives null.
   */
  public byte[] getBytes(int columnIndex) throws SQLException { return OdxCLJNative.getBytes(getString(columnIndex)); }

  public Blob getBlob(int columnIndex) throws SQLException {
    // The Blob is built from the bytes of the column text; no stream is involved.
    byte[] b = getBytes(columnIndex);
    // A SQL null gives a null Blob rather than an empty one.
    return b == null ? null : new OdxJDBCBlob(b);
  }

  /**
   * The calendar argument is ignored.
   */
  public Date getDate(int columnIndex, Calendar cal) throws SQLException { return getDate(columnIndex); }
  public Time getTime(int columnIndex, Calendar cal) throws SQLException { return getTime(columnIndex); }
  public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException { return getTimestamp(columnIndex); }

  /* getters by label */
  public String getString(String columnLabel) throws SQLException { return getString(findColumn(columnLabel)); }
  /**
   * Every by-label getter resolves the label first and then runs the index form, including its
   * conversion rules.
   */
  public boolean getBoolean(String columnLabel) throws SQLException { return getBoolean(findColumn(columnLabel)); }
  public byte getByte(String columnLabel) throws SQLException { return getByte(findColumn(columnLabel)); }
  public short getShort(String columnLabel) throws SQLException { return getShort(findColumn(columnLabel)); }
  public int getInt(String columnLabel) throws SQLException { return getInt(findColumn(columnLabel)); }
  public long getLong(String columnLabel) throws SQLException { return getLong(findColumn(columnLabel)); }
  public float getFloat(String columnLabel) throws SQLException { return getFloat(findColumn(columnLabel)); }
  public double getDouble(String columnLabel) throws SQLException { return getDouble(findColumn(columnLabel)); }
  public Date getDate(String columnLabel) throws SQLException { return getDate(findColumn(columnLabel)); }
  public Time getTime(String columnLabel) throws SQLException { return getTime(findColumn(columnLabel)); }
  public Timestamp getTimestamp(String columnLabel) throws SQLException { return getTimestamp(findColumn(columnLabel)); }
  public Object getObject(String columnLabel) throws SQLException { return getObject(findColumn(columnLabel)); }
  public BigDecimal getBigDecimal(String columnLabel) throws SQLException { return getBigDecimal(findColumn(columnLabel)); }
  @Deprecated
  public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException { return getBigDecimal(findColumn(columnLabel), scale); }
  public byte[] getBytes(String columnLabel) throws SQLException { return getBytes(findColumn(columnLabel)); }
  public Blob getBlob(String columnLabel) throws SQLException { return getBlob(findColumn(columnLabel)); }
  /**
   * The by-label calendar forms drop cal here and call the index getter that has no calendar.
   */
  public Date getDate(String columnLabel, Calendar cal) throws SQLException { return getDate(findColumn(columnLabel)); }
  public Time getTime(String columnLabel, Calendar cal) throws SQLException { return getTime(findColumn(columnLabel)); }
  public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException { return getTimestamp(findColumn(columnLabel)); }

  /* navigation */
  public boolean previous() throws SQLException { return m_oaResultSet.previous(); }
  /**
   * Scrolling needs no check here. Whether a move is allowed for this set's type is decided by the
   * client.
   */
  public boolean first() throws SQLException { return m_oaResultSet.first(); }
  public boolean last() throws SQLException { return m_oaResultSet.last(); }
  public boolean absolute(int row) throws SQLException { return m_oaResultSet.absolute(row); }
  public boolean relative(int rows) throws SQLException { return m_oaResultSet.relative(rows); }
  public void beforeFirst() throws SQLException { m_oaResultSet.beforeFirst(); }
  public void afterLast() throws SQLException { m_oaResultSet.afterLast(); }
  public boolean isBeforeFirst() throws SQLException { return m_oaResultSet.isBeforeFirst(); }
  public boolean isFirst() throws SQLException { return m_oaResultSet.isFirst(); }
  public boolean isLast() throws SQLException { return m_oaResultSet.isLast(); }
  public boolean isAfterLast() throws SQLException { return m_oaResultSet.isAfterLast(); }
  public int getRow() throws SQLException { return m_oaResultSet.getRow(); }
  /**
   * Type and concurrency come from the client, so they describe the set as it was actually built.
   */
  public int getType() throws SQLException { return m_oaResultSet.getType(); }
  public int getConcurrency() throws SQLException { return m_oaResultSet.getConcurrency(); }
  /**
   * Fetch direction and size are passed through; this class stores neither.
   */
  public void setFetchDirection(int direction) throws SQLException { m_oaResultSet.setFetchDirection(direction); }
  public int getFetchDirection() throws SQLException { return m_oaResultSet.getFetchDirection(); }
  public void setFetchSize(int rows) throws SQLException { m_oaResultSet.setFetchSize(rows); }
  public int getFetchSize() throws SQLException { return m_oaResultSet.getFetchSize(); }

  /**
   * Fixed value, as in OdxJDBCStatement.
   */
  public int getHoldability() throws SQLException { return ResultSet.HOLD_CURSORS_OVER_COMMIT; }

  /* updates by index */
  public void updateNull(int columnIndex) throws SQLException { m_oaResultSet.updateColumnValue(columnIndex, null); }
  /**
   * For example, true is sent as "true" and false as "false".
   */
  public void updateBoolean(int columnIndex, boolean x) throws SQLException { m_oaResultSet.updateColumnValue(columnIndex, String.valueOf(x)); }
  public void updateByte(int columnIndex, byte x) throws SQLException { m_oaResultSet.updateColumnValue(columnIndex, String.valueOf(x)); }
  public void updateShort(int columnIndex, short x) throws SQLException { m_oaResultSet.updateColumnValue(columnIndex, String.valueOf(x)); }
  public void updateInt(int columnIndex, int x) throws SQLException { m_oaResultSet.updateColumnValue(columnIndex, String.valueOf(x)); }
  public void updateLong(int columnIndex, long x) throws SQLException { m_oaResultSet.updateColumnValue(columnIndex, String.valueOf(x)); }
  /**
   * String.valueOf on a float gives its shortest text, so 0.1f is sent as "0.1".
   */
  public void updateFloat(int columnIndex, float x) throws SQLException { m_oaResultSet.updateColumnValue(columnIndex, String.valueOf(x)); }
  /**
   * Large or small doubles come out in exponent form: 1e10 is sent as "1.0E10".
   */
  public void updateDouble(int columnIndex, double x) throws SQLException { m_oaResultSet.updateColumnValue(columnIndex, String.valueOf(x)); }
  /**
   * BigDecimal.toString can also use an exponent; for example, new BigDecimal("1E+3") is sent as
   * "1E+3", not "1000".
   */
  public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException { m_oaResultSet.updateColumnValue(columnIndex, x == null ? null : x.toString()); }
  public void updateString(int columnIndex, String x) throws SQLException { m_oaResultSet.updateColumnValue(columnIndex, x); }
  /**
   * new String decodes the bytes with the platform's default charset, so the text sent depends on
   * that setting.
   */
  public void updateBytes(int columnIndex, byte[] x) throws SQLException { m_oaResultSet.updateColumnValue(columnIndex, x == null ? null : new String(x)); }
  /**
   * Date, Time and Timestamp all go through millis, so any null among them is sent as null.
   */
  public void updateDate(int columnIndex, Date x) throws SQLException { m_oaResultSet.updateColumnValue(columnIndex, millis(x)); }
  public void updateTime(int columnIndex, Time x) throws SQLException { m_oaResultSet.updateColumnValue(columnIndex, millis(x)); }
  public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException { m_oaResultSet.updateColumnValue(columnIndex, millis(x)); }

  public void updateObject(int columnIndex, Object x) throws SQLException {
    // The Date check comes first, and java.sql Date, Time and Timestamp are all subclasses of
    // java.util.Date, so they are sent as milliseconds. Other objects use toString: for example,
    // Integer 5 becomes "5".
    m_oaResultSet.updateColumnValue(columnIndex, x instanceof java.util.Date ? millis((java.util.Date) x) : x == null ? null : x.toString());
  }

  /**
   * scaleOrLength is ignored. For example, a BigDecimal 1.234 with scale 2 is still sent as
   * "1.234".
   */
  public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException { updateObject(columnIndex, x); }

  /* updates by label */
  public void updateNull(String columnLabel) throws SQLException { updateNull(findColumn(columnLabel)); }
  /**
   * Each by-label update resolves the column through findColumn and then uses the index form's
   * conversion.
   */
  public void updateBoolean(String columnLabel, boolean x) throws SQLException { updateBoolean(findColumn(columnLabel), x); }
  public void updateByte(String columnLabel, byte x) throws SQLException { updateByte(findColumn(columnLabel), x); }
  public void updateShort(String columnLabel, short x) throws SQLException { updateShort(findColumn(columnLabel), x); }
  public void updateInt(String columnLabel, int x) throws SQLException { updateInt(findColumn(columnLabel), x); }
  public void updateLong(String columnLabel, long x) throws SQLException { updateLong(findColumn(columnLabel), x); }
  public void updateFloat(String columnLabel, float x) throws SQLException { updateFloat(findColumn(columnLabel), x); }
  public void updateDouble(String columnLabel, double x) throws SQLException { updateDouble(findColumn(columnLabel), x); }
  public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException { updateBigDecimal(findColumn(columnLabel), x); }
  public void updateString(String columnLabel, String x) throws SQLException { updateString(findColumn(columnLabel), x); }
  public void updateBytes(String columnLabel, byte[] x) throws SQLException { updateBytes(findColumn(columnLabel), x); }
  public void updateDate(String columnLabel, Date x) throws SQLException { updateDate(findColumn(columnLabel), x); }
  public void updateTime(String columnLabel, Time x) throws SQLException { updateTime(findColumn(columnLabel), x); }
  public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException { updateTimestamp(findColumn(columnLabel), x); }
  public void updateObject(String columnLabel, Object x) throws SQLException { updateObject(findColumn(columnLabel), x); }
  /**
   * Like the index form, this drops scaleOrLength.
   */
  public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException { updateObject(findColumn(columnLabel), x); }

  /* row changes */
  public void updateRow() throws SQLException { trace("updateRow"); m_oaResultSet.updateRow(); }
  /**
   * The three row changes are traced; the positioning calls below are not.
   */
  public void insertRow() throws SQLException { trace("insertRow"); m_oaResultSet.insertRow(); }
  public void deleteRow() throws SQLException { trace("deleteRow"); m_oaResultSet.deleteRow(); }
  /**
   * Where the cursor stands between the insert row and the current row is tracked by the client.
   */
  public void moveToInsertRow() throws SQLException { m_oaResultSet.moveToInsertRow(); }
  public void moveToCurrentRow() throws SQLException { m_oaResultSet.moveToCurrentRow(); }
  /**
   * Pending column updates are discarded by the client; this wrapper keeps no copy of them.
   */
  public void cancelRowUpdates() throws SQLException { m_oaResultSet.cancelRowUpdates(); }

  /**
   * Changes made through this result set are not detected.
   */
  public boolean rowUpdated() throws SQLException { return false; }
  /**
   * Matches insertsAreDetected and deletesAreDetected in the metadata, which both return false.
   */
  public boolean rowInserted() throws SQLException { return false; }
  public boolean rowDeleted() throws SQLException { return false; }

  /* not supported */
  public void refreshRow() throws SQLException { throw new SQLFeatureNotSupportedException(); }
  /**
   * None of the stream getters is offered; column content is read through getString or getBytes.
   */
  public InputStream getAsciiStream(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public InputStream getAsciiStream(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  @Deprecated
  public InputStream getUnicodeStream(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  @Deprecated
  public InputStream getUnicodeStream(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public InputStream getBinaryStream(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public InputStream getBinaryStream(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public Reader getCharacterStream(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public Reader getCharacterStream(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  /**
   * The type-map forms of getObject throw, as does the typed form below, so only the plain
   * getObject is available.
   */
  public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  /**
   * The JDBC typed getObject(int, Class) is not supported; callers need the specific typed
   * getters.
   */
  public <T> T getObject(int columnIndex, Class<T> type) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public <T> T getObject(String columnLabel, Class<T> type) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public Ref getRef(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public Ref getRef(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  /**
   * getClob throws, although getBlob above is supported.
   */
  public Clob getClob(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public Clob getClob(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public Array getArray(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public Array getArray(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public URL getURL(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public URL getURL(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public RowId getRowId(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public RowId getRowId(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public NClob getNClob(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public NClob getNClob(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public SQLXML getSQLXML(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public SQLXML getSQLXML(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  /**
   * getString returns the same column text, so it is the supported way to read it.
   */
  public String getNString(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public String getNString(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public Reader getNCharacterStream(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public Reader getNCharacterStream(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateCharacterStream(String columnLabel, Reader x, int length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateCharacterStream(String columnLabel, Reader x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateCharacterStream(int columnIndex, Reader x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateCharacterStream(String columnLabel, Reader x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateNCharacterStream(String columnLabel, Reader x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateNCharacterStream(String columnLabel, Reader x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateRef(int columnIndex, Ref x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateRef(String columnLabel, Ref x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  /**
   * getBlob works, but Blob updates throw; updateBytes is the way to write binary content.
   */
  public void updateBlob(int columnIndex, Blob x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateBlob(String columnLabel, Blob x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateBlob(String columnLabel, InputStream x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateBlob(int columnIndex, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateBlob(String columnLabel, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateClob(int columnIndex, Clob x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateClob(String columnLabel, Clob x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateClob(int columnIndex, Reader x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateClob(String columnLabel, Reader x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateClob(int columnIndex, Reader x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateClob(String columnLabel, Reader x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateNClob(int columnIndex, NClob x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateNClob(String columnLabel, NClob x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateNClob(int columnIndex, Reader x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateNClob(String columnLabel, Reader x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateNClob(int columnIndex, Reader x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateNClob(String columnLabel, Reader x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateArray(int columnIndex, Array x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateArray(String columnLabel, Array x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateRowId(int columnIndex, RowId x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateRowId(String columnLabel, RowId x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  /**
   * updateString sends the same text and is supported.
   */
  public void updateNString(int columnIndex, String x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateNString(String columnLabel, String x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void updateSQLXML(String columnLabel, SQLXML x) throws SQLException { throw new SQLFeatureNotSupportedException(); }

  /**
   * Nothing is wrapped, so unwrap always throws and isWrapperFor always answers false.
   */
  public <T> T unwrap(Class<T> iface) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public boolean isWrapperFor(Class<?> iface) throws SQLException { return false; }

}
