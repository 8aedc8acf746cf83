/*
 * Wraps one native instance handle and an int status array that most OdxCLJNative calls read and
 * write. Each operation then turns an error into an OdxCLJException: most check the STATUS_ERROR
 * slot, while fetch, cancel, closeCursor and disconnect treat a non-null returned byte array as
 * failure. connect has to succeed before the instance-level calls, and it records the endian flag,
 * the read-only flag, version and environment strings and the server's timezone. 64-bit counts are
 * stored as two ints, low word first. executeSQL and executeUpdate also watch for SET TIMEZONE so
 * the cached timezone stays current.
 */
package belretix.client;

import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;

public class OdxCLJStatus {

  public static final int JDBC_MAJOR_VERSION = 1;
  public static final int JDBC_MINOR_VERSION = 3;

  /**
   * Slot indices into m_oaStatus; the gaps are slots this class does not name.
   */
  public static final int STATUS_ERROR        = 0;
  public static final int STATUS_WARN       = 1;
  public static final int STATUS_INFO       = 2;
  public static final int STATUS_BUFFLEN      = 3;
  public static final int STATUS_COUNT      = 4;
  public static final int STATUS_PID        = 6;
  public static final int STATUS_TID        = 7;
  public static final int STATUS_TRANSACTION    = 8;
  public static final int STATUS_INSTANCE     = 9;
  public static final int STATUS_CURSOR     = 10;
  public static final int STATUS_CPU        = 11;
  public static final int STATUS_ELAPSED      = 12;
  public static final int STATUS_SAVE_CURSOR  = 13;
  public static final int STATUS_DATA_1     = 14;
  public static final int STATUS_COLUMN_COUNT   = 15;
  public static final int STATUS_STATEMENT_ID   = 16;
  public static final int STATUS_DATA_4     = 17;
  public static final int STATUS_DATA_5     = 18;
  public static final int STATUS_UPDATE_FLAG    = 19;

  /**
   * Each of these starts a two-int pair read by intsToLong, so slots 47 and 49 hold the high
   * words.
   */
  public static final int STATUS_PARENT_COUNT   = 46;
  public static final int STATUS_PREINTERSECT_COUNT = 48;

  /**
   * Created in the constructor and passed to every instance-level native call, including connect
   * and disconnect.
   */
  private long   m_instance;
  private int    m_oaStatus[];
  private int    m_endian;
  private boolean  m_readOnly;
  /**
   * Cursor used by executeUpdate, kept apart from the query cursor and swapped into the save slot
   * only for the duration of that call.
   */
  private int    m_updateCursor;

  private String   m_oaVersion;
  private String   m_environmentName;
  private String   m_environmentFile;
  /**
   * Filled on the first successful getDatabaseCount and never refreshed; getDatabaseName reads it,
   * so getDatabaseCount has to run first.
   */
  private byte[]   m_databaseInfo;

  private String   m_timezone;

  /* protected methods */

  protected OdxCLJStatus() {
    m_oaStatus = OdxCLJNative.createStatus();
    m_instance = OdxCLJNative.createInstance();
  }

  private void setStatus(int[] status) {
    m_oaStatus = status;
  }

  // combines the low word at offset and the high word at offset + 1
  private long intsToLong(int offset) {
    // The mask stops the low word from sign-extending. Example: a low word of -1 (0xFFFFFFFF) and
    // a high word of 1 give 4294967296 | 4294967295 = 8589934591. Without the mask, the -1 would
    // set all upper bits.
    return (long)(m_oaStatus[offset + 1]) << 32 | (m_oaStatus[offset] & 0xffffffffL);
  }

  /**
   * Returns the live array that native calls keep writing; OdxCLJStatement clones it for this
   * reason.
   */
  protected int[] getStatus() {
    return m_oaStatus;
  }

  protected int getErrorCode() {
    return m_oaStatus[STATUS_ERROR];
  }

  protected long getStatusCount() {
    return intsToLong(STATUS_COUNT);
  }

  public int getStatusBufferLength() {
    return m_oaStatus[STATUS_BUFFLEN];
  }

  protected int getStatusCursor() {
    return m_oaStatus[STATUS_CURSOR];
  }

  protected int getStatusCPUTime() {
    return m_oaStatus[STATUS_CPU];
  }

  protected int getStatusElapsedTime() {
    return m_oaStatus[STATUS_ELAPSED];
  }

  protected long getStatusParentCount() {
    return intsToLong(STATUS_PARENT_COUNT);
  }

  protected long getStatusPreIntersectCount() {
    return intsToLong(STATUS_PREINTERSECT_COUNT);
  }

  protected int getStatusColumnCount() {
    return m_oaStatus[STATUS_COLUMN_COUNT];
  }

