/*
 * Holds the column metadata and forward-only cursor state of a query result, and turns raw cell
 * values into JDBC-style Java values. Column names, SQL types, lengths, precisions and scales live
 * in parallel arrays. setColumnCount sizes them and setColumnInfo fills them one column at a time,
 * and both must run before any lookup. Cell values come from the protected getValue* and
 * getNullFlag hooks, which in this class return fixed defaults; each getColumnValue* method checks
 * the cursor, records the null flag for wasNull, then converts according to the column's declared
 * type. The scrolling and row-update calls always throw, and close clears the metadata and marks
 * the set closed so that later checked calls fail.
 */
package belretix.client;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Column numbers are 1-based throughout the public methods, and every array lookup uses the number
 * minus one.
 */
public class OdxCLJResultSet {

    /**
     * Cache from upper-cased column name to 1-based column number; it stays null until the first
     * getColumnNumber call, is filled lazily, and is dropped again by close.
     */
    private HashMap<String, Integer> m_columnNumbers;
    private String[] m_columnNames;
    /**
     * Parallel arrays, each of length m_columnCount after setColumnCount, indexed by column number
     * minus one.
     */
    private int[]    m_columnDatatypes,
                     m_columnLengths,
                     m_columnPrecisions,
                     m_columnScales;
    /**
     * m_row is 0 before the first row, 1 to m_rowCount on a row, and above m_rowCount after the
     * last; an m_maxFieldSize of 0 means string values are not truncated.
     */
    private int      m_maxFieldSize,
                     m_maxRows,
                     m_fetchSize,
                     m_columnCount,
                     m_row,
                     m_rowCount,
                     m_fetchDirection,
                     m_type,
                     m_concurrency;
    /**
     * m_open starts true and only close clears it; m_wasNull is overwritten by each
     * getColumnValue* call that gets past checkRow.
     */
    private boolean  m_open = true,
                     m_wasNull;
    /**
     * Shared empty string returned by the stub hooks and metadata methods.
     */
    private static String m_blank = "";
    private int m_mode = OdxCLJResultSet.QUERY;

    /**
     * Cursor modes; INSERT is the only mode in which checkRow accepts row 0.
     */
    private final static int  QUERY  = 0,
                              INSERT = 1,
                              UPDATE = 2;

    /**
     * Starts as a forward-only, read-only set in query mode, with m_row at its default 0, i.e.
     * before the first row.
     */
    protected OdxCLJResultSet() {
        m_fetchDirection = ResultSet.FETCH_FORWARD;
        m_type           = ResultSet.TYPE_FORWARD_ONLY;
        m_concurrency    = ResultSet.CONCUR_READ_ONLY;
        m_mode           = QUERY;
        m_wasNull        = false;
    }

    /**
     * Guard used by most public accessors; it throws an OdxCLJException once close has run.
     */
    protected void checkResultSet() throws SQLException {
        if (! m_open)
            throw OdxCLJException.error(25501);
    }

    /**
     * Accepts only 1 to m_columnCount: with 3 columns, 0 and 4 are rejected, and with 0 columns
     * every number is rejected.
     */
    protected void checkColumnNumber(int number) throws SQLException {
        if (number > m_columnCount || number <= 0)
            throw OdxCLJException.error(25503);
    }

    /**
     * isAfterLast runs first and also performs the open check; row 0 then passes only in insert
     * mode. With 2 rows, m_row 0 fails the second test and m_row 3 fails the first.
     */
    protected void checkRow() throws SQLException {
        if (isAfterLast())
            throw OdxCLJException.error(11032);
        if (! isInsertMode() && m_row == 0)
            throw OdxCLJException.error(25533);
    }

    /**
     * Throws for a forward-only set and does nothing for the scrollable types.
     */
    protected void checkScrollable() throws SQLException {
        if (m_type == ResultSet.TYPE_FORWARD_ONLY)
            throw OdxCLJException.error(25534);
    }

    /**
     * Throws for a read-only set and does nothing for other concurrency values.
     */
    protected void checkUpdatable() throws SQLException {
        if (m_concurrency == ResultSet.CONCUR_READ_ONLY)
            throw OdxCLJException.error(25536);
    }

