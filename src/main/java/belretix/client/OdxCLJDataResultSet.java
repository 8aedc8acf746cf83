/*
 * Presents the rows of a query result. Rows arrive from the native layer in blocks, each held as a
 * row data buffer plus a null-indicator buffer and read column by column through OdxCLJNative.
 * getRow() is an absolute 1-based row number, and it maps to a row inside the current block as
 * getRow() - m_fetchStartRow + 1; next() fetches a new block when the position runs past the
 * current one. Scrollable result sets keep every fetched block in a list so previous, absolute and
 * last can switch back to them, while forward-only ones keep only what isLast reads ahead. Pending
 * values for update or insert are held as text, and updateRow, insertRow and deleteRow turn them
 * into SQL statements run through the status object, after initialize has set the row size and
 * fetch request size that next() uses.
 */
package belretix.client;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;

final public class OdxCLJDataResultSet extends OdxCLJResultSet {

  /**
   * Snapshot of one fetched block: its two buffers, the absolute row number of its first row and
   * how many rows it holds, so the block can be made current again by setRowset.
   */
  private class OdxCLJRowset {

    private byte[] m_fetchBuffer;
    private byte[] m_nullIndBuffer;

    private int m_fetchStartRow;
    private int m_fetchRowCount;

    private OdxCLJRowset(byte[] fetchBuffer, byte[] nullIndBuffer, int fetchStartRow, int fetchRowCount) {
      m_fetchBuffer = fetchBuffer;
      m_nullIndBuffer = nullIndBuffer;
      m_fetchStartRow = fetchStartRow;
      m_fetchRowCount = fetchRowCount;
    }
  }

  /**
   * Bytes per row in the fetch buffer, taken from the status buffer length; used both to size
   * buffers and to locate a row inside one.
   */
  private int m_rowSize;
  /**
   * Saved blocks in fetch order; null until the first block is saved, and for forward-only result
   * sets it is only created by isLast.
   */
  private ArrayList<OdxCLJRowset> m_rowset;
  /**
   * Position in m_rowset of the block the current buffers came from.
   */
  private int m_rowsetIndex;
  private byte[] m_fetchBuffer;
  private byte[] m_nullIndBuffer;
  /**
   * Capacity in rows of the current buffers; next() reuses them while this equals
   * m_fetchRowRequest, and setting it to 0 forces fresh buffers so a saved block is not
   * overwritten.
   */
  private int m_bufferRowCount;
  private int m_bufferSizeDefault = 48000;
  private int m_fetchRowRequest;
  private int m_minRowsToFetch = 32;
  private int m_fetchRowCount;
  /**
   * Absolute row number of the first row in the current buffer; 1 for the first block, then the
   * previous start plus the previous count, e.g. 1, 33, 65 with 32-row blocks.
   */
  private int m_fetchStartRow;
  /**
   * Absolute number of the last row, or 0 while unknown; set from max rows in initialize and
   * lowered when a fetch returns fewer rows than requested.
   */
  private int m_totalRowCount;
  /**
   * Pending column values as text, indexed by column number so slot 0 is unused; shared by update
   * and insert modes.
   */
  private String[] m_updateBuffer;
  /**
   * Marks which columns were given a value by updateColumnValue; only marked columns go into
   * update and insert statements.
   */
  private boolean[] m_updateFlags;
  private byte[] m_oaResult;
  private int m_endian;
  private OdxCLJStatus m_status;
  private OdxCLJStatement m_statement;

  protected OdxCLJDataResultSet(OdxCLJStatement statement, OdxCLJStatus status, byte[] oaResult, int endian) {
    m_statement = statement;
    m_status = status;
    m_endian = endian;
    m_oaResult = oaResult;
  }

  /**
   * Must run before any movement: a column count of 0 raises error 25501, and the column metadata,
   * row size and fetch request size set here are what the getters and next() depend on.
   */
  protected void initialize() throws SQLException {
    int columnCount = m_status.getStatusColumnCount();

    if (columnCount == 0)
      throw OdxCLJException.error(25501);

    setColumnCount(columnCount);

    // An updatable request is downgraded to read-only when the status reports the result cannot be
    // updated.
    if (this.getConcurrency() == ResultSet.CONCUR_UPDATABLE && m_status.getStatusUpdateFlag() == 0)
      this.setConcurrency(ResultSet.CONCUR_READ_ONLY);

    m_rowSize = m_status.getStatusBufferLength();

    // Column numbers are 1-based; each column's info is read from fields 7, 9, 10, 12 and 13 of
    // the result descriptor.
    for (int i = 1; i <= columnCount; i++) {

      // Set the column Information
      setColumnInfo(i, new String(OdxCLJNative.getResultSetInfoString(m_oaResult, 7, i)), OdxCLJNative.getResultSetInfoInt(m_oaResult, 9, i), OdxCLJNative.getResultSetInfoInt(m_oaResult, 10, i), OdxCLJNative.getResultSetInfoInt(m_oaResult, 12, i), OdxCLJNative.getResultSetInfoInt(m_oaResult, 13, i));
    }

    // Set start row and rows fetch request size
    m_fetchRowRequest = calcRowsRequested();

    m_fetchStartRow = 1;

    // Set max row
    if (this.getMaxRows() != 0)
      m_totalRowCount = this.getMaxRows();

  }

