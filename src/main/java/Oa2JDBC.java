/*
 * Exposes the JDBC connection, statement, result-set and metadata calls as static methods that
 * take and return byte arrays instead of strings, so a caller without Java strings can drive the
 * driver. Strings pass through getBytes and new String, both of which use the platform default
 * charset. A caller typically goes getConnection, createStatement, execute, then getUpdateCount or
 * getResultSet, nextRow and the typed getters, and closes result set, statement and connection in
 * that order. Errors leave as exceptions; getErrorCode, getErrorMessage and getErrorLocation turn
 * a caught Throwable back into a code and bytes. setTraceFile keeps one shared trace writer in a
 * static field.
 */
import java.io.FileWriter;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import belretix.client.OdxCLJTrace;
import belretix.jdbc.OdxJDBCResultSetMetaData;
import belretix.jdbc.OdxJDBCStatement;

public class Oa2JDBC
{
    public static Connection getConnection(byte[] url, byte[] options) throws Exception
    {
        // Loads the driver class before DriverManager looks for a driver that accepts the URL.
        Class.forName("belretix.jdbc.OdxJDBCDriver");
        // Null or empty options connect with the bare URL; otherwise the whole option text travels
        // as the single property HOSTOACONNECTOPTIONS.
        if (options == null || options.length == 0)
            return DriverManager.getConnection(new String(url));
        Properties props = new Properties();
        props.setProperty("HOSTOACONNECTOPTIONS", new String(options));
        return DriverManager.getConnection(new String(url), props);
    }

    public static byte[] getEnvironmentFile(Connection conn) throws Exception
    {
        // The catalog of the connection is reported as the environment file; a null catalog comes
        // back as null bytes.
        return getBytes(conn.getCatalog());
    }

    public static Statement createStatement(Connection conn) throws Exception
    {
        return conn.createStatement();
    }

    public static boolean execute(Statement stmt, byte[] sql) throws Exception
    {
        // Returns true when the first result is a result set and false when it is an update count
        // or nothing, as Statement.execute defines.
        return stmt.execute(new String(sql));
    }

    public static int[] getBelretixStatus(Statement stmt) throws Exception
    {
        // Only works on statements from the belretix driver; any other Statement makes this cast
        // throw ClassCastException.
        return ((OdxJDBCStatement) stmt).getBelretixStatus();
    }

    public static int getUpdateCount(Statement stmt) throws Exception
    {
        return stmt.getUpdateCount();
    }

    public static ResultSet getResultSet(Statement stmt) throws Exception
    {
        return stmt.getResultSet();
    }

    public static ResultSetMetaData getResultSetMetaData(ResultSet rs) throws Exception
    {
        return rs.getMetaData();
    }

    public static int getResultColumnCount(ResultSetMetaData md) throws Exception
    {
        return md.getColumnCount();
    }

    /**
     * The methods taking OdxJDBCResultSetMetaData expect metadata from the belretix driver; the
     * standard ResultSetMetaData overloads suit any driver.
     */
    public static int getResultColumnType(OdxJDBCResultSetMetaData md, int col) throws Exception
    {
        return md.getType(col);
    }

    public static int getResultColumnSubtype(OdxJDBCResultSetMetaData md, int col) throws Exception
    {
        return md.getSubtype(col);
    }

    public static byte[] getResultColumnEnvironment(OdxJDBCResultSetMetaData md, int col) throws Exception
    {
        return getBytes(md.getCatalogName(col));
    }

    public static byte[] getResultColumnDatabase(OdxJDBCResultSetMetaData md, int col) throws Exception
    {
        return getBytes(md.getSchemaName(col));
    }

    public static byte[] getResultColumnTable(OdxJDBCResultSetMetaData md, int col) throws Exception
    {
        return getBytes(md.getTableName(col));
    }

    public static byte[] getResultColumnName(OdxJDBCResultSetMetaData md, int col) throws Exception
    {
        return getBytes(md.getColumnName(col));
    }

    public static byte[] getResultColumnAlias(OdxJDBCResultSetMetaData md, int col) throws Exception
    {
        return getBytes(md.getAlias(col));
    }

    public static int getResultColumnDatatype(OdxJDBCResultSetMetaData md, int col) throws Exception
    {
        return md.getOaDatatype(col);
    }

    public static int getResultColumnLength(OdxJDBCResultSetMetaData md, int col) throws Exception
    {
        return md.getOaLength(col);
    }

    public static int getResultColumnUsage(OdxJDBCResultSetMetaData md, int col) throws Exception
    {
        return md.getUsage(col);
    }
 
    public static int getResultColumnOccur(OdxJDBCResultSetMetaData md, int col) throws Exception
    {
        return md.getOccurrences(col);
    }
 
    public static byte[] getResultColumnOptions(OdxJDBCResultSetMetaData md, int col) throws Exception
    {
        return getBytes(md.getOptions(col));
    }