    /**
     * Allocates fresh arrays and discards any earlier column metadata, so it must come before
     * every setColumnInfo call.
     */
    protected void setColumnCount(int count) {
        m_columnCount      = count;
        m_columnNames      = new String[count];
        m_columnDatatypes  = new int[count];
        m_columnLengths    = new int[count];
        m_columnPrecisions = new int[count];
        m_columnScales     = new int[count];
    }

    protected void setMaxRows(int num) { m_maxRows = num; }

    protected void setMaxFieldSize(int num) { m_maxFieldSize = num; }

    protected void setType(int val) {
        m_type = val;
    }

    protected void setConcurrency(int val) {
        m_concurrency = val;
    }

    protected void setRowCount(int count) { m_rowCount = count; }

    /**
     * Stored without a range check; isAfterLast treats any value above m_rowCount as past the end.
     */
    protected void setRow(int row) { m_row = row; }

    protected int getMaxRows() { return m_maxRows; }

    protected boolean isQueryMode() { return m_mode == QUERY; }

    protected boolean isUpdateMode() { return m_mode == UPDATE; }

    protected boolean isInsertMode() { return m_mode == INSERT; }

    protected void setQueryMode() { m_mode = QUERY; }

    protected void setUpdateMode() { m_mode = UPDATE; }

    protected void setInsertMode() { m_mode = INSERT; }

    protected int getMode() {
        return m_mode;
    }

    protected void setMode(int mode) {
        m_mode = mode;
    }

    /**
     * Hook for a cell's text; every getColumnValue* path that reads CHAR or VARCHAR goes through
     * one of these two overloads.
     */
    protected String getValueString(int num) {
        return m_blank;
    }

    protected String getValueString(int num, boolean trimWhitespace) {
        return m_blank;
    }

    protected boolean getValueBoolean(int num) {
        return false;
    }

    /**
     * Hook for a BIGINT cell as a long; getColumnValueLong, getColumnValueBoolean and
     * getColumnValueObject read BIGINT through it.
     */
    protected long getValueBigInt(int num) { return 0L; }

    /**
     * Text form of a BIGINT cell; the byte, short, int, float, double and string accessors parse
     * or return this string rather than the long.
     */
    protected String getValueStringBigInt(int num) { return m_blank; }

    protected int getValueInt(int num) {
        return 0;
    }

    protected double getValueDouble(int num) {
        return 0;
    }

    /**
     * Hook for date and time cells as a millisecond count; callers treat 0 as having no value.
     */
    protected long getValueTimestamp(int num) {
        return 0;
    }

    /**
     * Each getColumnValue* method consults this first and, when it is true, returns null, false or
     * 0 without reading the cell.
     */
    protected boolean getNullFlag(int num) {
        return false;
    }

    /**
     * Passed to TimeZone.getTimeZone when formatting dates, which falls back to GMT for an ID it
     * does not recognise.
     */
    protected String getTimezone() {
        return m_blank;
    }

    /**
     * The metadata calls from here on check that the set is open and then return a fixed value,
     * whatever the column number.
     */
    public int getType(int columnNumber) throws SQLException {
        checkResultSet();
        // do nothing
        return 0;
    }

    public int getSubtype(int columnNumber) throws SQLException {
        checkResultSet();
        // do nothing
        return 0;
    }

    public String getColumnEnvironment(int columnNumber) throws SQLException {
        checkResultSet();
        // do nothing
        return m_blank;
    }

    public String getColumnDatabase(int columnNumber) throws SQLException {
        checkResultSet();
        // do nothing
        return m_blank;
    }

    public String getColumnTable(int columnNumber) throws SQLException {
        checkResultSet();
        // do nothing
        return m_blank;
    }

    /**
     * The label and the alias are both just the column name, with the same open and range checks.
     */
    public String getColumnLabel(int columnNumber) throws SQLException {
        return getColumnName(columnNumber);
    }

    public String getAlias(int column) throws SQLException {
        return getColumnName(column);
    }

    public int getOaDatatype(int column) throws SQLException {
        return getColumnDatatype(column);
    }

    public int getOaLength(int column) throws SQLException {
        return getColumnLength(column);
    }

    /**
     * Every column reports exactly one occurrence.
     */
    public int getOccurrences(int columnNumber) throws SQLException {
        checkResultSet();
        // do nothing
        return 1;
    }

    public int getUsage(int columnNumber) throws SQLException {
        checkResultSet();
        // do nothing
        return 0;
    }

    public String getOptions(int columnNumber) throws SQLException {
        checkResultSet();
        // do nothing
        return m_blank;
    }