  protected int getStatusStatementId() {
    return m_oaStatus[STATUS_STATEMENT_ID];
  }

  protected int getStatusUpdateFlag() {
    return m_oaStatus[STATUS_UPDATE_FLAG];
  }

  protected String getTimezone() {
    return m_timezone;
  }

  /* public driver methods as per JDBC */

  public static String getDriverVersion() {
    return new String(OdxCLJNative.getOaVersion(0));
  }

  public static int getDriverMajorVersion() {
    String version = new String(OdxCLJNative.getOaVersion(0));
    // Takes the text before the first dot: with no dot the result is 0, and a non-numeric prefix
    // makes Integer.parseInt throw NumberFormatException.
    int pos = version.indexOf('.');
    if (pos == -1) return 0;
    return Integer.parseInt(version.substring(0, pos));
  }

  public static int getDriverMinorVersion() {
    int minor = 0;
    String version = new String(OdxCLJNative.getOaVersion(0));
    int pos = version.indexOf('.');
    if (pos != -1) {
      // The minor number needs a second dot, so a version string with only one dot yields 0.
      int end = version.indexOf('.', pos+1);
      if (end != -1) {
        minor = Integer.parseInt(version.substring(pos+1, end));
      }
    }
    return minor;
  }

  /* non-public driver methods */

  private int replaceStatusCursor(int cursor) {
    // Swaps a value into the save-cursor slot and returns what was there, so two calls in a row
    // restore the slot.
    int prev = m_oaStatus[STATUS_SAVE_CURSOR];
    m_oaStatus[STATUS_SAVE_CURSOR] = cursor;
    return prev;
  }

  protected int getEndian() {
    return m_endian;
  }

  protected boolean getReadOnly() {
    return m_readOnly;
  }

  protected String getErrorMessage() {
    return new String(OdxCLJNative.getErrorMessage(m_oaStatus));
  }

  protected static String getErrorMessage(int error) {
    return new String(OdxCLJNative.getStaticErrorMessage(error));
  }

  private void trace(String id) {
    OdxCLJTrace.print(this, id);
  }

  protected static String makeOptionString(Properties options) {

    if (options == null)
      return "";

    StringBuffer s = new StringBuffer();
    Enumeration  e = options.propertyNames();
    while (e.hasMoreElements()) {
      String key = (String) e.nextElement();
      // User and password go to the native connect as separate arguments, so they are left out
      // here, and keys starting with ':' are skipped as well.
      if (key.equalsIgnoreCase("user") ||
        key.equalsIgnoreCase("password") ||
        key.startsWith(":")) {
        continue;
      }
      String value = options.getProperty(key);
      if (value == null)
        continue;
      // HOSTOACONNECTOPTIONS is appended as raw text, while other keys become key='value'. For
      // example, a=1 plus HOSTOACONNECTOPTIONS=x y gives " a='1' x y", in whatever order the
      // Properties enumeration returns.
      if (key.equalsIgnoreCase("HOSTOACONNECTOPTIONS")) {
        s.append(" ").append(value);
      } else {
        s.append(" ").append(key).append("='").append(value).append("'");
      }
    }
    return (s.length() != 0) ? s.toString() : "";
  }

  protected void connect(String host, Properties info) throws SQLException {
    String user, password;
    trace("connect");

    if (info != null) {
      user = info.getProperty("user");
      password = info.getProperty("password");
    } else {
      // With null info the credentials are empty strings, and makeOptionString(null) also yields
      // an empty string.
      user = password = "";
    }

    byte[] ret = OdxCLJNative.connect(OdxCLJNative.getBytes(host),
                      OdxCLJNative.getBytes(makeOptionString(info)),
                      m_oaStatus,
                      OdxCLJNative.getBytes(user),
                      OdxCLJNative.getBytes(password),
                      m_instance);
    int error = m_oaStatus[STATUS_ERROR];
    // On failure the instance is disconnected before throwing, and the returned bytes carry the
    // message into the exception.
    if (error != 0) {
      OdxCLJNative.disconnect(m_instance, m_oaStatus);
      throw OdxCLJException.error(ret, error);
    }
    m_endian = OdxCLJNative.getEndianFlag(m_instance);
    m_readOnly = OdxCLJNative.getReadOnlyFlag(m_instance);
    m_oaVersion = new String(OdxCLJNative.getOaVersion(m_instance));
    m_environmentName = new String(OdxCLJNative.getEnvironmentName(m_instance));
    m_environmentFile = new String(OdxCLJNative.getEnvironmentFile(m_instance));

    // Loads the server's timezone at connect, so getTimezone has a value before any SET TIMEZONE
    // runs.
    setDefaultTimezone();

    trace("OA Version     : " + m_oaVersion);
    trace("ODBCSRV Version: " + new String(OdxCLJNative.getOdbcSrvVersion(m_instance)));
    trace("OdxJDBC Version: " + getDriverVersion());
    trace("Timezone       : " + m_timezone);
  }