    /**
     * Takes the standard ResultSetMetaData, so unlike its neighbours it works with metadata from
     * any driver.
     */
    public static int getResultColumnScale(ResultSetMetaData md, int col) throws Exception
    {
        return md.getScale(col);
    }

    public static int getResultColumnReqDatatype(OdxJDBCResultSetMetaData md, int col) throws Exception
    {
        return md.getRequiredDatatype(col);
    }

    public static int getResultColumnReqLength(OdxJDBCResultSetMetaData md, int col) throws Exception
    {
        return md.getRequiredLength(col);
    }

    public static int getResultColumnReqUsage(OdxJDBCResultSetMetaData md, int col) throws Exception
    {
        return md.getRequiredUsage(col);
    }

    public static byte[] getResultColumnReqOptions(OdxJDBCResultSetMetaData md, int col) throws Exception
    {
        return getBytes(md.getRequiredOptions(col));
    }

    public static boolean nextRow(ResultSet rs) throws Exception
    {
        return rs.next();
    }

    public static byte[] getString(ResultSet rs, int col) throws Exception
    {
        // An SQL NULL gives a null String and so null bytes, which tells NULL apart from an empty
        // value.
        return getBytes(rs.getString(col));
    }

    public static long getLong(ResultSet rs, int col) throws Exception
    {
        // Numeric and boolean getters return 0 or false for SQL NULL; call wasNull right after
        // them to tell NULL from a real zero.
        return rs.getLong(col);
    }

    public static int getInt(ResultSet rs, int col) throws Exception
    {
        return rs.getInt(col);
    }

    public static short getShort(ResultSet rs, int col) throws Exception
    {
        return rs.getShort(col);
    }

    public static double getDouble(ResultSet rs, int col) throws Exception
    {
        return rs.getDouble(col);
    }

    public static float getFloat(ResultSet rs, int col) throws Exception
    {
        return rs.getFloat(col);
    }

    public static boolean getBoolean(ResultSet rs, int col) throws Exception
    {
        return rs.getBoolean(col);
    }

    public static boolean wasNull(ResultSet rs) throws Exception
    {
        // Reports only on the last getter called on this result set, so it must follow that getter
        // with no other read in between.
        return rs.wasNull();
    }

    public static DatabaseMetaData getDatabaseMetaData(Connection conn) throws Exception
    {
        return conn.getMetaData();
    }

    public static byte[] getDatabaseProductVersion(DatabaseMetaData md) throws Exception
    {
        return getBytes(md.getDatabaseProductVersion());
    }

    public static void closeResultSet(ResultSet rs) throws Exception
    {
        rs.close();
    }

    public static void closeStatement(Statement stmt) throws Exception
    {
        stmt.close();
    }

    public static void disconnect(Connection conn) throws Exception
    {
        conn.close();
    }

    /**
     * Non-SQL throwables have no vendor code and give 0.
     */
    public static int getErrorCode(Throwable t)
    {
        if (t instanceof SQLException)
            return ((SQLException) t).getErrorCode();
        else
            return 0;
    }

    public static byte[] getErrorMessage(Throwable t)
    {
        // When the throwable has no message, toString supplies at least the class name, so the
        // result is never null.
        String msg = t.getMessage();
        if (msg == null)
            msg = t.toString();
        return getBytes(msg);
    }

    public static byte[] getErrorLocation(Throwable t)
    {
        // Frame 0 is where the stack trace was filled in and frame 1 is the method one level above
        // it; with fewer than two frames there is no such caller and null is returned.
        StackTraceElement[] ste = t.getStackTrace();
        if (ste.length < 2)
            return null;
        else
            return getBytes(ste[1].toString());
    }

    public static byte[] getMemoryInfo()
    {
        // Produces text like "Free: 1000,Total: 4000,Max: 8000", all values in bytes as Runtime
        // reports them.
        return getBytes("Free: " + Runtime.getRuntime().freeMemory() +
                        ",Total: " + Runtime.getRuntime().totalMemory() +
                        ",Max: " + Runtime.getRuntime().maxMemory());
    }

    /**
     * Current trace destination shared by every caller; null until the first setTraceFile call.
     */
    private static PrintWriter m_traceWriter;

    public static void setTraceFile(byte[] fileName) throws Exception
    {
        // Opens the file in append mode, so earlier traces are kept; the driver's trace moves to
        // the new writer and the file of an earlier call is closed.
        PrintWriter previous = m_traceWriter;
        m_traceWriter = new PrintWriter(new FileWriter(new String(fileName), true));
        DriverManager.setLogWriter(m_traceWriter);
        OdxCLJTrace.setLogWriter(m_traceWriter);
        // The old writer is closed only after both DriverManager and the client trace point at the
        // new one, so neither is left writing to a closed stream.
        if (previous != null)
            previous.close();
    }

    private static byte[] getBytes(String str)
    {
        // Null passes through as null so callers can tell a missing value apart from an empty one.
        return (str == null) ? null : str.getBytes();
    }
}