    public int getRequiredDatatype(int columnNumber) throws SQLException {
        return getColumnDatatype(columnNumber);
    }

    public int getRequiredLength(int columnNumber) throws SQLException {
        return getColumnLength(columnNumber);
    }

    public int getRequiredUsage(int columnNumber) throws SQLException {
        checkResultSet();
        // do nothing
        return 0;
    }

    public String getRequiredOptions(int columnNumber) throws SQLException {
        checkResultSet();
        // do nothing
        return m_blank;
    }

    /**
     * Returns true for any column number, with no open or range check.
     */
    public boolean isReadOnly(int columnNumber) {
        return true;
    }

    /**
     * Reflects the most recent getColumnValue* call; it is false before any such call.
     */
    public boolean wasNull() {
       return m_wasNull;
    }

    /**
     * Increments first and then tests, so with 2 rows the calls return true, true, false, and
     * further calls keep incrementing and keep returning false.
     */
    public boolean next() throws SQLException {
        m_row++;
        return !isAfterLast();
    }

    public boolean isBeforeFirst() throws SQLException {
        checkResultSet();
        return m_row == 0;
    }

    public boolean isFirst() throws SQLException {
        checkResultSet();
        return m_row == 1;
    }

    /**
     * With 0 rows, m_row 0 is not after last, but the first next moves it to 1, which is.
     */
    public boolean isAfterLast() throws SQLException {
        checkResultSet();
        return m_row > m_rowCount;
    }

    /**
     * With 0 rows, row 0 counts as both last and before first.
     */
    public boolean isLast() throws SQLException {
        checkResultSet();
        return m_row == m_rowCount;
    }

    /**
     * Every positioning call except next throws unconditionally, so the cursor moves only through
     * next or setRow.
     */
    public void beforeFirst() throws SQLException {
        throw OdxCLJException.error(25500);
    }

    public void afterLast() throws SQLException {
        throw OdxCLJException.error(25500);
    }

    public boolean first() throws SQLException {
        throw OdxCLJException.error(25500);
    }

    public boolean last() throws SQLException {
        throw OdxCLJException.error(25500);
    }

    public boolean absolute(int row) throws SQLException {
        throw OdxCLJException.error(25500);
    }

    public boolean relative(int rows) throws SQLException {
        throw OdxCLJException.error(25500);
    }

    public boolean previous() throws SQLException {
        throw OdxCLJException.error(25500);
    }

    /**
     * All row-modification calls throw unconditionally, whatever the concurrency setting.
     */
    public void updateColumnValue(int columnIndex, String x) throws
        SQLException {
        throw OdxCLJException.error(25500);
    }

    public void deleteRow() throws SQLException {
        throw OdxCLJException.error(25500);
    }

    public void cancelRowUpdates() throws SQLException {
        throw OdxCLJException.error(25500);
    }

    public void updateRow() throws SQLException {
        throw OdxCLJException.error(25500);
    }

    public void moveToInsertRow() throws SQLException {
        throw OdxCLJException.error(25500);
    }

    public void insertRow() throws SQLException {
        throw OdxCLJException.error(25500);
    }

    public void moveToCurrentRow() throws SQLException {
        throw OdxCLJException.error(25500);
    }

    /**
     * No open or range check: a number outside 1 to the column count throws
     * ArrayIndexOutOfBoundsException, and calling it before setColumnCount throws
     * NullPointerException.
     */
    public void setColumnInfo(int columnNum, String name, int datatype, int length, int precision, int scale) { 
        columnNum--;
        m_columnNames[columnNum] = name;
        m_columnDatatypes[columnNum] = datatype;
        m_columnLengths[columnNum] = length;
        m_columnPrecisions[columnNum] = precision;
        m_columnScales[columnNum] = scale;
    }

    /**
     * Precision defaults to the length and scale to 0, so (2, name, VARCHAR, 30) stores precision
     * 30 and scale 0.
     */
    public void setColumnInfo(int columnNum, String name, int datatype, int length) { 
        setColumnInfo(columnNum, name, datatype, length, length, 0);
    }