  /**
   * Validates the result set and column number before reading one integer info field for that
   * column from the result descriptor.
   */
  private int getResultSetInfoInt(int column, int infoField) throws SQLException {
    this.checkResultSet();
    this.checkColumnNumber(column);
    return OdxCLJNative.getResultSetInfoInt(m_oaResult, infoField, column);
  }

  private String getResultSetInfoString(int column, int infoField) throws SQLException {
    this.checkResultSet();
    this.checkColumnNumber(column);
    return new String(OdxCLJNative.getResultSetInfoString(m_oaResult, infoField, column));
  }

  protected String getValueString(int column) {
    return getValueString(column, false);
  }

  /**
   * In query mode the value is decoded from the current buffer row, e.g. with m_fetchStartRow 33
   * and getRow() 35 it reads buffer row 3; in update or insert mode it returns the pending text,
   * or null when no pending buffer exists.
   */
  protected String getValueString(int column, boolean withTrim) {

    if (this.isQueryMode()) {
      String value = new String(OdxCLJNative.getColumnValueString(m_fetchBuffer, m_oaResult, this.getRow() - m_fetchStartRow + 1, column, m_rowSize));
      
      if (withTrim && value != null) {
    	  return value.trim();
      } else {
    	  return value;
      }
    } else {
        if (m_updateBuffer != null) {
          return m_updateBuffer[column];
        } else {
          return null;
        }
    }

  }

  /**
   * Pending text is parsed with Boolean.valueOf, so only "true" in any case gives true, and an
   * unset slot gives false.
   */
  protected boolean getValueBoolean(int column) {
    if (this.isQueryMode()) {
      return OdxCLJNative.getColumnValueBoolean(m_fetchBuffer, m_oaResult, this.getRow() - m_fetchStartRow + 1, column, m_rowSize);
    } else if (m_updateBuffer == null) {
      return false;
    } else {
      return m_updateBuffer[column] == null ? false : Boolean.valueOf(m_updateBuffer[column]);
    }
  }

  /**
   * Pending text is parsed with Long.valueOf, so a non-numeric pending value throws
   * NumberFormatException; an unset slot or missing buffer gives 0.
   */
  protected long getValueBigInt(int column) {
    if (this.isQueryMode())
      return OdxCLJNative.getColumnValueBigInt(m_fetchBuffer, m_oaResult, this.getRow() - m_fetchStartRow + 1, column, m_rowSize, m_endian);
    else if (m_updateBuffer == null)
      return (long) 0;
    else if (m_updateBuffer[column] == null)
      return (long) 0;
    else
      return Long.valueOf(m_updateBuffer[column]);
  }

  /**
   * Unlike getValueBigInt, the pending text is returned as it stands, without parsing.
   */
  protected String getValueStringBigInt(int column) {
    if (this.isQueryMode())
      return new String(OdxCLJNative.getColumnValueStringBigInt(m_fetchBuffer, m_oaResult, this.getRow() - m_fetchStartRow + 1, column, m_rowSize, m_endian));
    else if (m_updateBuffer == null)
      return null;
    else
      return m_updateBuffer[column];
  }

  /**
   * Same rules as getValueBigInt but parsed as an int, so a pending value outside the int range
   * throws NumberFormatException.
   */
  protected int getValueInt(int column) {
    if (this.isQueryMode())
      return OdxCLJNative.getColumnValueInt(m_fetchBuffer, m_oaResult, this.getRow() - m_fetchStartRow + 1, column, m_rowSize, m_endian);
    else if (m_updateBuffer == null)
      return 0;
    else if (m_updateBuffer[column] == null)
      return 0;
    else
      return Integer.valueOf(m_updateBuffer[column]);
  }

  protected double getValueDouble(int column) {

    if (this.isQueryMode())
      return OdxCLJNative.getColumnValueDouble(m_fetchBuffer, m_oaResult, this.getRow() - m_fetchStartRow + 1, column, m_rowSize, m_endian);
    else if (m_updateBuffer == null)
      return (double) 0;
    else if (m_updateBuffer[column] == null)
      return (double) 0;
    else
      return Double.valueOf(m_updateBuffer[column]);
      

  }