  protected byte[] executeSQL(String sql, Properties options, int timeout) throws SQLException {
    byte[] colInfo;

    OdxCLJTrace.print("executeSQL: " + sql);

    String optionsStr = makeOptionString(options);
    colInfo = OdxCLJNative.executeSQL(m_instance, m_oaStatus, OdxCLJNative.getBytes(optionsStr), timeout, OdxCLJNative.getBytes(sql));

    if (m_oaStatus[STATUS_ERROR] != 0) {
      throw OdxCLJException.error(colInfo, m_oaStatus[STATUS_ERROR]);
    }

    // Runs only after a successful execute, so a failed SET TIMEZONE leaves m_timezone unchanged.
    checkForSetTimezone(sql);

    return colInfo;
  }

  protected void executeUpdate(String sql) throws SQLException {

    byte[] colInfo;

    OdxCLJTrace.print("executeUpdate: " + sql);

    // save in case of a pending cursor
    int save = replaceStatusCursor(m_updateCursor);
    // Runs with empty options and a zero timeout, while the update cursor sits in the save slot.
    colInfo = OdxCLJNative.executeSQL(m_instance, m_oaStatus, OdxCLJNative.getBytes(""), 0, OdxCLJNative.getBytes(sql));
    // Puts the caller's saved cursor back and keeps whatever the native call left in the slot as
    // the update cursor for the next update or closeCursor.
    m_updateCursor = replaceStatusCursor(save);

    if (m_oaStatus[STATUS_ERROR] != 0) {
      throw OdxCLJException.error(colInfo, m_oaStatus[STATUS_ERROR]);
    }

    checkForSetTimezone(sql);
  }

  /**
   * Tracks SET TIMEZONE locally so getTimezone needs no native call; only the first word after
   * TIMEZONE is kept, as given, and any value starting with DEFAULT reloads the server default.
   */
  private void checkForSetTimezone(String sql) {
    String trimmed = sql.trim();
    if (trimmed.toUpperCase().startsWith("SET ")) {
      // The lengths 4 and 9 match "SET " and "TIMEZONE ". Example: "  set timezone UTC extra"
      // becomes "timezone UTC extra", then "UTC extra", then "UTC". A bare "SET TIMEZONE" has no
      // space after TIMEZONE once trimmed, so it is ignored.
      trimmed = trimmed.substring(4).trim();
      if (trimmed.toUpperCase().startsWith("TIMEZONE ")) {
        trimmed = trimmed.substring(9).trim();
        int cur = trimmed.indexOf(' ');
        if (cur != -1) {
          trimmed = trimmed.substring(0, cur).trim();
        }
        if (trimmed.toUpperCase().startsWith("DEFAULT")) {
          setDefaultTimezone();
        } else {
          m_timezone = trimmed;
        }
      }
    }
  }

  private void setDefaultTimezone() {
    byte[] timezone = OdxCLJNative.getTimezone(m_instance);
    // A null from the native side becomes an empty string, so m_timezone is never null after
    // connect.
    m_timezone = (timezone == null) ? "" : new String(timezone);
  }

  protected void fetch(byte[] dat, byte[] ind, int row, byte[] blbData) throws SQLException {
    // A non-null return signals failure, unlike executeSQL, which checks the status slot.
    byte[] ret = OdxCLJNative.fetch(m_instance, m_oaStatus, row, dat, ind, blbData);
    if (ret != null) {
      throw OdxCLJException.error(ret, m_oaStatus[STATUS_ERROR]);
    }
  }

  protected String getVersion() {
    return m_oaVersion;
  }

  protected String getEnvironmentName() {
    return m_environmentName;
  }

  protected String getEnvironmentFile() {
    return m_environmentFile;
  }

  protected int getDatabaseCount() throws SQLException {
    if (m_databaseInfo == null) {
      byte[] info = OdxCLJNative.getDatabaseInfo(m_instance, m_oaStatus);
      if (m_oaStatus[STATUS_ERROR] != 0) {
        throw OdxCLJException.error(info, m_oaStatus[STATUS_ERROR]);
      }
      m_databaseInfo = info;
    }
    return OdxCLJNative.getInfoCount(m_databaseInfo);
  }

  protected String getDatabaseName(int seq) {
    // Reads the cache filled by getDatabaseCount; seq indexes entries up to that count.
    return new String(OdxCLJNative.getDatabaseName(m_databaseInfo, seq));
  }