    /**
     * With columns A, B and C, asking for "b" first scans A and B, caches both and returns 2; a
     * later "c" resumes the scan at 3.
     */
    public int getColumnNumber(String columnName) throws SQLException {

        Integer colNum = null;

        // Upper-casing both the request and the stored names makes the match case-insensitive
        // under the default locale; a null name throws NullPointerException here.
        columnName = columnName.toUpperCase();

        // On the first call the map is empty, so the cache lookup is skipped.
        if (m_columnNumbers == null) {
            m_columnNumbers = new HashMap<String, Integer>();
        } else {
            colNum = m_columnNumbers.get(columnName);
        }

        if (colNum == null) {
            // The map is filled lazily in column order, keyed by upper-cased name; resuming at
            // size()+1 avoids rescanning. A duplicate name keeps its first column and adds no entry,
            // so size() may lag behind the columns scanned and a few are scanned again, harmlessly.
            for (int i = m_columnNumbers.size() + 1; i <= m_columnCount;  i++) {
                String name = getColumnName(i).toUpperCase();
                m_columnNumbers.putIfAbsent(name, i);

                if (name.equals (columnName))
                    return i;
            }
            // Reached only after every column has been scanned without a match.
            throw OdxCLJException.error(25506);
        }

        return colNum.intValue();
    }

    /**
     * Checks that the set is open before validating the range, so a closed set reports being
     * closed even for a bad number.
     */
    public String getColumnName(int columnNum) throws SQLException {
        checkResultSet();
        checkColumnNumber(columnNum);
        return m_columnNames[columnNum - 1];
    }

    public int getColumnDatatype(int columnNum) throws SQLException {
        checkResultSet();
        checkColumnNumber(columnNum);
        return m_columnDatatypes[columnNum - 1];
    }

    public int getColumnLength(int columnNum) throws SQLException {
        checkResultSet();
        checkColumnNumber(columnNum);
        return m_columnLengths[columnNum - 1];
    }

    /**
     * Character and binary types use the declared length, integer types map their byte width to a
     * digit count, and other numeric and date types use fixed widths.
     */
    public int getColumnDisplaySize(int columnNum) throws SQLException {
    
        checkResultSet();
        checkColumnNumber(columnNum);
        int displaySize;
        switch(m_columnDatatypes[columnNum - 1]) {
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case Types.BLOB:
            case Types.CLOB:
                displaySize = m_columnLengths[columnNum - 1];
                break;
            case Types.BIT:
                displaySize = 5;
                break;
            case Types.SMALLINT:
            case Types.TINYINT:
            case Types.INTEGER:
            case Types.BIGINT:
                // Width plus sign: 1 byte gives 4 (-128), 2 gives 6 (-32768), 4 gives 11
                // (-2147483648), 8 gives 20; any other width gives 32.
                switch (m_columnLengths[columnNum - 1]) {
                    case 1:
                        displaySize = 4;
                        break;
                    case 2:
                        displaySize = 6;
                        break;
                    case 4:
                        displaySize = 11;
                        break;
                    case 8:
                        displaySize = 20;
                        break;
                    case 16:
                    default:
                        displaySize = 32;
                        break;
                }
                break;
            case Types.NUMERIC:
            case Types.DECIMAL:
            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE:
                displaySize = 32;
                break;
            case Types.DATE:
                displaySize = 12;
                break;
            case Types.TIME:
               displaySize = 12;
               break;
            case Types.TIMESTAMP:
                displaySize = 25;
                break;
            default:
                displaySize = m_columnLengths[columnNum - 1];
                break;
        }
        return displaySize;
    }

    public int getPrecision(int columnNum) throws SQLException {
        checkResultSet();
        checkColumnNumber(columnNum);
        return m_columnPrecisions[columnNum - 1];
    }

    public int getScale(int columnNum) throws SQLException {
        checkResultSet();
        checkColumnNumber(columnNum);
        return m_columnScales[columnNum - 1];
    }

    public int getColumnCount() {
        return m_columnCount;
    }

    public int getRow() {
        return m_row;
    }

    public int getType() {
        return m_type;
    }

    public int getConcurrency() {
        return m_concurrency;
    }

    public int getFetchDirection() {
        return m_fetchDirection;
    }

    /**
     * A forward-only set accepts only FETCH_FORWARD; other types store any value unchecked.
     */
    public void setFetchDirection(int val) throws SQLException {
        if (m_type == ResultSet.TYPE_FORWARD_ONLY &&
            val != ResultSet.FETCH_FORWARD)
            throw OdxCLJException.error(25505);
        m_fetchDirection = val;
    }