  /**
   * Returns epoch milliseconds in the session time zone, with 0 for no value. The native call
   * yields seven fields: year, month 1-12, day, hour, minute, second and nanoseconds.
   */
  protected long getValueTimestamp(int column) {
    // A column not yet updated reads from the row itself, as its pending text is only its display text
    if (this.isQueryMode() || (this.isUpdateMode() && !m_updateFlags[column])) {
      int[] oatimestamp = OdxCLJNative.getColumnValueTimestamp(m_fetchBuffer, m_oaResult, this.getRow() - m_fetchStartRow + 1, column, m_rowSize, m_endian);

      // A null field array from the native call is reported as 0.
      if (oatimestamp == null)
        return 0;

      Calendar calendar = null;

      // Year, month and day all -1 mark a time-only value, which is placed on 1 January 1970 in
      // the session zone.
      if (oatimestamp[0] == -1 && oatimestamp[1] == -1 && oatimestamp[2] == -1) {

        // Time structure
        OdxCLJTrace.print(String.format("Time value: %d,%d,%d", oatimestamp[3], oatimestamp[4], oatimestamp[5]));
        calendar = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone(m_status.getTimezone()));
        calendar.set(1970, Calendar.JANUARY, 1, oatimestamp[3], oatimestamp[4], oatimestamp[5]);
        // Nanoseconds are cut down to milliseconds, e.g. 123456789 becomes 123.
        calendar.set(Calendar.MILLISECOND, oatimestamp[6] / 1000000);

      } else if (oatimestamp[3] == -1 && oatimestamp[4] == -1 && oatimestamp[5] == -1) {

        // Date structure
        OdxCLJTrace.print(String.format("Date value: %d,%d,%d", oatimestamp[0], oatimestamp[1] - 1, oatimestamp[2]));
        calendar = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone(m_status.getTimezone()));
        // Calendar months are 0-based, so the stored month 1-12 is reduced by one.
        calendar.set(oatimestamp[0], oatimestamp[1] - 1, oatimestamp[2], 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);

      } else {

        // Timestamp structure
        if ((oatimestamp[0] + oatimestamp[1] + oatimestamp[2] + oatimestamp[3] + oatimestamp[4] + oatimestamp[5] + oatimestamp[6]) == 0) {
          return 0;
        }

        OdxCLJTrace.print(String.format("Timestamp value: %d,%d,%d,%d,%d,%d,%d", oatimestamp[0], oatimestamp[1], oatimestamp[2], oatimestamp[3], oatimestamp[4], oatimestamp[5], oatimestamp[6]));
        calendar = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone(m_status.getTimezone()));
        calendar.set(oatimestamp[0], oatimestamp[1] - 1, oatimestamp[2], oatimestamp[3], oatimestamp[4], oatimestamp[5]);
        calendar.set(Calendar.MILLISECOND, oatimestamp[6] / 1000000);

      }

      return calendar.getTimeInMillis();
    } else if (m_updateBuffer == null)
      return 0;
    else if (m_updateBuffer[column] == null)
      return 0;
    else {

      java.util.Date date = null;

      try {
        // Text in the default locale's date format parses first; anything else falls through to
        // the numeric or escape-text forms below.
        date = DateFormat.getDateInstance().parse(m_updateBuffer[column]);
      } catch (java.text.ParseException e) {
        // updateDate, updateTime and updateTimestamp leave their value pending as milliseconds,
        // updateString as JDBC escape text, which valueOf refuses with IllegalArgumentException
        String value = m_updateBuffer[column].trim();
        if (!value.matches("-?\\d+"))
          return (value.indexOf(' ') > 0 ? java.sql.Timestamp.valueOf(value) : value.indexOf(':') > 0 ? java.sql.Time.valueOf(value) : java.sql.Date.valueOf(value)).getTime();
        return Long.valueOf(value);
      }

      return date.getTime();
    }

  }

  /**
   * Null indicators exist only for fetched rows, so pending update or insert values are never
   * reported as null here.
   */
  protected boolean getNullFlag(int column) {

    if (!this.isQueryMode())
      return false;
    else
      return OdxCLJNative.getColumnNullFlag(m_nullIndBuffer, this.getRow() - m_fetchStartRow + 1, column, this.getColumnCount());
  }

  protected String getTimezone() {
    return m_status.getTimezone();
  }

  /**
   * An explicit fetch size wins; otherwise as many rows as fit in 48000 bytes, but at least 32,
   * e.g. a 500-byte row gives 96 rows and a 2000-byte row gives 24, raised to 32.
   */
  private int calcRowsRequested() {

    int fetchSize = this.getFetchSize();

    if (fetchSize > 0)
      return fetchSize;

    int rows = m_bufferSizeDefault / m_rowSize;

    if (rows < m_minRowsToFetch)
      rows = m_minRowsToFetch;

    return rows;

  }

  /**
   * Appends the current buffers as a new block and makes it the current one.
   */
  private void saveRowset() {

    if (m_rowset == null)
      m_rowset = new ArrayList<OdxCLJRowset>();

    m_rowset.add(new OdxCLJRowset(m_fetchBuffer, m_nullIndBuffer, m_fetchStartRow, m_fetchRowCount));
    m_rowsetIndex = m_rowset.size() - 1;
  }

  /**
   * For an index not yet saved, first returns to the last saved block, parks the cursor on its
   * last row and calls next() until the list grows long enough. If the rows run out first it
   * returns early, leaving the last block current.
   */
  private void setRowset(int rowsetIndex) throws SQLException {

    if (rowsetIndex >= m_rowset.size()) {

      setRowset(m_rowset.size() - 1);

      while (rowsetIndex >= m_rowset.size()) {
        // Parking on the block's last row makes the following next() step past it and fetch the
        // next block.
        setRow(m_fetchStartRow + m_fetchRowCount - 1);

        if (!this.next())
          return;

      }

    }

    if (rowsetIndex == m_rowsetIndex)
      return;

    OdxCLJRowset rowset = m_rowset.get(rowsetIndex);

    m_fetchBuffer = rowset.m_fetchBuffer;
    m_nullIndBuffer = rowset.m_nullIndBuffer;
    m_fetchStartRow = rowset.m_fetchStartRow;
    m_fetchRowCount = rowset.m_fetchRowCount;
    m_rowsetIndex = rowsetIndex;

  }

  private void traceInfo(String tag) {
    OdxCLJTrace.print(tag + this.getRow() + "," + m_fetchStartRow + "," + m_fetchRowCount + "," + m_rowsetIndex + "," + m_totalRowCount);
  }

  /**
   * Quotes a value for use as a SQL literal, putting a backslash before each quote or backslash,
   * e.g. O'Brien becomes 'O\'Brien'.
   */
  private static String fixString(String s) {

    StringBuffer stringBuffer = new StringBuffer();
    stringBuffer.append("'");

    // Fix string so can be part of query
    for (int i = 0; i < s.length(); i++) {

      char currentChar = s.charAt(i);

      if (currentChar == '\'' || currentChar == '\\') {
        stringBuffer.append('\\');
      }

      stringBuffer.append(currentChar);
    }

    stringBuffer.append("'");

    return stringBuffer.toString();
  }

  /**
   * Builds a condition matching every column of the current row. Query mode is forced so the
   * values come from the fetched row rather than pending updates, and the previous mode is
   * restored afterwards.
   */
  private String assembleWhere() throws SQLException {

    StringBuffer stringBuffer = new StringBuffer();

    stringBuffer.append(" where ");

    int saveMode = this.getMode();

    this.setQueryMode();

    boolean isFirstColumn = true;

    // Add all columns for where clause
    for (int column = 1; column <= this.getColumnCount(); column++) {

      if (isFirstColumn)
        isFirstColumn = false;
      else
        stringBuffer.append(" and ");

      String columnValue = this.getColumnValueString(column);

      stringBuffer.append("\"");
      stringBuffer.append(this.getColumnName(column));
      stringBuffer.append("\"");
      stringBuffer.append("=");
      // Values are trimmed before quoting, and a null value is compared with a single space.
      stringBuffer.append(columnValue == null ? "' '" : fixString(columnValue.trim()));

    }

    this.setMode(saveMode);

    return stringBuffer.toString();
  }

  /**
   * Returns the affected row count only when the statement produced no result columns; otherwise
   * 0.
   */
  private int executeUpdate(String sql) throws SQLException {

    int returnValue = 0;

    m_status.executeUpdate(sql);

    if (m_status.getStatusColumnCount() == 0)
      returnValue = (int) m_status.getStatusCount();

    return returnValue;
  }

  /**
   * Get the column type
   * 
   */
  public int getType(int column) throws SQLException {

    return this.getResultSetInfoInt(column, 1);
  }

  /**
   * Get the column subtype
   * 
   */
  public int getSubtype(int column) throws SQLException {

    return this.getResultSetInfoInt(column, 2);
  }

  /**
   * Get the env for the column
   * 
   */
  public String getColumnEnvironment(int column) throws SQLException {

    return this.getResultSetInfoString(column, 3);
  }

  /**
   * Get the database for the column
   * 
   */
  public String getColumnDatabase(int column) throws SQLException {

    return this.getResultSetInfoString(column, 4);
  }

  /**
   * Get the table for the column
   * 
   */
  public String getColumnTable(int column) throws SQLException {

    return this.getResultSetInfoString(column, 5);
  }

  /**
   * Get the name for the column
   * 
   */
  public String getColumnName(int column) throws SQLException {

    return this.getResultSetInfoString(column, 6);
  }

  /**
   * Get the label for the column
   * 
   */
  public String getColumnLabel(int column) throws SQLException {

    return this.getResultSetInfoString(column, 7);
  }

  /**
   * Get the alias for the column
   * 
   */
  public String getAlias(int column) throws SQLException {

    return this.getResultSetInfoString(column, 8);
  }

  /**
   * Get the OA datatype
   * 
   */
  public int getOaDatatype(int column) throws SQLException {

    // Falls back to the required datatype in field 16 when field 20 holds 0.
    int oadatatype = this.getResultSetInfoInt(column, 20);

    if (oadatatype == 0)
      oadatatype = this.getResultSetInfoInt(column, 16);

    return oadatatype;

  }

  /**
   * Get the OA length
   * 
   */
  public int getOaLength(int column) throws SQLException {

    // Falls back to the required length in field 17 when field 21 holds 0.
    int oalength = this.getResultSetInfoInt(column, 21);

    if (oalength == 0)
      oalength = this.getResultSetInfoInt(column, 17);

    return oalength;

  }

  /**
   * Get the column occurrences
   * 
   */
  public int getOccurrences(int column) throws SQLException {

    return this.getResultSetInfoInt(column, 11);
  }

  /**
   * Get the column usage
   * 
   */
  public int getUsage(int column) throws SQLException {

    return this.getResultSetInfoInt(column, 14);
  }

  /**
   * Get the column option string
   * 
   */
  public String getOptions(int column) throws SQLException {

    return this.getResultSetInfoString(column, 15);
  }

  /**
   * Get the required column OA datatype
   * 
   */
  public int getRequiredDatatype(int column) throws SQLException {

    return this.getResultSetInfoInt(column, 16);
  }

  /**
   * Get the required column OA length
   * 
   */
  public int getRequiredLength(int column) throws SQLException {

    return this.getResultSetInfoInt(column, 17);
  }

  /**
   * Get the required column usage
   * 
   */
  public int getRequiredUsage(int column) throws SQLException {

    return this.getResultSetInfoInt(column, 18);
  }

  /**
   * Get the required column option string
   * 
   */
  public String getRequiredOptions(int column) throws SQLException {

    return this.getResultSetInfoString(column, 19);
  }

  /**
   * Set the row fetch size
   * 
   */
  public void setFetchSize(int rows) {

    this.traceInfo("setFetchSize: size: " + rows);

    super.setFetchSize(rows);
    // A size of 0 restores the computed default instead of requesting zero rows.
    if (rows == 0)
      m_fetchRowRequest = this.calcRowsRequested();
    else
      m_fetchRowRequest = rows;

  }

  /**
   * Check for read only column; always false
   * 
   */
  public boolean isReadOnly(int column) {

    return false;
  }

  /**
   * Move to the next row in the result set
   * 
   */
  public boolean next() throws SQLException {

    this.traceInfo("next: ");

    this.setQueryMode();

    // Once last row has been read, flag it so it can be processed
    if (m_totalRowCount != 0 && this.getRow() >= m_totalRowCount) {

      if (this.getRow() == m_totalRowCount)
        this.setRow(this.getRow() + 1);

      return false;

    }

    this.setRow(this.getRow() + 1);

    // More rows in the buffer?
    if (this.getRow() < (m_fetchStartRow + m_fetchRowCount))
      return true;

    // If end of buffer has been reached, get more rows
    if (this.getType() != ResultSet.TYPE_FORWARD_ONLY || m_rowset != null) {

      // Is there more in the row set array? (forward only, the one isLast read ahead)
      if (m_rowset != null && (m_rowsetIndex + 1) < m_rowset.size()) {
        this.setRowset(m_rowsetIndex + 1);
        return true;
      }

      // Setup for another fetch
      m_bufferRowCount = 0;
    }

    byte[] fetchBuffer = m_fetchBuffer;
    byte[] nullIndBuffer = m_nullIndBuffer;
    // The new block starts right after the current one.
    int fetchStartRow = m_fetchStartRow + m_fetchRowCount;

    if (m_bufferRowCount != m_fetchRowRequest) {
      // Two spare bytes are allocated beyond the row data and the null indicators.
      fetchBuffer = new byte[(m_fetchRowRequest * m_rowSize) + 2];
      nullIndBuffer = new byte[(m_fetchRowRequest * this.getColumnCount()) + 2];
      m_bufferRowCount = m_fetchRowRequest;
    }

    m_status.fetch(fetchBuffer, nullIndBuffer, m_fetchRowRequest, m_oaResult);

    int fetchCount = (int) m_status.getStatusCount();

    OdxCLJTrace.print("Fetch Count: " + fetchCount);

    // When fetch comes back, update all row information
    if (fetchCount != 0) {
      m_fetchBuffer = fetchBuffer;
      m_nullIndBuffer = nullIndBuffer;
      m_fetchRowCount = fetchCount;
      m_fetchStartRow = fetchStartRow;
    }

    // A short fetch means the server has no more rows, so the connection is unlocked and the total
    // becomes the last row fetched, unless max rows is already lower, e.g. start 65 with 10 of 32
    // rows gives total 74.
    if (fetchCount < m_fetchRowRequest) {
      m_statement.unlockConnection();
      if (m_totalRowCount == 0 || fetchStartRow + fetchCount - 1 < m_totalRowCount)
        m_totalRowCount = fetchStartRow + fetchCount - 1;
      OdxCLJTrace.print("Total Row: " + m_totalRowCount);
    }

    // Add to array list if not type forward only
    if (fetchCount != 0 && this.getType() != ResultSet.TYPE_FORWARD_ONLY) {
      saveRowset();
    } else if (fetchCount == 0 && this.getRow() == 1) {
      this.setRow(0);
    }

    return fetchCount != 0;

  }

  /**
   * Check to see if pointer is past last row
   * 
   */
  public boolean isAfterLast() throws SQLException {

    this.checkResultSet();

    // After-last is only recognisable once the total is known, as the row just past it.
    return (m_totalRowCount != 0 && this.getRow() == (m_totalRowCount + 1));
  }

  /**
   * Check to see if pointer is on last row
   * 
   */
  public boolean isLast() throws SQLException {

    this.traceInfo("isLast: ");

    if (this.isAfterLast())
      return true;

    // Before the first row (or in an empty result) no row is the last
    if (this.getRow() == 0)
      return false;

    // Forward only, keep this rowset and have next fetch into new buffers, so the row can come back
    boolean forwardOnly = this.getType() == ResultSet.TYPE_FORWARD_ONLY;
    // When a forward-only cursor is on its newest block, that block is saved as the only list
    // entry and the buffer count reset, so the look-ahead fetch cannot overwrite it.
    if (forwardOnly && (m_rowset == null || m_rowsetIndex + 1 == m_rowset.size())) {
      m_rowset = null;
      this.saveRowset();
      m_bufferRowCount = 0;
    }

    // Set the row pointer to one minus current, and back to its rowset if next fetched another
    boolean nextFlag = this.next();
    this.setRow(this.getRow() - 1);
    if (this.getRow() < m_fetchStartRow) {
      // For forward-only, the block just read ahead is saved as entry 1 before returning to entry
      // 0, so the next call to next() picks it up without fetching again.
      if (forwardOnly && m_rowsetIndex == 0)
        this.saveRowset();
      this.setRowset(m_rowsetIndex - 1);
    }

    // If next was Ok, then we are not at end
    return !nextFlag;
  }

  /**
   * Move pointer to one before first row
   * 
   */
  public void beforeFirst() throws SQLException {

    this.traceInfo("beforeFirst: ");

    this.setQueryMode();

    this.checkResultSet();
    // checkScrollable rejects forward-only result sets; the first block is made current so a
    // following next() lands on row 1.
    this.checkScrollable();

    if (this.getRow() != 0) {

      if (m_rowsetIndex != 0)
        this.setRowset(0);

      this.setRow(0);
    }
  }

  /**
   * Move pointer to first row
   * 
   */
  public boolean first() throws SQLException {

    this.traceInfo("first: ");

    this.setQueryMode();

    // Set one before first
    this.beforeFirst();

    // And go to next
    return this.next();
  }

  /**
   * Move to previous row
   * 
   */
  public boolean previous() throws SQLException {

    this.traceInfo("previous: ");

    this.setQueryMode();

    this.checkResultSet();
    this.checkScrollable();

    // If we are at start, set to one before
    if (this.getRow() <= 1) {
      if (this.getRow() == 1)
        this.setRow(0);
      return false;
    }

    this.setRow(this.getRow() - 1);

    // If new pointer is before start, go to different rowset
    if (this.getRow() < m_fetchStartRow) {
      this.setRowset(m_rowsetIndex - 1);
    }

    return true;

  }

  /**
   * Move to row specified
   * 
   */
  public boolean absolute(int row) throws SQLException {

    this.traceInfo("absolute: ");

    // Negative rows count back from the end, so last() is called to learn the total, e.g. with 100
    // rows -1 gives 100, -100 gives 1 and -101 gives 0.
    if (row < 0) {
      this.last();
      row = m_totalRowCount + row + 1;
    } else {

      this.setQueryMode();
      this.checkResultSet();
      this.checkScrollable();

      // From before the first row, one next() loads the first block so the loops below have a
      // current block; an empty result returns false.
      if (this.getRow() == 0) {
        if (this.next() == false)
          return false;
      }

    }

    // Row 0, or a negative row before the first, moves before the first row
    if (row <= 0) {
      this.beforeFirst();
      return false;
    }

    // Move row sets backwards if required
    while (row < m_fetchStartRow) {
      this.setRowset(m_rowsetIndex - 1);
    }

    // Move row sets forward if required
    while (row >= (m_fetchStartRow + m_fetchRowCount)) {
      this.setRowset(m_rowsetIndex + 1);

      if (m_totalRowCount != 0 && row > m_totalRowCount) {
        this.setRow(m_totalRowCount + 1);
        return false;
      }

    }

    // Set the row pointer
    this.setRow(row);

    return true;
  }

  /**
   * Move to a relative row
   * 
   */
  public boolean relative(int rows) throws SQLException {

    this.traceInfo("relative: ");

    this.setQueryMode();

    this.checkResultSet();
    this.checkScrollable();

    // A cursor before the first row does not move and returns false.
    if (this.getRow() == 0) {
      return false;
    }

    int newRow = this.getRow() + rows;

    // A target at or before row 0 returns false without moving the cursor.
    if (newRow <= 0) {
      return false;
    } else {
      return absolute(newRow);
    }

  }

  /**
   * Move to last row
   * 
   */
  public boolean last() throws SQLException {

    this.traceInfo("last: ");

    this.setQueryMode();

    this.checkResultSet();
    this.checkScrollable();

    if (this.getRow() == 0) {
      if (this.next() == false)
        return false;
    }

    // Fetch rowsets until the total row count is known
    while (m_totalRowCount == 0) {
      this.setRowset(m_rowsetIndex + 1);
    }

    return absolute(m_totalRowCount);

  }

  /**
   * Move to after last row
   * 
   */
  public void afterLast() throws SQLException {

    this.traceInfo("afterLast: ");

    // next() from the last row moves to total + 1; an empty result leaves the cursor where it is.
    if (last())
      this.next();
  }

  /**
   * Delete the current row from the database
   * 
   */
  public void deleteRow() throws SQLException {

    this.checkResultSet();

    this.checkUpdatable();

    // Insert mode has no current database row to delete, giving error 25540.
    if (this.isInsertMode())
      throw OdxCLJException.error(25540);

    // Fail if no row was deleted
    if (this.executeUpdate("delete from " + this.getColumnTable(1) + this.assembleWhere()) == 0)
      throw OdxCLJException.error(25541);

  }

  /**
   * Set column update value
   * 
   */
  public void updateColumnValue(int column, String value) throws SQLException {

    this.checkResultSet();
    this.checkUpdatable();
    this.checkColumnNumber(column);

    // The first update on a row copies every column's current value as text, clears all marks and
    // switches to update mode; later updates only change the one column.
    if (this.isQueryMode()) {

      this.checkRow();

      if (m_updateBuffer == null) {
        m_updateBuffer = new String[this.getColumnCount() + 1];
        m_updateFlags = new boolean[this.getColumnCount() + 1];
      }

      // Save all values in the update buffer
      for (int i = 1; i < m_updateBuffer.length; i++) {
        m_updateBuffer[i] = this.getColumnValueString(i);
        m_updateFlags[i] = false;
      }

      this.setUpdateMode();

    }

    // Reached when not in query mode and no pending buffer exists, raising 25537.
    if (m_updateBuffer == null)
      throw OdxCLJException.error(25537);

    m_updateBuffer[column] = value;
    m_updateFlags[column] = true;
  }

  /**
   * Cancel row update
   * 
   */
  public void cancelRowUpdates() throws SQLException {

    // Back in query mode the getters read the fetched row again, so pending values are no longer
    // seen; the next update overwrites them.
    this.setQueryMode();

  }

  /**
   * Update the row in the database
   * 
   */
  public void updateRow() throws SQLException {

    // Error 25539 is raised both outside update mode and when no column was marked.
    if (!this.isUpdateMode())
      throw OdxCLJException.error(25539);

    StringBuffer stringBuffer = new StringBuffer();

    stringBuffer.append("update ");
    stringBuffer.append(this.getColumnTable(1));
    stringBuffer.append(" set ");

    boolean isFirstValue = true;

    // Create set clause
    for (int column = 1; column < m_updateBuffer.length; column++) {

      if (!m_updateFlags[column])
        continue;

      if (isFirstValue)
        isFirstValue = false;
      else
        stringBuffer.append(",");

      stringBuffer.append("\"");
      stringBuffer.append(this.getColumnName(column));
      stringBuffer.append("\"");
      stringBuffer.append("=");
      // Only marked columns are set; a null pending value is written as a single space.
      stringBuffer.append(m_updateBuffer[column] == null ? "' '" : fixString(m_updateBuffer[column]));
    }

    if (isFirstValue)
      throw OdxCLJException.error(25539);

    // Add where clause
    stringBuffer.append(this.assembleWhere());

    if (this.executeUpdate(stringBuffer.toString()) == 0)
      throw OdxCLJException.error(25542);

    // Update the value in the current row buffer
    int bufferRow = this.getRow() - m_fetchStartRow + 1;

    for (int column = 1; column < m_updateBuffer.length; column++) {

      if (!m_updateFlags[column])
        continue;

      switch (this.getColumnDatatype(column)) {

        case Types.BIT:
          OdxCLJNative.updateColumnValueBoolean(m_fetchBuffer, m_oaResult, bufferRow, column, m_rowSize, m_updateBuffer[column] == null ? false : Boolean.valueOf(m_updateBuffer[column]));
          break;
        case Types.TINYINT:
        case Types.INTEGER:
        case Types.SMALLINT:
          OdxCLJNative.updateColumnValueInt(m_fetchBuffer, m_oaResult, bufferRow, column, m_rowSize, m_updateBuffer[column] == null ? 0 : Integer.valueOf(m_updateBuffer[column]), m_endian);
          break;
        case Types.BIGINT:
          OdxCLJNative.updateColumnValueBigInt(m_fetchBuffer, m_oaResult, bufferRow, column, m_rowSize, m_updateBuffer[column] == null ? (long) 0 : Long.valueOf(m_updateBuffer[column]), m_endian);
          break;
        case Types.FLOAT:
        case Types.REAL:
          OdxCLJNative.updateColumnValueDouble(m_fetchBuffer, m_oaResult, bufferRow, column, m_rowSize, m_updateBuffer[column] == null ? (double) 0 : Double.valueOf(m_updateBuffer[column]), m_endian);
          break;
        case Types.CHAR:
          OdxCLJNative.updateColumnValueString(m_fetchBuffer, m_oaResult, bufferRow, column, m_rowSize, OdxCLJNative.getBytes(m_updateBuffer[column]));
          break;
        case Types.DATE:
        case Types.TIME:
        case Types.TIMESTAMP:

          int[] oatimestamp = null;

          if (m_updateBuffer[column] != null) {
            // The fields as getValueTimestamp reads them: session zone, month 1-12, nanoseconds
            java.util.Calendar calendar = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone(m_status.getTimezone()));
            // getValueTimestamp still sees update mode with the column marked, so it parses the
            // pending text into milliseconds.
            calendar.setTime(new java.sql.Date(this.getValueTimestamp(column)));

            oatimestamp = new int[7];
            oatimestamp[0] = calendar.get(Calendar.YEAR);
            oatimestamp[1] = calendar.get(Calendar.MONTH) + 1;
            oatimestamp[2] = calendar.get(Calendar.DATE);
            oatimestamp[3] = calendar.get(Calendar.HOUR_OF_DAY);
            oatimestamp[4] = calendar.get(Calendar.MINUTE);
            oatimestamp[5] = calendar.get(Calendar.SECOND);
            oatimestamp[6] = calendar.get(Calendar.MILLISECOND) * 1000000;
          }

          OdxCLJNative.updateColumnValueTimestamp(m_fetchBuffer, m_oaResult, bufferRow, column, m_rowSize, oatimestamp, m_endian);
          break;
      }

    }
  }

  /**
   * Move to insert row
   * 
   */
  public void moveToInsertRow() throws SQLException {

    // Each visit starts from an empty pending row with no marked columns.
    this.setInsertMode();
    if (m_updateBuffer == null) {
      m_updateBuffer = new String[this.getColumnCount() + 1];
      m_updateFlags = new boolean[this.getColumnCount() + 1];
    } else {

      for (int i = 1; i < m_updateBuffer.length; i++) {
        m_updateBuffer[i] = null;
        m_updateFlags[i] = false;
      }
    }

  }

  /**
   * Insert row into the database
   * 
   */
  public void insertRow() throws SQLException {

    // Error 25538 is raised outside insert mode and when no column was marked.
    if (!this.isInsertMode())
      throw OdxCLJException.error(25538);

    StringBuffer stringBuffer = new StringBuffer();

    stringBuffer.append("insert into ");
    stringBuffer.append(this.getColumnTable(1));
    stringBuffer.append(" (");

    boolean isFirstValue = true;

    // Build the column list
    for (int column = 1; column < m_updateBuffer.length; column++) {

      if (!m_updateFlags[column])
        continue;

      if (isFirstValue)
        isFirstValue = false;
      else
        stringBuffer.append(",");

      stringBuffer.append("\"");
      stringBuffer.append(this.getColumnName(column));
      stringBuffer.append("\"");
    }

    if (isFirstValue)
      throw OdxCLJException.error(25538);

    // Build the values clause
    stringBuffer.append(") values (");

    isFirstValue = true;

    // Values follow the same marked-column order as the column list above; a null pending value is
    // inserted as a single space.
    for (int column = 1; column < m_updateBuffer.length; column++) {

      if (!m_updateFlags[column])
        continue;

      if (isFirstValue)
        isFirstValue = false;
      else
        stringBuffer.append(",");

      stringBuffer.append(m_updateBuffer[column] == null ? "' '" : fixString(m_updateBuffer[column]));
    }

    stringBuffer.append(")");

    this.executeUpdate(stringBuffer.toString());

  }

  /**
   * Move to current row
   * 
   */
  public void moveToCurrentRow() throws SQLException {

    // Leaves insert or update mode; the row position was never changed by them.
    this.setQueryMode();

  }

  /**
   * Close the result set and free all associated array lists and buffers
   * 
   */
  public void close() throws SQLException {

    // The base class closes first; the fields are then cleared, so later calls on this object find
    // no buffers or status.
    super.close();

    // Release Belretix list
    if (m_oaResult != null) {
      m_oaResult = null;
      m_fetchBuffer = null;
      m_nullIndBuffer = null;
    }

    // Clear array list
    if (m_rowset != null) {
      m_rowset.clear();
      m_rowset = null;
    }

    m_updateBuffer = null;
    m_status = null;
    m_statement = null;
  }

}