  protected byte[] getTableInfo(String odxdb, String odxac, String odxvf, int tableType) throws SQLException {
    // tableType is the bit mask built by OdxCLJTableInfo: 1 for table, 2 for local temporary, 4
    // for system table.
    byte[] tableInfo = OdxCLJNative.getTableInfo(m_instance, m_oaStatus,
                           OdxCLJNative.getBytes(odxdb),
                           OdxCLJNative.getBytes(odxac),
                           OdxCLJNative.getBytes(odxvf),
                           tableType);
    if (m_oaStatus[STATUS_ERROR] != 0) {
      throw OdxCLJException.error(tableInfo, m_oaStatus[STATUS_ERROR]);
    }
    return tableInfo;
  }

  protected byte[] getColumnInfo(String odxdb, String odxac, String odxvf, String odxfn) throws SQLException {
    byte[] columnInfo = OdxCLJNative.getColumnInfo(m_instance, m_oaStatus,
                            OdxCLJNative.getBytes(odxdb),
                            OdxCLJNative.getBytes(odxac),
                            OdxCLJNative.getBytes(odxvf),
                            OdxCLJNative.getBytes(odxfn));
    if (m_oaStatus[STATUS_ERROR] != 0) {
      throw OdxCLJException.error(columnInfo, m_oaStatus[STATUS_ERROR]);
    }
    return columnInfo;
  }

  protected byte[] getPrimaryKeys(String odxdb, String odxac, String odxvf) throws SQLException {
    byte[] primaryKeys = OdxCLJNative.getPrimaryKeys(m_instance, m_oaStatus,
                             OdxCLJNative.getBytes(odxdb),
                             OdxCLJNative.getBytes(odxac),
                             OdxCLJNative.getBytes(odxvf));
    if (m_oaStatus[STATUS_ERROR] != 0) {
      throw OdxCLJException.error(primaryKeys, m_oaStatus[STATUS_ERROR]);
    }
    return primaryKeys;
  }

  protected byte[] getIndexInfo(String odxdb, String odxac, String odxvf, boolean unique, boolean approximate) throws SQLException {
    byte[] indexInfo = OdxCLJNative.getIndexInfo(m_instance, m_oaStatus,
                           OdxCLJNative.getBytes(odxdb),
                           OdxCLJNative.getBytes(odxac),
                           OdxCLJNative.getBytes(odxvf),
                           unique,
                           approximate);
    if (m_oaStatus[STATUS_ERROR] != 0) {
      throw OdxCLJException.error(indexInfo, m_oaStatus[STATUS_ERROR]);
    }
    return indexInfo;
  }

  protected byte[] getComponentInfo(String odxdb, String odxac, String odxvf, String odxfn) throws SQLException {
    byte[] cmpInfo = OdxCLJNative.getComponentInfo(m_instance, m_oaStatus,
                           OdxCLJNative.getBytes(odxdb),
                           OdxCLJNative.getBytes(odxac),
                           OdxCLJNative.getBytes(odxvf),
                           OdxCLJNative.getBytes(odxfn));
    if (m_oaStatus[STATUS_ERROR] != 0) {
      throw OdxCLJException.error(cmpInfo, m_oaStatus[STATUS_ERROR]);
    }
    return cmpInfo;
  }

  protected char parseSqlEscapeOption(String sqlEscape) {
    return OdxCLJNative.parseSqlEscapeOption(m_instance, m_oaStatus, OdxCLJNative.getBytes(sqlEscape));
  }

  protected void cancel() throws SQLException {
    byte[] ret = OdxCLJNative.cancel(m_instance, m_oaStatus);
    if (ret != null) {
      throw OdxCLJException.error(ret, m_oaStatus[STATUS_ERROR]);
    }
  }

  protected void closeCursor() throws SQLException {
    // Acts only when the query cursor or the update cursor is open. The update cursor goes into
    // the transaction slot before the native close, and both cursors are zeroed only if the close
    // succeeds.
    if (getStatusCursor() != 0 || m_updateCursor != 0) {
      m_oaStatus[STATUS_TRANSACTION] = m_updateCursor;
      byte[] ret = OdxCLJNative.closeCursor(m_instance, m_oaStatus);
      if (ret != null) {
        throw OdxCLJException.error(ret, m_oaStatus[STATUS_ERROR]);
      }
      m_updateCursor = m_oaStatus[STATUS_CURSOR] = 0;
    }
  }

  protected void disconnect() throws SQLException {
    // Cursors are closed first; if that throws, the native disconnect is not reached and the
    // status slots keep their values.
    closeCursor();
    byte[] ret = OdxCLJNative.disconnect(m_instance, m_oaStatus);
    if (ret != null) {
      throw OdxCLJException.error(ret, m_oaStatus[STATUS_ERROR]);
    }
    m_oaStatus[STATUS_CURSOR] = m_oaStatus[STATUS_INSTANCE] = m_oaStatus[STATUS_ERROR] = 0;
  }

}