    public int getFetchSize() {
        return m_fetchSize;
    }

    public void setFetchSize(int size) {
        m_fetchSize = size;
    }

    /**
     * getNullFlag sees the index before getColumnDatatype range-checks it; types that no case
     * handles, such as NUMERIC, yield null.
     */
    public String getColumnValueString(int columnIndex) throws SQLException {
        checkRow();

        m_wasNull = getNullFlag(columnIndex);
        if (m_wasNull) return null;
        String rc  = null;
        switch (getColumnDatatype(columnIndex)) {
        case Types.CHAR:
        case Types.VARCHAR:
            rc = getValueString(columnIndex);
            break;

        case Types.BIT:
            rc = String.valueOf(getValueBoolean(columnIndex));
            break;

        case Types.SMALLINT:
        case Types.TINYINT:
        case Types.INTEGER:
            rc = String.valueOf(getValueInt(columnIndex));
            break;
        case Types.BIGINT:
            rc = getValueStringBigInt(columnIndex);
            break;

        case Types.DOUBLE:
        case Types.REAL:
        case Types.FLOAT:
            // 6 decimal precision
            rc = String.format("%.6f", getValueDouble(columnIndex));
            break;

        case Types.DATE: {
            // A new formatter is built on every call, giving an abbreviated month, day and year in
            // the zone from getTimezone.
            SimpleDateFormat format = new SimpleDateFormat("MMM d, yyyy");
            format.setTimeZone(TimeZone.getTimeZone(getTimezone()));
            rc = format.format(new Date(getValueTimestamp(columnIndex)));
            break;
        }

        case Types.TIME: {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss.SSS");
        format.setTimeZone(TimeZone.getTimeZone(getTimezone()));
        rc = format.format(new Time(getValueTimestamp(columnIndex)));
            break;
        }

        case Types.TIMESTAMP: {
            SimpleDateFormat format = new SimpleDateFormat("MMM dd yyyy HH:mm:ss.SSS");
        format.setTimeZone(TimeZone.getTimeZone(getTimezone()));
        rc = format.format(new Timestamp(getValueTimestamp(columnIndex)));
            break;
        }

        }

        // return max field
        if (m_maxFieldSize != 0 && rc != null && rc.length() > m_maxFieldSize) {
            // With m_maxFieldSize 5, "abcdefgh" becomes "abcde"; shorter values and a limit of 0
            // leave the value unchanged.
            rc = rc.substring(0, m_maxFieldSize);
        }

        return rc;
    }

    /**
     * Text gives true only for "true" in any case, via Boolean.valueOf, and numbers give true when
     * nonzero; date, time and unhandled types give false.
     */
    public boolean getColumnValueBoolean(int columnIndex) throws SQLException {
        checkRow();

        m_wasNull = getNullFlag(columnIndex);
        if (m_wasNull) return false;
        boolean rc = false;
        switch (getColumnDatatype(columnIndex)) {
            case Types.CHAR:
                rc = Boolean.valueOf(getValueString(columnIndex, true));
                break;
            case Types.VARCHAR:
                rc = Boolean.valueOf(getValueString(columnIndex, true));
                break;
            case Types.BIT:
                rc = getValueBoolean(columnIndex);
                break;
            case Types.SMALLINT:
            case Types.TINYINT:
            case Types.INTEGER:
                rc = getValueInt(columnIndex) != 0;
                break;
            case Types.BIGINT:
                rc = getValueBigInt(columnIndex) != 0;
                break;
            case Types.DOUBLE:
            case Types.REAL:
            case Types.FLOAT:
                rc = getValueDouble(columnIndex) != 0;
                break;
        }

        return rc;
    }

    /**
     * Integer and floating values are narrowed by a cast that wraps, so 300 becomes 44 and 300.7
     * becomes 300 and then 44; text and BIGINT are parsed instead, so "300" throws
     * NumberFormatException.
     */
    public byte getColumnValueByte(int columnIndex) throws SQLException {
        checkRow();

        m_wasNull = getNullFlag(columnIndex);
        if (m_wasNull) return 0;
        byte rc = 0;
        switch (getColumnDatatype(columnIndex)) {
            case Types.CHAR:
                rc = Byte.parseByte(getValueString(columnIndex, true));
                break;
            case Types.VARCHAR:
                rc = Byte.parseByte(getValueString(columnIndex, true));
                break;
            case Types.BIT:
                rc = (byte)(getValueBoolean(columnIndex) ? 1 : 0);
                break;
            case Types.SMALLINT:
            case Types.TINYINT:
            case Types.INTEGER:
                rc = (byte) getValueInt(columnIndex);
                break;
            case Types.BIGINT:
                rc = Byte.parseByte(getValueStringBigInt(columnIndex));
                break;
            case Types.DOUBLE:
            case Types.REAL:
            case Types.FLOAT:
                rc = (byte)getValueDouble(columnIndex);
                break;
        }

        return rc;
    }

    /**
     * Same scheme as the byte accessor at 16 bits: an int 70000 wraps to 4464, while BIGINT text
     * out of range throws.
     */
    public short getColumnValueShort(int columnIndex) throws SQLException {
        checkRow();

        m_wasNull = getNullFlag(columnIndex);
        if (m_wasNull) return 0;
        short rc = 0;
        switch (getColumnDatatype(columnIndex)) {
            case Types.CHAR:
                rc = Short.parseShort(getValueString(columnIndex, true));
                break;
            case Types.VARCHAR:
                rc = Short.parseShort(getValueString(columnIndex, true));
                break;
            case Types.BIT:
                rc = (short)(getValueBoolean(columnIndex) ? 1 : 0);
                break;
            case Types.SMALLINT:
            case Types.TINYINT:
            case Types.INTEGER:
                rc = (short) getValueInt(columnIndex);
                break;
            case Types.BIGINT:
                rc = Short.parseShort(getValueStringBigInt(columnIndex));
                break;
            case Types.DOUBLE:
            case Types.REAL:
            case Types.FLOAT:
                rc = (short)getValueDouble(columnIndex);
                break;
        }

        return rc;
    }

    /**
     * BIGINT is parsed from text, so values beyond int range throw rather than wrap; doubles are
     * cast, which saturates at the int limits and turns NaN into 0.
     */
    public int getColumnValueInt(int columnIndex) throws SQLException {
        checkRow();

        m_wasNull = getNullFlag(columnIndex);
        if (m_wasNull) return 0;
        int rc = 0;
        switch (getColumnDatatype(columnIndex)) {
            case Types.CHAR:
                rc = Integer.parseInt(getValueString(columnIndex, true));
                break;
            case Types.VARCHAR:
                rc = Integer.parseInt(getValueString(columnIndex, true));
                break;
            case Types.BIT:
                rc = getValueBoolean(columnIndex) ? 1 : 0;
                break;
            case Types.SMALLINT:
            case Types.TINYINT:
            case Types.INTEGER:
                rc = getValueInt(columnIndex);
                break;
            case Types.BIGINT:
                rc = Integer.parseInt(getValueStringBigInt(columnIndex));
                break;
            case Types.DOUBLE:
            case Types.REAL:
            case Types.FLOAT:
                rc = (int)getValueDouble(columnIndex);
                break;
        }

        return rc;
    }

    /**
     * BIGINT is read directly as a long here, and doubles are cast, which truncates toward zero.
     */
    public long getColumnValueLong(int columnIndex) throws SQLException {
        checkRow();

        m_wasNull = getNullFlag(columnIndex);
        if (m_wasNull) return 0;
        long rc = 0;
        switch (getColumnDatatype(columnIndex)) {
            case Types.CHAR:
                rc = Long.parseLong(getValueString(columnIndex, true));
                break;
            case Types.VARCHAR:
                rc = Long.parseLong(getValueString(columnIndex, true));
                break;
            case Types.BIT:
                rc = getValueBoolean(columnIndex) ? 1 : 0;
                break;
            case Types.SMALLINT:
            case Types.TINYINT:
            case Types.INTEGER:
                rc = getValueInt(columnIndex);
                break;
            case Types.BIGINT:
                rc = getValueBigInt(columnIndex);
                break;
            case Types.DOUBLE:
            case Types.REAL:
            case Types.FLOAT:
                rc = (long)getValueDouble(columnIndex);
                break;
        }

        return rc;
    }

    /**
     * The CHAR case asks for untrimmed text, but Float.parseFloat itself ignores leading and
     * trailing whitespace.
     */
    public float getColumnValueFloat(int columnIndex) throws SQLException {
        checkRow();

        m_wasNull = getNullFlag(columnIndex);
        if (m_wasNull) return 0;
        float rc = 0;
        switch (getColumnDatatype(columnIndex)) {
            case Types.CHAR:
                rc = Float.parseFloat(getValueString(columnIndex));
                break;
            case Types.VARCHAR:
                rc = Float.parseFloat(getValueString(columnIndex, true));
                break;
            case Types.BIT:
                rc = getValueBoolean(columnIndex) ? 1 : 0;
                break;
            case Types.SMALLINT:
            case Types.TINYINT:
            case Types.INTEGER:
                rc = getValueInt(columnIndex);
                break;
            case Types.BIGINT:
                rc = Float.parseFloat(getValueStringBigInt(columnIndex));
                break;
            case Types.DOUBLE:
            case Types.REAL:
            case Types.FLOAT:
                rc = (float)getValueDouble(columnIndex);
                break;
        }

        return rc;
    }

    public double getColumnValueDouble(int columnIndex) throws SQLException {
        checkRow();

        m_wasNull = getNullFlag(columnIndex);
        if (m_wasNull) return 0;
        double rc = 0;
        switch (getColumnDatatype(columnIndex)) {
            case Types.CHAR:
                rc =  Double.parseDouble(getValueString(columnIndex));
                break;
            case Types.VARCHAR:
                rc =  Double.parseDouble(getValueString(columnIndex, true));
                break;
            case Types.BIT:
                rc =  getValueBoolean(columnIndex) ? 1 : 0;
                break;
            case Types.SMALLINT:
            case Types.TINYINT:
            case Types.INTEGER:
                rc =  getValueInt(columnIndex);
                break;
            case Types.BIGINT:
                rc = Double.parseDouble(getValueStringBigInt(columnIndex));
                break;
            case Types.DOUBLE:
            case Types.REAL:
            case Types.FLOAT:
                rc = getValueDouble(columnIndex);
                break;
        }

        return rc;
    }

    /**
     * Text must be in yyyy-[m]m-[d]d form, otherwise Date.valueOf throws IllegalArgumentException;
     * a stored 0 returns null while wasNull stays false.
     */
    public Date getColumnValueDate(int columnIndex) throws SQLException {
        checkRow();

        m_wasNull = getNullFlag(columnIndex);
        if (m_wasNull) return null;
        Date date = null;

        switch (getColumnDatatype(columnIndex)) {
            case Types.CHAR:
                date = java.sql.Date.valueOf(getValueString(columnIndex, true));
                break;
            case Types.VARCHAR:
                date = java.sql.Date.valueOf(getValueString(columnIndex, true));
                break;
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
                long t = getValueTimestamp(columnIndex);
                // A 0 count is treated as no value, so a cell holding exactly the epoch instant
                // also comes back null.
                if (t != 0) {
                    date = new java.sql.Date(t);
                }
                break;
        }

        // wrong type or no value so make null
        return date;
    }

    /**
     * Text must be in hh:mm:ss form for Time.valueOf; date and timestamp columns are cut to a Time
     * built from the same millisecond count.
     */
    public Time getColumnValueTime(int columnIndex) throws SQLException {
        checkRow();

        m_wasNull = getNullFlag(columnIndex);
        if (m_wasNull) return null;
        Time date = null;

        switch (getColumnDatatype(columnIndex)) {
        case Types.CHAR:
            date = java.sql.Time.valueOf(getValueString(columnIndex, true));
            break;
        case Types.VARCHAR:
            date = java.sql.Time.valueOf(getValueString(columnIndex, true));
            break;
        case Types.DATE:
        case Types.TIME:
        case Types.TIMESTAMP:
                long t = getValueTimestamp(columnIndex);
                if (t != 0) {
                    date = new java.sql.Time(t);
                }
            break;
        }

        // wrong type or no value so make null
        return date;
    }

    /**
     * Text must be in yyyy-[m]m-[d]d hh:mm:ss[.f...] form for Timestamp.valueOf, which throws
     * IllegalArgumentException otherwise.
     */
    public Timestamp getColumnValueTimestamp(int columnIndex) throws SQLException {
        checkRow();

        m_wasNull = getNullFlag(columnIndex);
        if (m_wasNull) return null;
        Timestamp date = null;

        switch (getColumnDatatype(columnIndex)) {
            case Types.CHAR:
                date = Timestamp.valueOf(getValueString(columnIndex));
                break;
            case Types.VARCHAR:
                date = Timestamp.valueOf(getValueString(columnIndex, true));
                break;
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
                long t = getValueTimestamp(columnIndex);
                if (t != 0) {
                    date = new Timestamp(t);
                }
                break;
        }

        // wrong type or no value so make null
        return date;
    }

    /**
     * Boxes each type to its natural class: TINYINT to Byte, SMALLINT to Short, REAL to Float,
     * FLOAT and DOUBLE to Double, BIGINT to Long; unhandled types return null. Each step is
     * traced.
     */
    public Object  getColumnValueObject(int columnIndex) throws SQLException {

        OdxCLJTrace.print("getColumnValueObject");
        checkRow();
        m_wasNull = getNullFlag(columnIndex);

        if (m_wasNull) {
            OdxCLJTrace.print("null value");
            return null;
        }

        Object rc  = null;
        int datatype = getColumnDatatype(columnIndex);
        switch (datatype) {

             case Types.BIT:
                rc = getValueBoolean(columnIndex);
                 OdxCLJTrace.print("datatype(BIT), value " + rc);
                break;
            case Types.TINYINT:
                rc = (byte)getValueInt(columnIndex);
                 OdxCLJTrace.print("datatype(TINYINT), value " + rc);
                break;
            case Types.SMALLINT:
                rc = (short)getValueInt(columnIndex);
                OdxCLJTrace.print("datatype(SMALLINT), value " + rc);
                break;
            case Types.INTEGER:
                rc = getValueInt(columnIndex);
                OdxCLJTrace.print("datatype(INTEGER), value " + rc);
                break;
            case Types.BIGINT:
                rc = getValueBigInt(columnIndex);
                OdxCLJTrace.print("datatype(BIGINT), value " + rc);
                break;
            case Types.REAL:
                rc = (float)getValueDouble(columnIndex);
                OdxCLJTrace.print("datatype(REAL), value " + rc);
                break;
            case Types.FLOAT:
            case Types.DOUBLE:
                rc = getValueDouble(columnIndex);
                OdxCLJTrace.print("datatype(FLOAT/DOUBLE), value " + rc);
                break;
            case Types.CHAR:
                // Strings are truncated to m_maxFieldSize the same way getColumnValueString
                // truncates them.
                String sc = getValueString(columnIndex);
                // return max field
                if (m_maxFieldSize != 0 && sc != null && sc.length() > m_maxFieldSize) {
                    sc = sc.substring(0, m_maxFieldSize);
                }
                rc = sc;
                OdxCLJTrace.print("datatype(CHAR), value(" + rc + ")");
                break;
            case java.sql.Types.VARCHAR:
                String su = getValueString(columnIndex);
                // return max field
                if (m_maxFieldSize != 0 && su != null && su.length() > m_maxFieldSize) {
                    su = su.substring(0, m_maxFieldSize);
                }
                rc = su;
                OdxCLJTrace.print("datatype(VARCHAR), value(" + rc + ")");
                break;
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
                long t = getValueTimestamp(columnIndex);
                if (t != 0) {

                    // Chooses the class that matches the declared type for the same millisecond
                    // instant; a 0 count leaves rc null.
                    switch (datatype) {

                        case Types.DATE:
                            rc = new java.sql.Date(t);
                            break;
                        case Types.TIME:
                            rc = new java.sql.Time(t);
                            break;
                        case Types.TIMESTAMP:
                            rc = new java.sql.Timestamp(t);
                            break;
                    }

                }
                 OdxCLJTrace.print("datatype(DATE/TIME/TIMESTAMP), value " + rc);
                break;
            default:
                 OdxCLJTrace.print("datatype(" + datatype + "), value " + rc);
                break;
        }

        return rc;
    }


    /**
     * Resets the counters and drops the metadata but leaves the mode, type, concurrency and fetch
     * direction as they were; running it twice is harmless, and afterwards every call that checks
     * the set throws.
     */
    public void close() throws SQLException { 
        if (m_columnNumbers != null) {
            m_columnNumbers.clear();
            m_columnNumbers = null;
        }
        m_columnNames = null;
        m_columnDatatypes = null;
        m_columnLengths = null;
        m_columnPrecisions = null;
        m_columnScales = null;
        m_maxFieldSize = 0;
        m_maxRows = 0;
        m_fetchSize = 0;
        m_columnCount = 0;
        m_row = 0;
        m_rowCount = 0;
        m_open = false;
     }
}
