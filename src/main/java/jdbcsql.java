/*
 * Runs an SQL console against a database through JDBC. It reads statements typed at a prompt,
 * given with -cmd, or stored in files, sends them to the server, and prints update counts or
 * paged, column-formatted result sets. One class plays three roles, chosen by how an instance is
 * set up: the interactive session started by main, a per-file child run on its own thread for
 * multi-file USE (RUN_USE_FILE), and a worker that shares one file's statements with sibling
 * workers (RUN_COMMANDS). Children get the parent's connection target, error policy and pool table
 * through useFile, and report back only through flags and counters that the parent polls for
 * progress and errors. Input passes through parseInput, which classifies and gathers lines, and
 * then executeInput, which handles client commands itself and hands server statements to
 * executeSql; the session must call initialize, then parseCommandLine, then getVersionInformation,
 * before runInteractive.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import belretix.client.OdxCLJNative;
import belretix.client.OdxCLJTrace;
import belretix.jdbc.OdxJDBCStatement;

/**
 * Implements Runnable so that each child instance built for USE processing can run on its own
 * thread; run() picks its work from m_runType, which the creator sets through runType() before
 * starting the thread.
 */
public class jdbcsql implements Runnable
{
    /**
     * Header and VERSIONS data, filled by getVersionInformation; a child copies the four string
     * fields from its parent in useFile unless it runs in benchmark mode, where nothing is logged.
     */
    private String m_versions[];
    private String m_belretixVersion;
    private String m_userName;
    private String m_osName;
    private String m_licensee;

    /**
     * One connection, one scrollable read-only statement and the current result set; m_rs stays
     * open after a SELECT so that FETCH can keep reading it, and it is closed before the next
     * statement runs.
     */
    private Connection m_conn;
    private Statement m_stmt;
    private ResultSet m_rs;

    /**
     * m_testCount counts <TEST= directives reached and m_stmtCount counts SQL commands run;
     * m_totalCount and m_testDirExist come from countTests and decide which of the two count()
     * reports against the total.
     */
    private int m_testCount;
    private int m_stmtCount;
    private int m_totalCount;
    private boolean m_testDirExist;

    /**
     * Header lines of the result set being printed; promptToContinue prints them again at the top
     * of each new page, and printResultSet sets the field back to null when it finishes.
     */
    private List<String> m_columnHeader;
    /**
     * Server SET commands accepted in this session, kept in order and replayed by executeConnect
     * on every new connection; setDefaults empties the list.
     */
    private List<String> m_setCommands;

    /**
     * Program entry: loads the driver, parses arguments, prints the header once, then shows the
     * usage text or starts the interactive session.
     */
    public static void main(String[] args)
    {
        jdbcsql jsql = new jdbcsql();
        // Without the driver class nothing can connect, so the program ends after initialize has
        // printed its message.
        if(!jsql.initialize())
            return;
        boolean displayedHeader = false;
        try
        {
            // Arguments are parsed before the version query because -odxnet sets the port that
            // getVersionInformation uses.
            jsql.parseCommandLine(args);
            jsql.getVersionInformation();
            System.out.println(jsql.formatHeader(PROGRAM_NAME));
            displayedHeader = true;
            if(jsql.helpMode())
            {
                for(String line : COMMANDLINES)
                    System.out.println(line);
            }
            else
            {
                jsql.runInteractive();
            }
        }
        catch(Exception ex)
        {
            // An argument error can be thrown before the header is printed; printing it here keeps
            // the *E* line below a header in every case.
            if(!displayedHeader)
                System.out.println(jsql.formatHeader(PROGRAM_NAME));
            System.out.println("*E* " + ex.getMessage());
        }
    }

    /**
     * Thread body of a child instance. It opens the log, connects to the inherited target, runs
     * its file or its share of a file, and in every case disconnects, closes the log and sets
     * m_exit last, which the parent polls to learn that this child is done.
     */
    public void run()
    {
        try
        {
            // Benchmark children write nothing, so no log file is created for them; the writer
            // auto-flushes each line.
            if(!m_benchmark && m_logFile != null)
            {
                m_output =
                    new PrintWriter(new FileWriter(m_logFile, false), true);
                printString(formatHeader(PROGRAM_NAME));
                printString("%s%n", m_useFile.getAbsolutePath());
                if(m_timer)
                {
                    SimpleDateFormat fmt = new SimpleDateFormat("HH:mm:ss.SSS");
                    Calendar now = Calendar.getInstance();
                    printString("Start time: %s%n", fmt.format(now.getTime()));
                    // Clears any pending JDBC start so that the first stopJdbcTimer adds nothing
                    // until a startJdbcTimer has run.
                    m_jdbcStart = 0;
                }
            }
            // The connection string comes from the parent through useFile; when it is null the
            // file must connect by itself.
            if(m_connectionString != null)
                executeConnect(m_connectionString);
            switch(m_runType)
            {
            case RUN_USE_FILE:
                try
                {
                    // With one thread the file runs here, counting its tests first so progress has
                    // a total; with more threads the statements are split among RUN_COMMANDS
                    // workers.
                    if(m_fileThreadCount == 1)
                        runUseFileSingleThread(true);
                    else
                        runUseFileMultiThread();
                }
                finally
                {
                    // Runs even when the file fails: releasing the permit lets executeUse start
                    // the next queued file, and the field is cleared so the permit is released
                    // only once.
                    stopJdbcTimer();
                    if(m_semaphore != null)
                    {
                        m_semaphore.release();
                        m_semaphore = null;
                    }
                    // printSummary uses this stop time, with startRunTime, to place this file's
                    // bar on the timeline.
                    m_stopRunTime = System.currentTimeMillis();
                    if(!m_benchmark && m_logFile != null && m_timer)
                    {
                        SimpleDateFormat fmt = new SimpleDateFormat("HH:mm:ss.SSS");
                        Calendar now = Calendar.getInstance();
                        printString("Stop time: %s%n", fmt.format(now.getTime()));
                        printString("Total elapsed: %s%n",
                            formatElapsed(m_stopRunTime - m_startRunTime, true));
                        printString("Total JDBC elapsed: %s%n",
                            formatElapsed(m_jdbcElapsed, true));
                    }
                }
                break;
            // A RUN_COMMANDS worker reads units of work from the parent's shared line table.
            case RUN_COMMANDS:
                runCommands();
                break;
            }
        }
        catch(Exception ex)
        {
            printException(ex);
        }
        finally
        {
            // Quiet disconnect, since the run may already have failed; m_exit is set after the log
            // is closed so the parent sees the file as finished only when all its output is
            // written.
            executeDisconnect(true);
            if(m_output != null)
            {
                try { m_output.close(); } catch(Exception ignore) { }
                m_output = null;
            }
            m_exit = true;
        }
    }

    public String[] versions() { return(m_versions); }
    public String belretixVersion() { return(m_belretixVersion); }
    public String userName() { return(m_userName); }
    public String osName() { return(m_osName); }
    public String licensee() { return(m_licensee); }
    /**
     * Progress count in the same unit as totalCount(): tests when the file has test directives,
     * statements otherwise.
     */
    public int count() { return(m_testDirExist ? m_testCount : m_stmtCount); }
    public int totalCount() { return(m_totalCount); }

    /**
     * QA mode makes output repeatable for comparison: no paging, errors do not stop the run, NULL
     * shows as "~", and other methods print placeholders for paths and file names. Turning it off
     * restores every option through setDefaults.
     */
    public void qaMode(boolean value) throws Exception
    {
        if(value)
        {
            m_qaMode = true;
            m_termination = true;
            m_pageLength = 0;
            m_onError = ON_ERROR_CONTINUE;
            m_nullIndicators = "~";
        }
        else
        {
            setDefaults();
        }
    }

    /**
     * Resets client options to their start values and, when connected, sends the default of each
     * server option.
     */
    public void setDefaults() throws Exception
    {
        m_qaMode = false;
        m_nullIndicators = DEFAULT_NULL_INDICATORS;
        m_termination = true;
        m_onError = ON_ERROR_ABORT;
        m_timer = false;
        m_timerOnly = false;
        m_hexMode = HEX_OFF;
        m_multiLine = 1;
        m_explain = null;
        m_autoexplain = false;
        m_pageLength = DEFAULT_PAGELENGTH;
        m_parentCount = true;
        m_parentCountSpecified = false;
        m_preintersectCount = false;
        m_autoFetch = true;
        // Cleared so that a later connect does not replay SET commands from before the reset; the
        // default SETs below go straight to the server and are not recorded.
        if(m_setCommands != null)
            m_setCommands.clear();
        // m_stmt is created together with m_conn in executeConnect, so a live connection also has
        // a statement here.
        if(m_conn != null)
        {
            // Time spent in these server calls is added to the JDBC elapsed total when the timer
            // is on.
            startJdbcTimer();
            m_stmt.execute("set AUTOFETCH ON");
            m_stmt.execute("set AUTOPSEUDOCOLUMNS OFF");
            m_stmt.execute("set AUTORESET OFF");
            m_stmt.execute("set CHAR AUTO");
            m_stmt.execute("set OPTIMIZATION DEFAULT");
            m_stmt.execute("set POWERSEARCH OFF");
            m_stmt.execute("set PREPROCESSOR ON");
            m_stmt.execute("set PSEUDOCOLUMNS ON");
            m_stmt.execute("set QUALIFY_MODE DEFAULT");
            m_stmt.execute("set REDEFROWIDS ON");
            m_stmt.execute("set REQUIRED_OPTIMIZATION DEFAULT");
            m_stmt.execute("set SQL_SYNTAX BELRETIX");
            m_stmt.execute("set TIMEOUT OFF");
            m_stmt.execute("set TIMEZONE DEFAULT");
            m_stmt.execute("set TOP OFF");
            stopJdbcTimer();
        }
    }

    public boolean helpMode() { return(m_helpMode); }
    public String connectionString() { return(m_connectionString); }
    public void exit(boolean value) { m_exit = value; }
    public boolean exit() { return(m_exit); }
    public boolean error() { return(m_error); }
    public void error(boolean value) { m_error = value; }
    public boolean termination() { return(m_termination); }
    public int onError() { return(m_onError); }
    /**
     * Sets up a child instance from its parent: the connection target, termination mode, error
     * policy and pool table are inherited, paging is off because output goes to a log or nowhere,
     * and the parent is kept for the shared line table and counters. logFile may be null when the
     * caller writes through its own output.
     */
    public void useFile(File useFile, File logFile, jdbcsql parent,
        boolean benchmark, int threads, boolean timer, boolean timerOnly)
    {
        m_useFile = useFile;
        m_logFile = logFile;
        m_connectionString = parent.connectionString();
        m_benchmark = benchmark;
        m_termination = parent.termination();
        m_pageLength = 0;
        m_skipPrompt = true;
        m_onError = parent.onError();
        m_fileThreadCount = threads;
        m_timer = timer;
        m_timerOnly = timerOnly;
        m_parent = parent;
        // The child holds the same Hashtable object, so a pool's DataSource is built once and
        // shared by every file.
        m_pools = parent.pools();
        // Version strings are only needed for the log header, which benchmark children never
        // write.
        if(!m_benchmark)
        {
            m_belretixVersion = parent.belretixVersion();
            m_userName = parent.userName();
            m_osName = parent.osName();
            m_licensee = parent.licensee();
        }
    }
    public File logFile() { return(m_logFile); }
    public void logFile(File logFile) { m_logFile = logFile; }
    public long startRunTime() { return(m_startRunTime); }
    public void startRunTime(long t) { m_startRunTime = t; }
    public long stopRunTime() { return(m_stopRunTime); }
    public void semaphore(Semaphore semaphore) { m_semaphore = semaphore; }
    public void runType(int runType) { m_runType = runType; }
    public void parent(jdbcsql jsql) { m_parent = jsql; }
    /**
     * Row 0 holds line numbers and row 1 command types; workers change row 1 while holding the
     * parent's monitor.
     */
    public int[][] lines() { return(m_lines); }
    public Hashtable<String,ConnectionPool> pools() { return(m_pools); }
    /**
     * Resolves a name against the directory last set by CD; an absolute name comes back unchanged
     * from Path.resolve.
     */
    public String getAbsolutePath(String fileName)
    {
        return(m_cwd.resolve(fileName).toString());
    }

    /**
     * When false, a SELECT prints only a notice and leaves its result set open for FETCH.
     */
    private boolean m_autoFetch = true;
    /**
     * Console lines per page before a prompt; 0 turns paging off.
     */
    private int m_pageLength = DEFAULT_PAGELENGTH;
    /**
     * Lines printed on the current console page, counted in promptToContinue and reset to 0 at the
     * start of each command.
     */
    private int m_lineNumber;
    /**
     * When true, console output is not counted or paused; set for most commands and cleared for
     * result listings and help when page length is not 0.
     */
    private boolean m_skipPrompt;
    private boolean m_qaMode;
    private boolean m_helpMode;
    private boolean m_preintersectCount;
    private boolean m_parentCount = true;
    /**
     * Set only by QUALIFY_COUNTS PARENT; it makes displayCountResult show the parent count in more
     * cases.
     */
    private boolean m_parentCountSpecified;
    private String m_connectionString;
    /**
     * Files named by the last USE, each already checked to be a readable file.
     */
    private List<File> m_useFiles = new ArrayList<File>();
    /**
     * Commands from -cmd, run in order before the first prompt.
     */
    private List<String> m_commands = new ArrayList<String>();
    /**
     * FILES=n sets m_useThreadCount (files run at once), THREADS=n sets m_fileThreadCount (workers
     * per file), and REPEAT=n runs the whole file list n times.
     */
    private int m_useThreadCount = 1;
    private int m_fileThreadCount = 1;
    private int m_useRepeat = 1;
    private boolean m_benchmark;
    /**
     * One of PROGRESS_DEFAULT, PROGRESS_FULL or PROGRESS_SIMPLE; the default runs a lone file
     * inline with its output shown.
     */
    private int m_progress = PROGRESS_DEFAULT;
    private boolean m_exit;
    /**
     * Set by setErrorsFlag under the abort and exit policies and by cancel(); the file loops stop
     * reading once it is set.
     */
    private boolean m_error;
    private boolean m_termination = true;
    private int m_onError = ON_ERROR_ABORT;
    /**
     * Port for the version query; 0 means not given, and getVersionInformation then takes it from
     * the environment or DEFAULT_PORT.
     */
    private int m_odxnet = 0;
    private boolean m_timer;
    private boolean m_timerOnly;
    /**
     * HEX_OFF prints text, HEX_ON prints hex plus a line of characters, HEX_ONLY prints hex only.
     */
    private int m_hexMode = HEX_OFF;
    /**
     * Text shown for a NULL column value; null means NULLs show as empty.
     */
    private String m_nullIndicators = null;
    /**
     * Most display lines one column value may use; 1 means longer values are cut and marked with
     * dots.
     */
    private int m_multiLine = 1;
    /**
     * Extra explain-plan options: null for none, empty for ON, or the text given with SET EXPLAIN.
     */
    private String m_explain;
    private boolean m_autoexplain;
    /**
     * Set after an error under the continue policy in a file with test directives; commands are
     * then skipped until the next directive.
     */
    private boolean m_skipInput;
    /**
     * Wall-clock bounds of the current command, printed as "Elapsed" by executeInput and reset to
     * 0 afterwards.
     */
    private long m_startTimer;
    private long m_stopTimer;
    /**
     * m_jdbcStart is non-zero only while a timed driver call is running; m_jdbcElapsed adds up the
     * time of every such call.
     */
    private long m_jdbcStart;
    private long m_jdbcElapsed;
    private File m_useFile;
    private File m_logFile;
    private long m_startRunTime;
    private long m_stopRunTime;
    /**
     * Permit this child holds while its file runs; run() releases it when the file ends.
     */
    private Semaphore m_semaphore;
    /**
     * null sends output to the console with paging; otherwise output goes to this writer and is
     * never paged.
     */
    private PrintWriter m_output;
    private BufferedReader m_reader;
    /**
     * RUN_USE_FILE or RUN_COMMANDS, read only by run().
     */
    private int m_runType;
    private jdbcsql m_parent;
    /**
     * Built by countTests(true): for each complete non-comment command, the line it ends on and
     * its CMD_ type.
     */
    private int m_lines[][];
    /**
     * Raw USE text, shown as the title of the full progress display.
     */
    private String m_useCommand;
    /**
     * True only in the instance running runInteractive; it decides how USE runs and when the timer
     * stops for a SELECT.
     */
    private boolean m_interactive;
    /**
     * Charset countTests uses to read a file.
     */
    private String m_encoding = System.getProperty("file.encoding");
    /**
     * Base for every relative file name; starts at the JVM working directory and is updated by CD.
     */
    private Path m_cwd = Paths.get(System.getProperty("user.dir"));
    /**
     * Named connection pools from -pool or SET POOL, created on first use and shared with
     * children.
     */
    private Hashtable<String,ConnectionPool> m_pools;

    private static final String PROGRAM_NAME = "Belretix JDBC SQL program";
    /**
     * Platform line separator, appended to format strings so printf output ends lines the same way
     * as println.
     */
    private static final String NEWLINE = String.format("%n");
    /**
     * Width of formatted output lines, progress dashes and headers.
     */
    private static final int LINEWIDTH = 77;
    /**
     * Cells in a progress or timeline bar.
     */
    private static final int GRAPHWIDTH = 40;
    private static final int TIMEOUT = 500;             // .5 seconds
    /**
     * Environment variable naming the charset used to read USE files; when unset the platform
     * default is used.
     */
    private static final String ENCODING_VAR = "BELRETIX_JDBC_FILE_ENCODING";

    private static final int DEFAULT_PORT = 7555;
    private static final String DEFAULT_NULL_INDICATORS = "<NULL>";
    private static final int DEFAULT_PAGELENGTH = 23;
    private static final int DEFAULT_MULTILINE = 3;
    /**
     * Values of m_hexMode.
     */
    private static final int HEX_OFF = 1;
    private static final int HEX_ON = 2;
    private static final int HEX_ONLY = 3;
    /**
     * Values of m_onError: continue past errors, stop the current file or session, or stop and
     * cancel every other running file.
     */
    private static final int ON_ERROR_CONTINUE = 1;
    private static final int ON_ERROR_ABORT = 2;
    private static final int ON_ERROR_EXIT = 3;
    /**
     * Values of m_progress.
     */
    private static final int PROGRESS_DEFAULT = 1;
    private static final int PROGRESS_FULL = 2;
    private static final int PROGRESS_SIMPLE = 3;
    /**
     * Results of parseInput. CMD_INCOMPLETE also marks entries of the shared line table that a
     * worker has already taken.
     */
    private static final int CMD_INCOMPLETE = 0;
    private static final int CMD_COMMENT = 1;
    private static final int CMD_DIR_TEST = 2;
    private static final int CMD_DIR_TEST_CLEANUP = 3;
    private static final int CMD_DIR_COMMON = 4;
    private static final int CMD_DIR_END_COMMON = 5;
    private static final int CMD_EXIT = 6;
    private static final int CMD_CONNECT = 7;
    private static final int CMD_DISCONNECT = 8;
    private static final int CMD_SET = 9;
    private static final int CMD_USE = 10;
    private static final int CMD_VERSIONS = 11;
    private static final int CMD_HELP = 12;
    private static final int CMD_SQL = 13;
    private static final int CMD_SHELL_COMMAND = 14;
    private static final int CMD_CD = 15;
    private static final int CMD_FETCH = 16;
    private static final int CMD_SLEEP = 17;
    private static final int CMD_PWD = 18;
    /**
     * Values of m_runType.
     */
    private static final int RUN_USE_FILE = 1;
    private static final int RUN_COMMANDS = 2;

    private static final String USE_SYNTAX = "Invalid USE syntax";

    /**
     * Server options accepted by SET; a name is checked here and the whole option text is then
     * sent to the server.
     */
    private static final String SETTINGS[] =
    {
        "AUTOFETCH",
        "AUTOPSEUDOCOLUMNS",
        "AUTORESET",
        "CHAR",
        "OPT",
        "OPTIMIZATION",
        "POWERSEARCH",
        "PREPROCESSOR",
        "PSEUDO_COLUMNS",
        "PSEUDOCOLUMNS",
        "QUALIFY_MODE",
        "REDEF_ROWIDS",
        "REDEFROWIDS",
        "REQUIRED_OPTIMIZATION",
        "SQL_SYNTAX",
        "TIMEOUT",
        "TIMEZONE",
        "TOP"
    };

    // Leading keywords accepted as commands.
    private static final String COMMANDS[] =
    {
        "ATTACH",
        "CD",
        "CONNECT",
        "CREATE",
        "DELETE",
        "DETACH",
        "DISCONNECT",
        "DROP",
        "EXPLAIN",
        "EXPORT",
        "EXTRACT",
        "FETCH",
        "INSERT",
        "JOIN",
        "PARTITION",
        "PWD",
        "QUALIFY",
        "REMOVE",
        "SELECT",
        "SET",
        "SETENV",
        "SLEEP",
        "UPDATE",
        "USE"
    };

    /**
     * Commands that must make up the whole line, apart from leading '(' and blanks, to be
     * accepted.
     */
    private static final String FULLCOMMANDS[] =
    {
        "E",
        "EXIT",
        "HELP",
        "Q",
        "QUIT",
        "VERSIONS",
    };

    /**
     * Printed by -help instead of starting a session.
     */
    private static final String COMMANDLINES[] =
    {
        "syntax:",
        " ",
        "  java jdbcsql [connection_string] [options]",
        " ",
        "  connection_string:",
        "    A standard Belretix connection string, such as:",
        "        simple.xml",
        "        c:\\db\\simple.xml",
        "        [host:port]c:\\db\\simple.xml",
        "    A connection pool properties file, such as:",
        "        simple.properties",
        " ",
        "  options:",
        "    -use=\"file [, file ...]\"",
        "    -use=\"(filelist)\"",
        "    -pool=\"connection_pool=connection_pool_properties_file\"",
        "    -files=n",
        "    -threads=n",
        "    -benchmark",
        "    -simpleprogress",
        "    -fullprogress",
        "    -errors=<abort|exit|continue>",
        "    -timer",
        "    -timeronly",
        "    -exit",
        "    -help",
        " "
    };

    /**
     * Printed by HELP, page by page.
     */
    private static final String HELPS[] =
    {
        "                                JdbcSQL Help",
        "                                ------------",
        " ",
        "JdbcSQL provides an interactive, console-based testing and benchmarking",
        "interface to Belretix databases using the Belretix JDBC Driver.",
        " ",
        "Commands processed on the server:",
        " ",
        "  !                     Execute a shell command",
        "  ATTACH DATABASE       Attach a database",
        "  ATTACH SEGMENT        Attach a segment",
        "  ATTACH TABLE          Attach a table",
        "  CD                    Change directories",
        "  CONNECT               Connect to an environment file",
        "  CREATE DATABASE       Create a database",
        "  CREATE ENVIRONMENT    Create an environment file",
        "  CREATE INDEX          Create an index or index group",
        "  CREATE SEGMENT        Create a segment",
        "  CREATE TABLE          Create a table",
        "  DELETE                Issue an SQL delete statement",
        "  DETACH DATABASE       Detach a previously attached database",
        "  DETACH SEGMENT        Detach a previously attached segment",
        "  DETACH TABLE          Detach a previously attached table",
        "  DISCONNECT            Disconnect from an environment file",
        "  DROP DATABASE         Drop a database",
        "  DROP ENVIRONMENT      Drop an environment",
        "  DROP INDEX            Drop an index or index group",
        "  DROP SEGMENT          Drop a segment",
        "  DROP TABLE            Drop a table",
        "  EXPLAIN               Explain a SQL statement",
        "  EXPORT                Export records to a file",
        "  EXTRACT               Extract SQL statements for database",
        "  FETCH                 Explicitly fetch data from a database",
        "  INSERT                Issue an SQL insert statement",
        "  JOIN                  Join tables using Belretix",
        "  PARTITION             Partition a table",
        "  QUALIFY               Qualify rows using Belretix",
        "  REMOVE                Remove one or more files",
        "  SELECT                Issue an SQL select statement",
        "  SETENV                Set an environment variable",
        "  SLEEP                 Sleep for a specified number of seconds",
        "  UPDATE                Issue an SQL update statement",
        "  UPDATE DELIMITED      Update delimited indexes",
        "  UPDATE INDEXES        Update Belretix indexes",
        "  UPDATE POWERSEARCH    Update powersearch data",
        "  UPDATE ROLLUP         Update rollup table",
        "  UPDATE ROLLUPS        Update rollup tables",
        "  UPDATE STATISTICS     Update statistical information",
        " ",
        "Commands processed on the client:",
        " ",
        "  ;                     Comment line",
        "  EXIT                  Exit Belretix SQL",
        "  HELP                  Help",
        "  QUIT                  Quit JDBC SQL",
        "  SET                   Set an option (some options are sent to server)",
        "  USE                   Use one or more files containing statements",
        "  VERSIONS              Show version information",
        " ",
        "CONNECT command syntax:",
        " ",
        "  CONNECT connection_string",
        "  CONNECT connection_pool",
        "  CONNECT connection_pool_properties_file",
        " ",
        "  connection_string:",
        "      user/password@ [ host : port : pool ] filename [ node ] &options",
        " ",
        "  connection_pool:",
        "      name of connection pool, as specified in SET POOL command",
        " ",
        "  connection_pool_properties_file:",
        "      name of connection pool .properties file for connection pooling module",
        " ",
        "USE command syntax:",
        " ",
        "  USE file [, file ...] WITH options",
        "  USE (filelist) WITH options",
        " ",
        "  options:",
        "    FILES=n             Process n files at a time",
        "    THREADS=n           Process statements in files using n threads each",
        "    BENCHMARK           Benchmark by avoiding logging and displaying results",
        "    SIMPLEPROGRESS      Display a simple, one-line progress display",
        "    FULLPROGRESS        Display a full-screen, multi-line progress display",
        "    TIMER               Log the timer and the data output",
        "    TIMERONLY           Log the timer only, no data output",
        " ",
        "  file:",
        "    A text file containing Belretix statements to process, with each statement",
        "      terminated by a semicolon, and optionally spanning multiple lines.",
        " ",
        "  filelist:",
        "    A text file containing filenames to process, with one filename per line.",
        " ",
        "SET command options:",
        " ",
        "  SET option value",
        " ",
        "      Settings processed on the server:",
        " ",
        "      [AUTOPSEUDOCOLUMNS <ON | OFF>]",
        "      [AUTORESET <ON | OFF>]",
        "      [CHAR <AUTO | n>]",
        "      [OPTIMIZATION options]",
        "      [POWERSEARCH <ON | OFF | list>]",
        "      [PREPROCESSOR <ON | OFF>]",
        "      [PSEUDOCOLUMNS <ON | OFF>]",
        "      [QUALIFY_MODE <PARSER | ODXFIND | OX_FIND>]",
        "      [REDEFROWIDS <ON | OFF>]",
        "      [REQUIRED_OPTIMIZATION options]",
        "      [SQL_SYNTAX <BELRETIX | ORACLE | SQLSERVER>]",
        "      [TIMEOUT <seconds | OFF>]",
        "      [TIMEZONE timezone]",
        "      [TOP n]",
        " ",
        "      Settings processed on the client:",
        " ",
        "      [AUTOFETCH <ON | OFF>]",
        "      [BENCHMARK <ON | OFF>]",
        "      [DEBUG <ON | OFF> [FILE=filename]]",
        "      [ERRORS <ABORT | CONTINUE | EXIT>]",
        "      [FILES n]",
        "      [FULLPROGRESS <ON | OFF>]",
        "      [HEX <ON | OFF | ONLY>]",
        "      [MULTILINE <ON | OFF | value>]",
        "      [NULL_INDICATORS <ON | OFF | value>]",
        "      [PAGELENGTH n]",
        "      [POOL connection_pool=connection_pool_properties_file]",
        "      [QUALIFY_COUNTS [<PARENT | NOPARENT>] [<PREINTERSECT | NOPREINTERSECT>]]",
        "      [SIMPLEPROGRESS <ON | OFF>]",
        "      [TERMINATION <ON | OFF>]",
        "      [TIMER <ON | OFF>]",
        "      [TIMERONLY <ON | OFF>]",
        "      [THREADS n]",
        " ",
        "Command line options:",
        " ",
        "  java jdbcsql [connection_string] [options]",
        " ",
        "  connection_string:",
        "    A standard Belretix connection string, such as:",
        "        simple.xml",
        "        c:\\db\\simple.xml",
        "        [host:port]c:\\db\\simple.xml",
        "    A connection pool properties file, such as:",
        "        simple.properties",
        " ",
        "  options:",
        "    -use=\"file [, file ...]\"",
        "    -use=\"(filelist)\"",
        "    -pool=\"connection_pool=connection_pool_properties_file\"",
        "    -files=n",
        "    -threads=n",
        "    -benchmark",
        "    -simpleprogress",
        "    -fullprogress",
        "    -errors=<abort|exit|continue>",
        "    -timer",
        "    -timeronly",
        "    -exit",
        "    -help",
        " "
    };

    /**
     * Error with a user-facing message; printException shows only its message, with no class name
     * or stack trace.
     */
    public class JdbcsqlException extends Exception
    {
        private JdbcsqlException(String message) { super(message); }
    }

    /**
     * Connection pool defined by a properties file whose "factory" entry names a class that builds
     * the DataSource. The DataSource is built on the first getConnection and then shared by every
     * thread using the pool.
     */
    public class ConnectionPool
    {
        private String m_propertyFile;
        private volatile DataSource m_dataSource;

        private ConnectionPool(String propertyFile)
        {
            propertyFile(propertyFile);
        }

        /**
         * A new file drops the built DataSource, so the next getConnection builds it again from
         * the new properties.
         */
        private void propertyFile(String propertyFile)
        {
            m_propertyFile = propertyFile;
            if(m_dataSource != null)
                m_dataSource = null;
        }

        /**
         * Double-checked creation: the volatile field lets threads skip the lock once the
         * DataSource exists, and the check inside the lock keeps two threads from both building
         * it.
         */
        private Connection getConnection() throws Exception
        {
            if(m_dataSource == null)
            {
                synchronized(this)
                {
                    if(m_dataSource == null)
                        createDataSource();
                }
            }
            return(m_dataSource.getConnection());
        }

        /**
         * Loads the properties relative to the current directory, removes quotes around values,
         * then creates the factory through its no-argument constructor and calls its public
         * createDataSource(Properties), which must return a DataSource.
         */
        private void createDataSource() throws Exception
        {
            Properties props = new Properties();
            InputStream is = null;
            try
            {
                is = new FileInputStream(getAbsolutePath(m_propertyFile));
                props.load(is);
                Enumeration<?> keyEnum = props.propertyNames();
                while(keyEnum.hasMoreElements())
                {
                    String key = (String)keyEnum.nextElement();
                    String value = props.getProperty(key);
                    // Values wrapped in double quotes are unquoted.
                    if(value.length() > 1 && value.charAt(0) == '"' &&
                        value.charAt(value.length()-1) == '"')
                    {
                        // For example a value written as "jdbc:x" is stored as jdbc:x; a single
                        // '"' has length 1 and is left unchanged.
                        props.setProperty(key,
                            value.substring(1, value.length()-1));
                    }
                }
                // A missing or empty factory entry is reported before any class loading.
                String className = props.getProperty("factory");
                if(className == null || className.length() == 0)
                    throw new SQLException("Factory attribute not found in the property file");
                // The class is loaded by name at run time, so it only has to be on the classpath
                // when a pool is first used.
                Class<?> clazz = Class.forName(className);
                Object factory = clazz.getDeclaredConstructor().newInstance();
                Method m =
                    clazz.getMethod("createDataSource",
                        new Class[] { Properties.class });
                m_dataSource = (DataSource)m.invoke(factory,
                    new Object[] { props });
            }
            catch(ClassNotFoundException cnfe)
            {
                // Reported as the message of the ClassNotFoundException followed by " not found.".
                throw new JdbcsqlException(cnfe.getMessage() +
                    " not found.");
            }
            catch(InvocationTargetException ite)
            {
                // Reflection wraps any exception thrown by the factory; the message of the
                // factory's own exception is the one reported.
                throw new JdbcsqlException(ite.getCause().getMessage());
            }
            finally
            {
                if(is != null)
                {
                    try { is.close(); } catch(IOException ignore) { }
                }
            }
        }

        /**
         * Plain string comparison, so two spellings of the same path count as different files.
         */
        private boolean isSame(String propertyFile)
        {
            return(propertyFile.equals(m_propertyFile));
        }
    }

    /**
     * Loading the driver class registers it with DriverManager; the stdin reader is created even
     * when loading fails, and the result says whether the session can go on.
     */
    private boolean initialize()
    {
        boolean success = false;
        try
        {
            Class.forName("belretix.jdbc.OdxJDBCDriver");
            success = true;
        }
        catch(ClassNotFoundException ex)
        {
            System.out.println("Unable to find Belretix JDBC driver.");
        }
        m_reader = new BufferedReader(new InputStreamReader(System.in));
        return(success);
    }

    public String formatHeader(String program)
    {
        final int COPYRIGHT_WIDTH = 54;

        StringBuilder header = new StringBuilder();

        // Display the program name, date and copyright.
        SimpleDateFormat fmt = new SimpleDateFormat("EEE, MMM dd, yyyy hh:mmaa");
        Calendar now = Calendar.getInstance();
        // The name is padded or cut to exactly 54 characters, so the date always starts in column
        // 55.
        header.append(String.format("%-" + COPYRIGHT_WIDTH + "." + COPYRIGHT_WIDTH + "s%s%n%s", 
            program, fmt.format(now.getTime()), "(c) Example Software Co. 1981-2019"));

        // Version right-aligned in a 32-character field and cut if longer.
        if(m_belretixVersion != null)
            header.append(String.format("%32.32s", m_belretixVersion));
        header.append(NEWLINE);
        if(m_osName != null)
        {
            header.append(m_osName);
            if(m_userName != null)
            {
                // Pads the user name so the line ends at column LINEWIDTH+1; for example an OS
                // name of 5 characters gives a field width of 73 and a 78-character line.
                int width = LINEWIDTH - m_osName.length() + 1;
                header.append(String.format("%" + width + "." + width + "s", m_userName));
            }
            header.append(NEWLINE);
        }
        if(m_licensee != null)
            header.append(String.format("%s%n", m_licensee));
        return(header.toString());
    }

    /**
     * Reads version details from the local Belretix service, on the BELRETIX_PORT or -odxnet port,
     * 7555 by default. Failures are ignored, so header fields may stay null and VERSIONS then
     * reports an error.
     */
    public void getVersionInformation()
    {
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try
        {
            // The port is worked out only once; a value set by -odxnet is kept.
            if(m_odxnet == 0)
            {
                String portEnv = System.getenv("BELRETIX_PORT");
                if(portEnv != null)
                {
                    try { m_odxnet = Integer.parseInt(portEnv); }
                    catch(Exception ex)
                    { throw new JdbcsqlException("Invalid port number"); }
                }
                else
                {
                    m_odxnet = DEFAULT_PORT;
                }
            }
            // Display lines built by formatVersionInfo, one or more per row.
            List<String> versions = new ArrayList<String>();
            // The local service is reached through a bracketed host and port in front of the
            // target name, the same form parseConnectionString accepts.
            conn = DriverManager.getConnection(
                String.format("jdbc:belretix:[localhost:%d]belretix", m_odxnet));
            stmt = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
                ResultSet.CONCUR_READ_ONLY);
            // Each row gives a tag, a description and a value; every row is shown by VERSIONS, and
            // the tags below also fill the header fields.
            rs = stmt.executeQuery("select $TAG, $PRODUCT, $VERSION from " +
                "$VERSIONS");
            String belretixVersion = null;
            String lic_type = null;
            String nodeName = null;
            String fullName = null;
            while(rs.next())
            {
                String tag = rs.getString(1);
                String description = rs.getString(2);
                String value = rs.getString(3);
                if(tag.equals("BELRETIX"))
                    belretixVersion = value;
                else if(tag.equals("LIC_TYPE"))
                    lic_type = value;
                else if(tag.equals("OS_NAME"))
                    m_osName = value;
                else if(tag.equals("NODENAME"))
                    nodeName = value;
                else if(tag.equals("FULL_USERNAME"))
                    fullName = value;
                else if(tag.equals("LICENSEE"))
                    m_licensee = value;
                formatVersionInfo(versions, description, value);
            }
            // Left null when any step above fails, so VERSIONS can report that no version data
            // exists.
            m_versions = versions.toArray(new String[versions.size()]);
            StringBuilder version = new StringBuilder();
            if(lic_type != null)
            {
                // Keep the second blank-delimited word of the license type.
                int start = lic_type.indexOf(' ');
                if(start != -1)
                {
                    int end = lic_type.indexOf(' ', start + 1);
                    if(end != -1)
                    {
                        // The substring keeps the blank in front of the word: for "Full Dev
                        // Edition" start is 4 and end is 8, giving " Dev", so the result is " Dev
                        // " plus the version.
                        version.append(lic_type.substring(start, end));
                        version.append(" ");
                    }
                }
            }
            if(belretixVersion != null)
                version.append(belretixVersion);
            // Stored only after the query worked; formatHeader shows it right-aligned.
            m_belretixVersion = version.toString();
            version.setLength(0);
            if(nodeName != null)
                version.append(nodeName);
            if(fullName != null)
            {
                if(version.length() != 0)
                    version.append(" / ");
                version.append(fullName);
            }
            // Node name and full user name joined by " / ", or whichever of the two exists.
            m_userName = version.toString();
        }
        catch(Exception ex)
        {
        }
        finally
        {
            try
            {
                if(rs != null)
                    rs.close();
                if(stmt != null)
                    stmt.close();
                if(conn != null)
                    conn.close();
            }
            catch(Exception ex)
            {
            }
        }
    }

    /**
     * Called from the parent thread; the error flag makes this child's file loops stop at their
     * next check.
     */
    public void cancel()
    {
        m_error = true;
    }

    /**
     * Called by RUN_COMMANDS workers while they hold this instance's monitor.
     */
    public void incrementTestCount()
    {
        m_testCount++;
    }

    public void incrementStmtCount()
    {
        m_stmtCount++;
    }

    /**
     * Timing happens only when TIMER is on; the start is kept until stopJdbcTimer adds it to the
     * total.
     */
    private void startJdbcTimer()
    {
        if(m_timer)
            m_jdbcStart = System.currentTimeMillis();
    }

    /**
     * A start of 0 means no call is being timed, so a second stop or a stop without a start adds
     * nothing.
     */
    private void stopJdbcTimer()
    {
        if(m_timer && m_jdbcStart != 0)
        {
            m_jdbcElapsed += (System.currentTimeMillis() - m_jdbcStart);
            m_jdbcStart = 0;
        }
    }

    /**
     * Formats one version row as a 32-character description column plus a blank, followed by the
     * value wrapped at 44 characters; continuation lines are indented by 33 blanks.
     */
    private void formatVersionInfo(List<String> versions,
        String description, String version)
    {
        int width = 44;
        String desc = String.format("%-32.32s ", description);
        String leading = String.format("%33s", " ");
        // Each pass breaks at the last blank before the 44th character; for a 60-character value
        // with blanks at 40 and 50, the first line gets characters 0 to 39 and the other 20 go to
        // the next pass.
        while(version.length() > width)
        {
            int break_at = width - 1;
            for(; break_at>=0 && version.charAt(break_at) != ' '; break_at--);
            // No blank inside the limit, or only one at position 0, gives a hard break at 44
            // characters.
            if(break_at <= 0)
                break_at = width;
            versions.add(desc + version.substring(0, break_at).trim());
            version = version.substring(break_at).trim();
            desc = leading;
        }
        versions.add(desc + version);
    }

    /**
     * Arguments starting with '-' are options; anything else is the single connection string. For
     * "-name=value" the name is upper-cased and the value trimmed, with one outer pair of quotes
     * removed.
     */
    private void parseCommandLine(String args[]) throws Exception
    {
        for(String arg : args)
        {
            if(arg.charAt(0) == '-')
            {
                // Flag options are compared with the whole upper-cased argument, so "-benchmark=1"
                // is rejected as unknown, while options that take values are compared by name
                // only.
                String upCaseArg = arg.substring(1).toUpperCase();
                String name, value;
                int equal = arg.indexOf('=');
                if(equal == -1)
                {
                    name = upCaseArg;
                    value = null;
                }
                else
                {
                    name = arg.substring(1, equal).trim().toUpperCase();
                    value = arg.substring(equal + 1).trim();
                    if(value.length() == 0)
                    {
                        value = null;
                    }
                    else if(value.charAt(0) == '\"')
                    {
                        // Removes the first and last character, expecting a closing quote:
                        // "\"a.sql,b.sql\"" becomes a.sql,b.sql.
                        value = value.substring(1, value.length() - 1).trim();
                    }
                }
                if(name.equals("USE"))
                {
                    if(value == null)
                        throw new JdbcsqlException(USE_SYNTAX);
                    // The raw text is kept for the progress title; parseUse checks and stores the
                    // files now, so a missing file is reported at startup.
                    m_useCommand = value;
                    parseUse(value);
                }
                else if(name.equals("FILES"))
                {
                    // FILES sets how many files run at once and THREADS how many workers share
                    // each file.
                    m_useThreadCount = parseThreads(value);
                }
                else if(name.equals("THREADS"))
                {
                    m_fileThreadCount = parseThreads(value);
                }
                else if(name.equals("REPEAT"))
                {
                    m_useRepeat = parseRepeat(value);
                }
                else if(upCaseArg.equals("BENCHMARK"))
                {
                    m_benchmark = true;
                }
                else if(upCaseArg.equals("SIMPLEPROGRESS"))
                {
                    m_progress = PROGRESS_SIMPLE;
                }
                else if(upCaseArg.equals("FULLPROGRESS"))
                {
                    m_progress = PROGRESS_FULL;
                }
                else if(upCaseArg.equals("EXIT") || upCaseArg.equals("E"))
                {
                    m_exit = true;
                }
                else if(name.equals("CMD"))
                {
                    if(value == null)
                        throw new JdbcsqlException("Invalid CMD syntax");
                    // The pieces are run in order by runInteractive before the first prompt. split
                    // drops trailing empty strings, so only a value made of semicolons, such as
                    // ";;", gives no items.
                    String[] items = value.split(";");
                    if(items.length == 0)
                        throw new JdbcsqlException("Invalid CMD syntax");
                    else
                        Collections.addAll(m_commands, items);
                }
                else if(name.equals("TERMINATION"))
                {
                    m_termination = parseOnOff(value, "TERMINATION");
                }
                else if(name.equals("ERRORS"))
                {
                    parseErrors(value);
                }
                else if(name.equals("ODXNET"))
                {
                    if(value == null)
                        throw new JdbcsqlException("Invalid ODXNET syntax");
                    try { m_odxnet = Integer.parseInt(value); }
                    catch(Exception ex)
                    { throw new JdbcsqlException("Invalid port number"); }
                    // The check also rejects 0.
                    if(m_odxnet <= 0)
                    {
                        throw new JdbcsqlException(
                            "Port number cannot be a negative number");
                    }
                }
                else if(upCaseArg.equals("HELP") || upCaseArg.equals("?"))
                {
                    m_helpMode = true;
                }
                else if(upCaseArg.equals("TIMER"))
                {
                    m_timer = true;
                }
                else if(upCaseArg.equals("TIMERONLY"))
                {
                    // TIMERONLY implies TIMER and, unless a progress mode was chosen earlier,
                    // switches to simple progress.
                    m_timer = true;
                    m_timerOnly = true;
                    if(m_progress == PROGRESS_DEFAULT)
                        m_progress = PROGRESS_SIMPLE;
                }
                else if(name.equals("POOL"))
                {
                    parsePool(value);
                }
                else if(name.equals("QA"))
                {
                    // QA applies as soon as it is read, so later options can override its
                    // settings.
                    qaMode(true);
                }
                else
                {
                    throw new JdbcsqlException(
                        "Unknown command line: " + arg);
                }
            }
            else
            {
                // Only one connection string may be given.
                if(m_connectionString != null)
                    throw new JdbcsqlException(
                        "Multiple connection string is not allowed.");
                m_connectionString = arg;
            }
        }
    }

    /**
     * Accepts "(list)", a file naming one USE file per line with blank and ';' lines skipped, or a
     * comma-separated list of names. Every name is trimmed, resolved against the current
     * directory, and must be a readable file; m_useFiles is emptied first.
     */
    private void parseUse(String value) throws Exception
    {
        BufferedReader br = null;
        List<String> files = new ArrayList<String>();
        m_useFiles.clear();
        if(value == null)
            throw new JdbcsqlException(USE_SYNTAX);
        // A value starting with '(' must also end with ')'.
        if(value.charAt(0) == '(')
        {
            if(value.charAt(value.length() - 1) != ')')
                throw new JdbcsqlException(USE_SYNTAX);
            try
            {
                String filename = value.substring(1, value.length() - 1);
                br = new BufferedReader(new FileReader(getAbsolutePath(filename)));
                String line;
                while((line = br.readLine()) != null)
                {
                    String trimmedLine = line.trim();
                    if(trimmedLine.length() == 0 ||
                        trimmedLine.charAt(0) == ';')
                    {
                        continue;
                    }
                    // The untrimmed line is stored; the name is trimmed in the check loop below.
                    files.add(line);
                }
            }
            finally
            {
                if(br != null)
                    br.close();
            }
        }
        else
        {
            // "a.sql, b.sql" gives "a.sql" and " b.sql"; a trailing comma adds nothing because
            // split drops trailing empty strings.
            String[] items = value.split(",");
            if(items.length != 0)
                Collections.addAll(files, items);
        }
        // Reached with an empty list when the list file holds only blanks and comments.
        if(files.size() == 0)
            throw new JdbcsqlException(USE_SYNTAX);
        for(String file : files)
        {
            // An empty name resolves to the current directory, which is not a file, and is
            // reported as missing.
            String useFile = file.trim();
            File f = new File(getAbsolutePath(useFile));
            if(!f.isFile())
                throw new JdbcsqlException(useFile + " doesn't exist");
            if(!f.canRead())
                throw new JdbcsqlException("No read access on " + useFile);
            m_useFiles.add(f);
        }
    }

    /**
     * Parses a positive count for FILES or THREADS. The range check's exception is caught by the
     * same handler, so every failure shows as "Invalid thread count".
     */
    private int parseThreads(String value) throws Exception
    {
        int threads = 0;
        if(value == null)
            throw new JdbcsqlException("Invalid thread count");
        try
        {
            threads = Integer.parseInt(value);
            if(threads <= 0)
                throw new JdbcsqlException("Invalid thread count: " + value);
        }
        catch(Exception ex)
        {
            throw new JdbcsqlException("Invalid thread count");
        }
        return(threads);
    }

    /**
     * Parses a positive REPEAT count; as in parseThreads, every failure shows as "Invalid repeat
     * count".
     */
    private int parseRepeat(String value) throws Exception
    {
        int repeat = 0;
        if(value == null)
            throw new JdbcsqlException("Invalid repeat count");
        try
        {
            repeat = Integer.parseInt(value);
            if(repeat <= 0)
                throw new JdbcsqlException("Invalid repeat count: " + value);
        }
        catch(Exception ex)
        {
            throw new JdbcsqlException("Invalid repeat count");
        }
        return(repeat);
    }

    /**
     * Accepts ON or OFF in any letter case; the option name is used only in error messages.
     */
    private boolean parseOnOff(String value, String option) throws Exception
    {
        boolean on_off;
        if(value == null)
            throw new JdbcsqlException(
                String.format("Invalid %s syntax", option));
        String upper_value = value.toUpperCase();
        if(upper_value.equals("OFF"))
        {
            on_off = false;
        }
        else if(upper_value.equals("ON"))
        {
            on_off = true;
        }
        else
        {
            throw new JdbcsqlException(
                String.format("%s must be set to either ON or OFF", option));
        }
        return(on_off);
    }

    /**
     * Reads blank-separated tokens in order, such as "PARENT NOPREINTERSECT". An unknown token
     * prints the accepted forms and stops, leaving earlier tokens applied; a null value changes
     * nothing.
     */
    private void parseQualifyCounts(String value)
    {
        while(value != null)
        {
            int delim;
            String option;
            delim = value.indexOf(' ');
            if(delim == -1)
            {
                option = value.toUpperCase();
                value = null;
            }
            else
            {
                option = value.substring(0, delim).trim().toUpperCase();
                value = value.substring(delim+1).trim();
                if(value.length() == 0)
                    value = null;
            }
            // PARENT also records that the count was asked for explicitly; NOPARENT turns the
            // count off without clearing that record.
            if(option.equals("PARENT"))
            {
                m_parentCount = true;
                m_parentCountSpecified = true;
            }
            else if(option.equals("NOPARENT"))
            {
                m_parentCount = false;
            }
            else if(option.equals("PREINTERSECT"))
            {
                m_preintersectCount = true;
            }
            else if(option.equals("NOPREINTERSECT"))
            {
                m_preintersectCount = false;
            }
            else
            {
                printString(
                    "QUALIFY_COUNTS settings are [NO]PARENT or [NO]PREINTERSECT");
                break;
            }
        }
    }

    /**
     * Sets the error policy from CONTINUE, ABORT or EXIT in any letter case.
     */
    private void parseErrors(String value) throws Exception
    {
        if(value == null)
            throw new JdbcsqlException("Invalid errors syntax");

        String errors = value.toUpperCase();
        if(errors.equals("CONTINUE"))
            m_onError = ON_ERROR_CONTINUE;
        else if(errors.equals("ABORT"))
            m_onError = ON_ERROR_ABORT;
        else if(errors.equals("EXIT"))
            m_onError = ON_ERROR_EXIT;
        else
            throw new JdbcsqlException("Invalid errors syntax");
    }

    /**
     * Sets HEX_OFF, HEX_ON or HEX_ONLY from OFF, ON or ONLY.
     */
    private void parseHex(String value) throws Exception
    {
        if(value == null)
            throw new JdbcsqlException("Invalid hex syntax");

        String hex_mode = value.toUpperCase();
        if(hex_mode.equals("OFF"))
            m_hexMode = HEX_OFF;
        else if(hex_mode.equals("ON"))
            m_hexMode = HEX_ON;
        else if(hex_mode.equals("ONLY"))
            m_hexMode = HEX_ONLY;
        else
            throw new JdbcsqlException("Invalid hex syntax");
    }

    /**
     * ON restores the default marker, OFF shows NULLs as empty, and any other text becomes the
     * marker as written.
     */
    private void parseNullIndicators(String value) throws Exception
    {
        if(value == null)
            throw new JdbcsqlException("Invalid null_indicators syntax");

        if(value.equalsIgnoreCase("ON"))
            m_nullIndicators = DEFAULT_NULL_INDICATORS;
        else if(value.equalsIgnoreCase("OFF"))
            m_nullIndicators = null;
        else
            m_nullIndicators = value;
    }

    /**
     * OFF means one line per value, ON means DEFAULT_MULTILINE lines, and a number from 1 to 1000
     * sets the limit directly.
     */
    private void parseMultiLine(String value) throws Exception
    {
        if(value == null)
            throw new JdbcsqlException("Invalid multiline syntax");

        String multi_line = value.toUpperCase();
        if(multi_line.equals("OFF"))
        {
            m_multiLine = 1;
        }
        else if(multi_line.equals("ON"))
        {
            m_multiLine = DEFAULT_MULTILINE;
        }
        else
        {
            try
            {
                // For example "5" lets a long value wrap over five display lines before it is cut.
                int lines = Integer.parseInt(multi_line);
                if(lines < 1 || lines > 1000)
                {
                    throw new JdbcsqlException(
                        "MULTILINE must be set to a value between 1 and 1000");
                }
                m_multiLine = lines;
            }
            catch(Exception ex)
            {
                throw new JdbcsqlException(
                    "MULTILINE must be set to a value between 1 and 1000");
            }
        }
    }

    /**
     * ON gives an empty option string, OFF removes it, and any other text is passed along with
     * every explain plan.
     */
    private void parseExplain(String value) throws Exception
    {
        if(value == null)
            throw new JdbcsqlException("Invalid explain syntax");

        if(value.equalsIgnoreCase("ON"))
            m_explain = "";
        else if(value.equalsIgnoreCase("OFF"))
            m_explain = null;
        else
            m_explain = value;
    }

    /**
     * Parses "name=file" for -pool and SET POOL. The file must exist now. A new name gets a new
     * pool, the same name with the same file keeps its pool and any DataSource already built, and
     * the same name with another file resets that pool.
     */
    private void parsePool(String value) throws Exception
    {
        String name, propertyFile;
        if(value == null)
            throw new JdbcsqlException("Invalid pool syntax");
        int equal = value.indexOf('=');
        if(equal == -1)
            throw new JdbcsqlException("Invalid pool syntax");
        name = value.substring(0, equal).trim();
        propertyFile = value.substring(equal + 1).trim();
        if(name.length() == 0 || propertyFile.length() == 0)
            throw new JdbcsqlException("Invalid pool syntax");
        // Only existence is checked here; the file is read when the pool first connects.
        File f = new File(getAbsolutePath(propertyFile));
        if(!f.isFile())
            throw new JdbcsqlException(propertyFile + " doesn't exist");
        ConnectionPool pool = null;
        if(m_pools == null)
            m_pools = new Hashtable<String,ConnectionPool>();
        else
            pool = m_pools.get(name);
        if(pool == null)
        {
            // The name and propertyFile are new.
            pool = new ConnectionPool(propertyFile);
            m_pools.put(name, pool);
        }
        else if(!pool.isSame(propertyFile))
        {
            // The name already exists, but the propertyFile has changed.
            // Reset the pool and register it again.
            pool.propertyFile(propertyFile);
            // The same pool object is put back under the name.
            m_pools.remove(name);
            m_pools.put(name, pool);
        }
    }

    /**
     * Prints an empty line. Returns true when the user answered Q at a page prompt, so the caller
     * stops listing.
     */
    private boolean printString()
    {
        boolean quitPaging = false;
        if(!m_benchmark)
        {
            if(m_output == null)
            {
                System.out.println();
                if(!m_skipPrompt)
                    quitPaging = promptToContinue();
            }
            else
                m_output.println();
        }
        return(quitPaging);
    }

    /**
     * The text is used as a format only when arguments are given, so a '%' in a plain line prints
     * as written.
     */
    private boolean printString(String text, Object ... args)
    {
        boolean quitPaging = false;
        if(!m_benchmark)
        {
            if(m_output == null)
            {
                // Only console output is paged; a log file is written straight through.
                if(args.length == 0)
                    System.out.println(text);
                else
                    System.out.printf(text + NEWLINE, args);
                if(!m_skipPrompt)
                    quitPaging = promptToContinue();
            }
            else
            {
                if(args.length == 0)
                    m_output.println(text);
                else
                    m_output.printf(text + NEWLINE, args);
            }
        }
        return(quitPaging);
    }

    /**
     * Error lines start with "*E* " on the console and in the log alike.
     */
    private boolean printError(String text, Object ... args)
    {
        boolean quitPaging = false;
        if(!m_benchmark)
        {
            String line = (args.length == 0) ? text : String.format(text, args);
            if(m_output == null)
            {
                System.out.printf("*E* %s%n", line);
                if(!m_skipPrompt)
                    quitPaging = promptToContinue();
            }
            else
                m_output.printf("*E* %s%n", line);
        }
        return(quitPaging);
    }

    /**
     * Driver and JdbcsqlException errors show only their message; any other exception shows its
     * toString, and in QA mode the top stack frame is added.
     */
    private boolean printException(Exception ex)
    {
        String text;
        if(ex instanceof SQLException || ex instanceof JdbcsqlException)
        {
            text = ex.getMessage();
        }
        else
        {
            text = ex.toString();
            if(m_qaMode)
            {
                StackTraceElement[] stackTrace = ex.getStackTrace();
                if(stackTrace.length > 0)
                    text += ": " + stackTrace[0].toString();
            }
        }
        return(printError(text));
    }

    /**
     * Pads the console page with empty lines so the prompt comes at the page end, keeping
     * minimumLines+1 lines free. Callers use it only with paging on, because printString()
     * advances m_lineNumber only while prompts are shown.
     */
    private void printUntilEndOfPage(int minimumLines)
    {
        if(m_output == null && !m_benchmark)
        {
            while(m_lineNumber+minimumLines+1 < m_pageLength)
                printString();
        }
    }

    /**
     * Shows the message and reads one console line.
     */
    private String prompt(String message)
    {
        String s = null;
        System.out.print(message);
        try
        {
            s = m_reader.readLine();
        }
        catch(IOException ex)
        {
            printException(ex);
        }
        // End of input, such as a closed stdin, ends the JVM with status 0.
        if(s == null)
            System.exit(0);
        // An empty reply returns null, which callers read as "just RETURN".
        return(s.length() == 0 ? null : s);
    }

    /**
     * Counts one console line and, at the page length, asks whether to go on. Q stops the current
     * listing, '/' turns prompting off for the rest of the command, and any other reply starts a
     * new page.
     */
    private boolean promptToContinue()
    {
        boolean quitPaging = false;
        m_lineNumber++;
        if(m_lineNumber == m_pageLength)
        {
            // The reply is checked only by its first character, so "quit" also counts as Q.
            String response = prompt("Press <RETURN> to continue, 'Q' to quit or '/' to stop paging ...");
            if(response != null)
            {
                char c = response.charAt(0);
                if(c == 'Q' || c == 'q')
                    quitPaging = true;
                else if(c == '/')
                    m_skipPrompt = true;
            }
            if(!quitPaging && !m_skipPrompt)
            {
                m_lineNumber = 0;
                if(m_columnHeader != null)
                {
                    for(String line : m_columnHeader)
                        printString(line);
                }
            }
        }
        return(quitPaging);
    }

    /**
     * Runs the session: connects to the command-line target, runs the -use files, then the -cmd
     * commands, then reads the prompt until EXIT. The connection is closed whichever way the loop
     * ends.
     */
    private void runInteractive()
    {
        try
        {
            m_interactive = true;
            if(m_connectionString != null)
            {
                // Benchmark is forced off so that the connect message or error shows even for a
                // benchmark run.
                boolean savedRunMode = m_benchmark;
                m_benchmark = false;
                // executeConnect returns true on failure, and a failed startup connection ends the
                // session.
                if(executeConnect(m_connectionString))
                    return;
                m_benchmark = savedRunMode;
            }
            if(m_useFiles.size() != 0)
            {
                // One plain file runs inline with its output shown; any option that needs threads,
                // repeats, progress or benchmark goes through executeUse.
                if(m_useFiles.size() == 1 && !m_benchmark &&
                    m_useThreadCount == 1 && m_fileThreadCount == 1 && m_useRepeat == 1 &&
                    m_progress == PROGRESS_DEFAULT)
                    runUseFileInteractive(null);
                else
                    executeUse(m_benchmark, m_progress, m_useThreadCount,
                        m_fileThreadCount, m_useRepeat, m_timer, m_timerOnly);
            }
            StringBuilder input = new StringBuilder();
            // Array of one so that parseInput can change the caller's flag; true while a statement
            // is still open.
            boolean multiLine[] = new boolean[] { false };
            for(String command : m_commands)
                executeInput(input, command, multiLine);
            // The prompt turns to ">> " while a statement spans lines; an empty reply is ignored.
            while(!m_exit)
            {
                String prompt = prompt(multiLine[0] ? ">> " : "> ");
                if(prompt != null)
                    executeInput(input, prompt, multiLine);
            }
        }
        catch(Exception ex)
        {
            printException(ex);
        }
        finally
        {
            executeDisconnect(true);
        }
    }

    /**
     * allWhiteSpace false trims only blanks, used for CHAR padding; true trims any whitespace.
     */
    private String trimTrailing(String line, boolean allWhiteSpace)
    {
        if(line == null)
            return(line);
        int len = line.length();
        while(len > 0 &&
            (allWhiteSpace ?
            Character.isWhitespace(line.charAt(len - 1)) :
            line.charAt(len - 1) == ' '))
        {
            len--;
        }
        return(line.substring(0, len));
    }

    /**
     * Returns the upper-cased first word of a line, with two combined forms. "explain select *
     * from t" gives "EXPLAIN SELECT", and "update indexes for t" gives "UPDATE FOR"; a line with
     * no blank comes back whole.
     */
    private String parseCommand(String line)
    {
        String command = line.trim().toUpperCase();
        int space = command.indexOf(' ');
        if(space != -1)
        {
            String verb = command.substring(0, space);
            // An EXPLAIN followed by a single word stays "EXPLAIN", which parseInput runs without
            // waiting for a semicolon.
            if(verb.equals("EXPLAIN") || verb.equals("UPDATE"))
            {
                String second = command.substring(space).trim();
                space = second.indexOf(' ');
                if(space != -1)
                {
                    String noun = second.substring(0, space);
                    if(verb.equals("EXPLAIN"))
                        verb += " SELECT";
                    else if(noun.equals("DELIMITED") ||
                        noun.equals("INDEXES") ||
                        noun.equals("POWERSEARCH") ||
                        noun.equals("ROLLUP") ||
                        noun.equals("ROLLUPS") ||
                        noun.equals("STATISTICS"))
                    {
                        verb += " FOR";
                    }
                }
            }
            command = verb;
        }
        return(command);
    }

    /**
     * Adds one input line to the statement being built and classifies it. It returns
     * CMD_INCOMPLETE while more lines are needed, a directive or comment code for ';' lines, or
     * the command code once complete, with the text left in input minus its terminator.
     */
    private int parseInput(StringBuilder input, String line,
        boolean[] multiLine, boolean skipCommandCheck) throws Exception
    {
        boolean needBlank = true;
        int rc = CMD_INCOMPLETE;
        String command = null;
        String rtrimmed = trimTrailing(line, true);
        String trimmed = rtrimmed.trim();
        // Blank lines never end or extend a statement.
        if(trimmed.length() == 0)
            return(CMD_COMMENT);
        // A lone ';' ends an open multi-line statement; otherwise it is just an empty comment.
        if(trimmed.equals(";"))
        {
            if(!multiLine[0])
                return(CMD_COMMENT);
        }
        else if(trimmed.startsWith(";"))
        {
            // Directive lines return at once and never touch input, so one inside an open
            // statement does not end that statement.
            if(trimmed.contains("<TEST="))
                rc = CMD_DIR_TEST;
            else if(trimmed.contains("<TEST_CLEANUP>"))
                rc = CMD_DIR_TEST_CLEANUP;
            else if(trimmed.contains("<COMMON>"))
                rc = CMD_DIR_COMMON;
            else if(trimmed.contains("<END_COMMON>"))
                rc = CMD_DIR_END_COMMON;
            else
                rc = CMD_COMMENT;
            return(rc);
        }
        // The buffer is cleared only when a new statement starts, so after a complete statement
        // executeInput can still read its text.
        if(!multiLine[0])
            input.setLength(0);
        boolean runCommand = false;
        if(trimmed.endsWith("\\"))
        {
            // Continuation line: join without a blank.
            multiLine[0] = true;
            // A trailing backslash continues the statement with no blank: "select *\" then "from
            // t;" gives "select *from t".
            rtrimmed = rtrimmed.substring(0, rtrimmed.length() - 1);
            needBlank = false;
        }
        else if(trimmed.endsWith(";"))
        {
            // A trailing ';' completes the statement and is removed from the text.
            multiLine[0] = false;
            runCommand = true;
            rtrimmed = rtrimmed.substring(0, rtrimmed.length() - 1);
        }
        else if(!m_termination)
        {
            // If not/no termination, we assume the command is complete.
            multiLine[0] = false;
            runCommand = true;
        }
        else
        {
            // On a continuation line the verb is taken from the text gathered so far, so the first
            // line decides the command.
            String toCheck;
            if(input.length() == 0)
                toCheck = rtrimmed;
            else
                toCheck = input.toString();
            command = parseCommand(toCheck);
            // These forms run without a semicolon; for example "setenv X=1" runs as soon as it is
            // entered.
            if(command.equals("EXPLAIN") || command.equals("REMOVE") ||
                command.equals("SETENV") || command.equals("UPDATE FOR"))
            {
                multiLine[0] = false;
                runCommand = true;
            }
        }
        // Only a statement's first line is checked, and countTests skips the check; the text
        // without its ';' is checked, so "exit;" matches EXIT.
        if(input.length() == 0 && !skipCommandCheck)
        {
            if(!isValidCommand(runCommand ? rtrimmed.trim() : trimmed))
            {
                if(command == null)
                    command = parseCommand(trimmed);
                throw new JdbcsqlException(String.format(
                    "Unrecognized command [%s].  Type HELP for list of commands",
                    command));
            }
        }
        // Lines are joined in the order read, with the blank added below between them.
        input.append(rtrimmed);
        if(!multiLine[0])
        {
            if(command == null)
                command = parseCommand(input.toString());
            // Client commands are recognized once the line is complete even without a semicolon;
            // only a server statement without a terminator goes on to the next line.
            if(command.equals("EXIT") || command.equals("E") ||
                command.equals("QUIT") || command.equals("Q"))
            {
                rc = CMD_EXIT;
            }
            else if(command.charAt(0) == '!')
            {
                rc = CMD_SHELL_COMMAND;
            }
            else if(command.equals("CD"))
            {
                rc = CMD_CD;
            }
            else if(command.equals("CONNECT"))
            {
                rc = CMD_CONNECT;
            }
            else if(command.equals("DISCONNECT"))
            {
                rc = CMD_DISCONNECT;
            }
            else if(command.equals("FETCH"))
            {
                rc = CMD_FETCH;
            }
            else if(command.equals("HELP"))
            {
                rc = CMD_HELP;
            }
            else if(command.equals("PWD"))
            {
                rc = CMD_PWD;
            }
            else if(command.equals("SET"))
            {
                rc = CMD_SET;
            }
            else if(command.equals("SLEEP"))
            {
                rc = CMD_SLEEP;
            }
            else if(command.equals("USE"))
            {
                rc = CMD_USE;
            }
            else if(command.equals("VERSIONS"))
            {
                rc = CMD_VERSIONS;
            }
            else if(runCommand)
            {
                rc = CMD_SQL;
            }
            else
            {
                // Statement not yet terminated; keep reading lines.
                multiLine[0] = true;
            }
        }
        // Lines of an open statement are joined with one blank: "select *" and "from t;" give
        // "select * from t".
        if(needBlank && rc == CMD_INCOMPLETE)
            input.append(" ");
        return(rc);
    }

    /**
     * Runs one input line. benchmark mode is changed for the length of the command, for TIMERONLY,
     * and restored afterwards; SET BENCHMARK keeps the value it sets. When the timer is on, the
     * elapsed time is printed after each command that set m_startTimer.
     */
    private void executeInput(StringBuilder input, String line,
        boolean[] multiLine)
    {
        // Benchmark mode before this command, restored at the end.
        boolean savedRunMode = m_benchmark;
        int rc = 0;
        try
        {
            rc = parseInput(input, line, multiLine, false);
            switch(rc)
            {
            // An incomplete statement or a comment produces no output.
            case CMD_INCOMPLETE:
                return;
            case CMD_COMMENT:
                return;
            // A directive counts a test when it starts one, and always resumes input that was
            // being skipped after an error.
            case CMD_DIR_TEST:
                m_testCount++;
                m_skipInput = false;
                return;
            case CMD_DIR_TEST_CLEANUP:
                m_skipInput = false;
                return;
            case CMD_DIR_COMMON:
                m_skipInput = false;
                return;
            case CMD_DIR_END_COMMON:
                m_skipInput = false;
                return;
            }
            // After an error under the continue policy, commands are skipped until the next
            // directive.
            if(m_skipInput)
                return;
            // EXIT only sets the flag; the reading loops check it.
            if(rc == CMD_EXIT)
            {
                m_exit = true;
                return;
            }

            // The command text runs from its verb; options are whatever follows the first blank,
            // for example "a.sql with files=2" for "use a.sql with files=2".
            String command = input.toString().trim();
            String options = null;
            int space = command.indexOf(' ');
            if(space != -1)
                options = command.substring(space + 1).trim();

            // Paging starts again per command, with prompting off; SELECT results and help turn it
            // back on when the page length is not 0.
            m_lineNumber = 0;
            m_skipPrompt = true;

            // Timer-only mode suppresses the data output.
            if(!m_benchmark && m_timerOnly)
                m_benchmark = true;
            switch(rc)
            {
            case CMD_CONNECT:
                // On success the target is remembered so that USE children connect to the same
                // place.
                if(!executeConnect(options))
                    m_connectionString = options;
                break;
            case CMD_DISCONNECT:
                // The target is forgotten so that later USE children start without a connection.
                m_connectionString = null;
                if(m_timer)
                    m_startTimer = System.currentTimeMillis();
                executeDisconnect(false);
                if(m_timer)
                    m_stopTimer = System.currentTimeMillis();
                break;
            case CMD_FETCH:
                executeFetch(options);
                break;
            case CMD_SET:
                if(options == null)
                {
                    printError("Unrecognized SET option.  Type HELP for list " +
                        "of SET options");
                    break;
                }
                // SET runs with the real benchmark value, and whatever it sets is kept by copying
                // it back before the restore below.
                m_benchmark = savedRunMode;
                executeSet(options);
                savedRunMode = m_benchmark;
                break;
            case CMD_USE:
                if(options == null)
                {
                    printError(USE_SYNTAX);
                    break;
                }
                // USE options start from the session settings and can be changed for this USE only
                // by a WITH clause.
                boolean benchmark = savedRunMode;
                int progress = m_progress;
                int fileThreads = m_useThreadCount;
                int threadsPerFile = m_fileThreadCount;
                int repeat = m_useRepeat;
                boolean timer = m_timer;
                boolean timerOnly = m_timerOnly;
                String upCaseOptions = options.toUpperCase();
                // The last "WITH " starts the options; blanks and commas both separate them.
                // "a.sql with files=2 benchmark" sets two files at once and benchmark, which also
                // switches to simple progress.
                int with = upCaseOptions.lastIndexOf("WITH ");
                if(with != -1)
                {
                    boolean skip = false;
                    options = options.substring(0, with).trim();
                    upCaseOptions = upCaseOptions.substring(with+5).trim();
                    String[] args = upCaseOptions.replace(' ', ',').split(",");
                    for(String arg : args)
                    {
                        if(arg == null || arg.length() == 0)
                            continue;
                        if(arg.equals("BENCHMARK"))
                        {
                            benchmark = true;
                            if(progress == PROGRESS_DEFAULT)
                                progress = PROGRESS_SIMPLE;
                            continue;
                        }
                        if(arg.equals("SIMPLEPROGRESS"))
                        {
                            progress = PROGRESS_SIMPLE;
                            continue;
                        }
                        if(arg.equals("FULLPROGRESS"))
                        {
                            progress = PROGRESS_FULL;
                            continue;
                        }
                        if(arg.equals("TIMER"))
                        {
                            timer = true;
                            if(progress == PROGRESS_DEFAULT)
                                progress = PROGRESS_SIMPLE;
                            continue;
                        }
                        if(arg.equals("TIMERONLY"))
                        {
                            timer = true;
                            timerOnly = true;
                            if(progress == PROGRESS_DEFAULT)
                                progress = PROGRESS_SIMPLE;
                            continue;
                        }
                        String name, value;
                        // Options other than the flags above must be name=value pairs.
                        int equal = arg.indexOf('=');
                        if(equal == -1)
                        {
                            printError("Invalid option %s specified", arg);
                            skip = true;
                            break;
                        }
                        name = arg.substring(0, equal).toUpperCase();
                        value = arg.substring(equal + 1);
                        if(name.equals("FILES"))
                        {
                            fileThreads = parseThreads(value);
                        }
                        else if(name.equals("THREADS"))
                        {
                            threadsPerFile = parseThreads(value);
                        }
                        else if(name.equals("REPEAT"))
                        {
                            repeat = parseRepeat(value);
                        }
                        else
                        {
                            printError("Invalid option %s specified", name);
                            skip = true;
                            break;
                        }
                    }
                    // An invalid option cancels the whole USE after its error is printed.
                    if(skip)
                        break;
                }
                // In the session the files replace m_useFiles; a plain single file runs inline and
                // anything else goes through executeUse.
                if(m_interactive)
                {
                    m_useCommand = options;
                    parseUse(options);
                    if(m_useFiles.size() == 1 && !benchmark &&
                        fileThreads == 1 && threadsPerFile == 1 && repeat == 1 &&
                        progress == PROGRESS_DEFAULT)
                    {
                        runUseFileInteractive(null);
                    }
                    else
                    {
                        executeUse(benchmark, progress, fileThreads,
                            threadsPerFile, repeat, timer, timerOnly);
                    }
                }
                else
                {
                    // Not interactive: run the files in a single thread, connected to this
                    // object's connection string and writing to this program's output.
                    jdbcsql use = new jdbcsql();
                    use.parseUse(options);
                    use.useFile(null, null, this, benchmark, 1, timer, timerOnly);
                    use.m_output = m_output;
                    if(m_connectionString != null)
                        use.executeConnect(m_connectionString);
                    // runUseFileInteractive restores this saved value when it ends, so the helper
                    // finishes with its exit flag set.
                    use.exit(true);
                    // The files are read in this thread, and the helper writes to this instance's
                    // output, or to the console when that is null.
                    use.runUseFileInteractive(m_output);
                    use.executeDisconnect(true);
                }
                break;
            case CMD_VERSIONS:
                // m_versions is null when the version query at startup failed.
                if(m_versions == null)
                {
                    printError("Unable to get version information");
                    break;
                }
                printWithPrompt(m_versions);
                break;
            case CMD_HELP:
                printWithPrompt(HELPS);
                break;
            case CMD_CD:
                executeCD(options);
                break;
            case CMD_PWD:
                executePWD();
                break;
            case CMD_SLEEP:
                if(options == null)
                    printString("Parse error: Expected seconds after SLEEP");
                else
                    executeSleep(options);
                break;
            case CMD_SQL:
                // The statement is counted even when it cannot run for lack of a connection.
                m_stmtCount++;
                if(m_conn == null)
                    printError("This statement requires a connection to an environment file");
                else
                    executeSql(command);
                break;
            case CMD_SHELL_COMMAND:
                // The text after '!' goes to the shell unchanged, in its original letter case.
                executeShellCommand(command.substring(1));
                break;
            }
        }
        catch(Exception ex)
        {
            // Stopping the timer here counts the time of a failed call and clears its start.
            stopJdbcTimer();
            printException(ex);
        }
        // Runs after normal completion and after errors, undoing the TIMERONLY switch.
        m_benchmark = savedRunMode;
        // Printed only for commands that set a start time (connect, disconnect and SQL); with no
        // stop time, such as after an error, the current time is used. A start of 1000 and stop of
        // 3500 prints "Elapsed 2.500".
        if(m_timer && m_startTimer != 0)
        {
            if(m_stopTimer == 0)
                m_stopTimer = System.currentTimeMillis();
            printString("Elapsed %s",
                formatElapsed(m_stopTimer - m_startTimer, true));
            m_stopTimer = 0;
            m_startTimer = 0;
        }
    }

    /**
     * Prints fixed text with paging; page length 0 turns prompting off. When not stopped by Q, the
     * page is padded to its end, and prompting is turned off again afterwards.
     */
    private void printWithPrompt(String lines[])
    {
        boolean quitPaging = false;
        m_skipPrompt = (m_pageLength == 0);
        for(String line : lines)
        {
            quitPaging = printString(line);
            if(quitPaging)
                break;
        }
        if(!m_skipPrompt && !quitPaging)
            printUntilEndOfPage(0);
        m_skipPrompt = true;
    }

    /**
     * Checks a statement's first line against the client and server command words after dropping
     * leading '(' and blanks; for example "(select 1" is accepted as SELECT. A line starting with
     * '!' is always accepted.
     */
    private boolean isValidCommand(String cmd)
    {
        if(cmd.charAt(0) == '!')
            return(true);
        boolean isValid = false;
        String command;
        int i;
        for(i=0; cmd.charAt(i) == '(' || cmd.charAt(i) == ' '; i++);
        if(i != 0)
            cmd = cmd.substring(i);
        command = cmd.toUpperCase();
        // A whole-line match is tried first, so "exit" or "q" is accepted but "exit now" is not.
        for(String c : FULLCOMMANDS)
        {
            if(command.equals(c))
            {
                isValid = true;
                break;
            }
        }
        if(isValid)
            return(isValid);
        // Then only the first word is compared, so "select" with anything after it passes.
        int firstDelim = cmd.indexOf(' ');
        if(firstDelim != -1)
            command = cmd.substring(0, firstDelim).toUpperCase();
        else
            command = cmd.toUpperCase();
        for(String c : COMMANDS)
        {
            if(command.equals(c))
            {
                isValid = true;
                break;
            }
        }
        if(!isValid && firstDelim != -1)
        {
            int secondDelim;
            String second = cmd.substring(firstDelim+1).trim();
            secondDelim = second.indexOf(' ');
            if(secondDelim != -1)
                command = command + " " + second.substring(0, secondDelim).toUpperCase();
            else
                command = command + " " + second.toUpperCase();
            for(String c : COMMANDS)
            {
                if(command.equals(c))
                {
                    isValid = true;
                    break;
                }
            }
        }
        return(isValid);
    }

    /**
     * Finds a pool for a CONNECT target. A registered name wins; otherwise a name ending in
     * ".properties" that is not in bracketed host form matches a registered pool with that file,
     * or gets a new unregistered pool. Any other target gives null and is treated as a connection
     * string.
     */
    private ConnectionPool getConnectionPool(String name)
    {
        ConnectionPool pool = (m_pools == null) ? null : m_pools.get(name);
        if(pool == null && name.charAt(0) != '[' &&
            name.endsWith(".properties"))
        {
            if(m_pools != null)
            {
                Enumeration<ConnectionPool> poolEnum = m_pools.elements();
                while(poolEnum.hasMoreElements())
                {
                    pool =  poolEnum.nextElement();
                    if(pool.isSame(name))
                        break;
                    pool = null;
                }
            }
            // An unregistered pool is built again on each CONNECT, so its DataSource is not
            // reused.
            if(pool == null)
                pool = new ConnectionPool(name);
        }
        return(pool);
    }

    /**
     * Changes the process's working directory through the native helper and then points m_cwd
     * there, so later relative names resolve from the new place.
     */
    private void executeCD(String path)
    {
        byte buf[] = new byte[1024];
        // With no argument CD goes to HOME; an error is printed when HOME is not set either.
        if(path == null)
            path = System.getenv("HOME");
        if(path == null)
        {
            printError("Path is required since HOME environment variable is not set");
        }
        else
        {
            // Surrounding double quotes are removed so paths with blanks can be given.
            if(path.charAt(0) == '\"' && path.charAt(path.length() - 1) == '\"')
                path = path.substring(1, path.length() - 1);
            // The current directory is read first, so a failing helper is reported before any
            // change is tried.
            if(!OdxCLJNative.getCurrentDir(buf))
            {
                printError("Unable to read current directory");
            }
            else if(!OdxCLJNative.changeDir(path.getBytes()))
            {
                printError("Unable to change directories");
            }
            else if(!OdxCLJNative.getCurrentDir(buf))
            {
                printError("Unable to read new directory");
            }
            else
            {
                // String.trim removes every character up to U+0020, including the NUL bytes left
                // in the unused part of the buffer.
                String cwd = (new String(buf)).trim();
                printString("%s", m_qaMode ? "<cwd>" : cwd);
                m_cwd = Paths.get(cwd);
            }
        }
    }

    /**
     * Opens a connection and returns true on failure. "TO " in front and a "WITH props" tail are
     * removed, any open connection is closed first, and a pool target uses its DataSource while
     * anything else becomes a driver URL. Recorded SET commands are replayed, and QA mode prints
     * the environment's nodes and databases.
     */
    private boolean executeConnect(String conn)
    {
        String props = null;

        // A bare CONNECT gets a syntax error, reported as a failure.
        if(conn == null)
        {
            printError("Invalid connect syntax");
            return(true);
        }

        String up_conn = conn.toUpperCase();

        // The last "WITH " ends the target: "to db.xml with x=1" leaves "to db.xml", whose "TO "
        // is dropped below, and props "x=1".
        int with = up_conn.lastIndexOf("WITH ");
        if(with != -1)
        {
            props = conn.substring(with+5).trim();
            conn = conn.substring(0, with).trim();
        }
        if(up_conn.startsWith("TO "))
            conn = conn.substring(3).trim();

        if(m_timer)
            m_startTimer = System.currentTimeMillis();

        boolean rc = false;
        try
        {
            // The old connection is closed quietly even if the new one then fails.
            executeDisconnect(false);

            ConnectionPool pool = getConnectionPool(conn);
            if(pool == null)
            {
                StringBuilder parameterized = new StringBuilder();
                // Options written after '&' in the target come back through parameterized and go
                // in front of any WITH options: "db&a=b with x=1" gives props "a=b x=1".
                conn = parseConnectionString(conn, parameterized);
                if(parameterized.length() != 0)
                {
                    if(props != null)
                       parameterized.append(" ").append(props);
                    props = parameterized.toString();
                }
                StringBuilder url = new StringBuilder();
                url.append("jdbc:belretix:");
                url.append(conn);
                if(props != null)
                    url.append("&").append(props);
                startJdbcTimer();
                // The URL is the driver prefix, the resolved target, then "&" and the options; no
                // extra properties are passed.
                m_conn = DriverManager.getConnection(url.toString(), null);
            }
            else
            {
                startJdbcTimer();
                m_conn = pool.getConnection();
            }
            // Scroll-insensitive so that FETCH and paging can read a result set at their own pace.
            m_stmt = m_conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
                ResultSet.CONCUR_READ_ONLY);
            // Replaying the session's SET commands gives every new connection the same server
            // options.
            if(m_setCommands != null)
            {
                for(String setCommand : m_setCommands)
                    m_stmt.execute(setCommand);
            }
            stopJdbcTimer();

            // QA mode prints a [NODES=...] block and a [DATABASES=...] block, in their own
            // formats, for comparison runs.
            if(m_qaMode)
            {
                StringBuilder sb = new StringBuilder();
                boolean newTables = false;
                sb.append("[NODES=");
                startJdbcTimer();
                // Any result set of the old statement is closed before the catalog queries reuse
                // m_rs.
                if(m_rs != null)
                {
                    m_rs.close();
                    m_rs = null;
                }
                String nodeQuery = "select $NAME, $TYPE, $CONNECTION_STRING " +
                    "from $ENVIRONMENT_NODES";
                // The older catalog columns are tried first; if that query fails, the newer column
                // layout is used and remembered in newTables.
                try
                {
                    m_rs = m_stmt.executeQuery(nodeQuery);
                }
                catch(Exception ex)
                {
                    m_rs = m_stmt.executeQuery("select $NAME, $TYPE_DESC, " +
                        "$HOST, $PORT, $ENVIRONMENT, $OPTIONS from " +
                        "$ENVIRONMENT_NODES");
                    newTables = true;
                }
                while(m_rs.next())
                {
                    String name = m_rs.getString(1).trim();
                    String type = m_rs.getString(2).trim();
                    String nameQuote =
                        identifierNeedsQuotes(name) ? "\"" : "";
                    String connStr;
                    if(newTables)
                    {
                       String host = m_rs.getString(3).trim();
                       String environment = m_rs.getString(5).trim();
                       String options = m_rs.getString(6).trim();
                       int port = m_rs.getInt(4);
                       StringBuilder str = new StringBuilder();
                       // Rebuilds "[host:port]environment&options" from the separate columns; for
                       // example host "h", port 9000 and environment "e.xml" give "[h:9000]e.xml",
                       // and an empty host with port 0 gives no brackets.
                       if(host.length() != 0 || port != 0)
                       {
                           str.append("[");
                           if(host.length() != 0)
                               str.append(host);
                           if(port != 0)
                           {
                               str.append(":");
                               str.append(port);
                           }
                           str.append("]");
                       }
                       if(environment.length() != 0)
                           str.append(environment);
                       if(options.length() != 0)
                       {
                           str.append("&");
                           str.append(options);
                       }
                       connStr = str.toString();
                    }
                    else
                    {
                        connStr = m_rs.getString(3).trim();
                    }
                    // Names that need quoting are quoted, and "<local>" stands in for the host in
                    // every line.
                    sb.append(String.format("%n%s%s%s,%s,%s,%s", nameQuote, name, nameQuote,
                        "<local>", type, connStr));
                }
                stopJdbcTimer();
                sb.append("]");
                printString(sb.toString());

                StringBuilder dbs = new StringBuilder();
                dbs.append("[DATABASES=");
                startJdbcTimer();
                if(m_rs != null)
                {
                    m_rs.close();
                    m_rs = null;
                }
                String dbQuery;
                // In the newer layout each database has one row and one line.
                if(newTables)
                {
                    dbQuery = "select $NAME, $TYPE_DESC, $SUBTYPE_DESC, $VERSION, " +
                        "      $DEFAULT_DB_USER, $DEFAULT_DB_PASSWORD from $DATABASES";
                    m_rs = m_stmt.executeQuery(dbQuery);
                    while(m_rs.next())
                    {
                        String name = m_rs.getString(1).trim();
                        String type = m_rs.getString(2).trim();
                        String subtype = m_rs.getString(3).trim();
                        String version = m_rs.getString(4).trim();
                        String dbuser = m_rs.getString(5).trim();
                        String dbpw = m_rs.getString(6).trim();
                        String nameQuote =
                            identifierNeedsQuotes(name) ? "\"" : "";
                        dbs.append(String.format("%n%s%s%s,%s,%s%s%s,%s,%s,%s", nameQuote, name, nameQuote,
                            "<physical>", type, subtype.length() != 0 ? "/" : "", subtype,
                            version, dbuser, dbpw));
                    }
                }
                else
                {
                    dbQuery = "select $DATABASES.$NAME, $DATABASE_NODES.$TYPE, " +
                        "      $DATABASE_NODES.$SUBTYPE, $DATABASE_NODES.$VERSION, " +
                        "      $DATABASE_NODES.$USER, $DATABASE_NODES.$PASSWORD from " +
                        "$DATABASES join $DATABASE_NODES on " +
                        "     $DATABASES.$NUMBER = $DATABASE_NODES.$DATABASE_NUMBER";
                    m_rs = m_stmt.executeQuery(dbQuery);
                    // In the older layout rows are per node, grouped by name, and a name's line is
                    // held until the next name. With rows A, A, B, database A is written once as a
                    // GRID_CONTROLLER line and B as a normal line.
                    String saveName = null;
                    String saveLine = null;
                    while(m_rs.next())
                    {
                        String name = m_rs.getString(1).trim();
                        String type = m_rs.getString(2).trim();
                        String subtype = m_rs.getString(3).trim();
                        String version = m_rs.getString(4).trim();
                        String dbuser = m_rs.getString(5).trim();
                        String dbpw = m_rs.getString(6).trim();
                        String nameQuote =
                            identifierNeedsQuotes(name) ? "\"" : "";
                        if(!name.equals(saveName))
                        {
                            saveName = name;
                            if(saveLine != null)
                                dbs.append(saveLine);
                            saveLine = String.format("%n%s%s%s,%s,%s%s%s,%s,%s,%s", nameQuote, name, nameQuote,
                                "<physical>", type, subtype.length() != 0 ? "/" : "", subtype,
                                version, dbuser, dbpw);
                        }
                        else
                        {
                            // Several nodes for one database.
                            saveLine = String.format("%n%s%s%s,%s,%s,%s,%s,%s", nameQuote, name, nameQuote,
                                "<physical>", "GRID_CONTROLLER", version,
                                dbuser, dbpw);
                        }
                   }
                   // Writes the line held for the last database.
                   if(saveLine != null)
                       dbs.append(saveLine);
                }
                stopJdbcTimer();
                dbs.append("]");
                printString(dbs.toString());
            }

            // QA mode prints a placeholder so output does not depend on the path.
            printString("Connected to %s",
                m_qaMode ? "<filename>" : conn);
        }
        catch(Exception ex)
        {
            stopJdbcTimer();
            // The error policy decides whether this failure stops the file or session.
            setErrorsFlag();
            printException(ex);
            // Closes whatever was opened before the failure.
            executeDisconnect(true);
            rc = true;
        }
        // The stop time is taken after failures too, so the elapsed line still prints.
        if(m_timer)
            m_stopTimer = System.currentTimeMillis();
        return(rc);
    }

    /**
     * Closes the result set, statement and connection in that order; close errors are ignored,
     * except that a failed connection close is printed when not quiet, and the fields are cleared
     * either way.
     */
    private void executeDisconnect(boolean quiet)
    {
        if(m_stmt != null)
        {
            startJdbcTimer();
            // The result set belongs to the statement, so it is closed first.
            if(m_rs != null)
            {
                try { m_rs.close(); } catch(Exception ignore) { }
                m_rs = null;
            }
            try { m_stmt.close(); } catch(Exception ignore) { }
            m_stmt = null;
            stopJdbcTimer();
        }
        if(m_conn != null)
        {
            try
            {
                startJdbcTimer();
                m_conn.close();
                stopJdbcTimer();
                if(!quiet)
                    printString("Disconnected");
            }
            catch(Exception ex)
            {
                stopJdbcTimer();
                if(!quiet)
                    printException(ex);
            }
            // Cleared even when close failed, so the next CONNECT starts from scratch.
            m_conn = null;
        }
    }

    /**
     * Prints the process's current directory from the native helper, or a placeholder in QA mode.
     */
    private void executePWD()
    {
        byte buf[] = new byte[1024];
        if(!OdxCLJNative.getCurrentDir(buf))
        {
            printError("Unable to read current directory");
        }
        else
        {
            String cwd = (new String(buf)).trim();
            printString("%s", m_qaMode ? "<cwd>" : cwd);
        }
    }

    /**
     * Splits a SET into option and value at the first blank, or at '=' when there is no blank, and
     * removes quotes around the value: "pagelength=50" gives PAGELENGTH and "50". Client options
     * are handled here; server options are checked against SETTINGS, sent when connected, and
     * recorded for later connects.
     */
    private void executeSet(String options) throws Exception
    {
        int firstDelim = options.indexOf(' ');
        if(firstDelim == -1)
            firstDelim = options.indexOf('=');

        String option, value;
        if(firstDelim == -1)
        {
            option = options.toUpperCase();
            value = null;
        }
        else
        {
            option = options.substring(0, firstDelim).trim().toUpperCase();
            // Steps past '=' so the value does not start with it.
            if(options.charAt(firstDelim) == '=')
                ++firstDelim;
            value = options.substring(firstDelim).trim();
            // Removes the first and last character when the value starts with a quote, expecting a
            // matching close quote.
            if(value.charAt(0) == '\"')
                value = value.substring(1, value.length() - 1).trim();
        }
        if(option.equals("FILES"))
        {
            m_useThreadCount = parseThreads(value);
        }
        else if(option.equals("THREADS"))
        {
            m_fileThreadCount = parseThreads(value);
        }
        else if(option.equals("TERMINATION"))
        {
            m_termination = parseOnOff(value, "TERMINATION");
        }
        else if(option.equals("ERRORS"))
        {
            parseErrors(value);
        }
        else if(option.equals("BENCHMARK"))
        {
            m_benchmark = parseOnOff(value, "BENCHMARK");
        }
        else if(option.equals("TIMER"))
        {
            m_timer = parseOnOff(value, "TIMER");
        }
        else if(option.equals("TIMERONLY"))
        {
            m_timerOnly = parseOnOff(value, "TIMERONLY");
        }
        else if(option.equals("SIMPLEPROGRESS"))
        {
            // SIMPLEPROGRESS OFF means full progress, and FULLPROGRESS OFF means simple progress.
            m_progress = (parseOnOff(value, "SIMPLEPROGRESS")) ?
                PROGRESS_SIMPLE : PROGRESS_FULL;
        }
        else if(option.equals("FULLPROGRESS"))
        {
            m_progress = (parseOnOff(value, "FULLPROGRESS")) ?
                PROGRESS_FULL : PROGRESS_SIMPLE;
        }
        else if(option.equals("POOL"))
        {
            parsePool(value);
        }
        else if(option.equals("PAGELENGTH"))
        {
            // 0 turns paging off; up to 256 lines per page is accepted.
            try
            {
                int pageLength = Integer.parseInt(value);
                if(pageLength < 0 || pageLength > 256)
                {
                    throw new JdbcsqlException(
                        "PAGELENTH must be set to a value between 0 and 256");
                }
                else
                {
                    m_pageLength = pageLength;
                }
            }
            catch(Exception ex)
            {
                throw new JdbcsqlException(
                    "PAGELENTH must be set to a value between 0 and 256");
            }
        }
        else if(option.equals("DEBUG"))
        {
            // Accepts "ON", "ON FILE=name" and "OFF"; tracing is appended to jdbcdebug.log in the
            // current directory unless a file is named.
            String onOff = null;
            String debugFile = null;
            int debug = value.indexOf(' ');
            if(debug == -1)
            {
                onOff = value.toUpperCase();
            }
            else
            {
                String temp = value.substring(debug).trim();
                onOff = value.substring(0, debug).trim().toUpperCase();
                debug = temp.indexOf('=');
                if(debug == -1)
                    throw new JdbcsqlException("Invalid set debug syntax");
                debugFile = temp.substring(debug + 1).trim();
                if(!temp.substring(0, debug).trim().toUpperCase().equals("FILE"))
                    throw new JdbcsqlException("Invalid set debug syntax");
            }
            if(onOff.equals("ON"))
            {
                if(debugFile == null)
                    debugFile = "jdbcdebug.log";
                // The writer goes to the driver's trace facility and is opened in append mode.
                OdxCLJTrace.setLogWriter(new PrintWriter(
                    new FileWriter(getAbsolutePath(debugFile), true)));
            }
            else if(onOff.equals("OFF"))
            {
                // A null writer turns driver tracing off.
                OdxCLJTrace.setLogWriter(null);
            }
            else
            {
                throw new JdbcsqlException("Invalid set debug syntax");
            }
        }
        else if(option.equals("$QA"))
        {
            qaMode(parseOnOff(value, "$QA"));
        }
        else if(option.equals("DEFAULTS"))
        {
            setDefaults();
        }
        else if(option.equals("QUALIFY_COUNTS"))
        {
            parseQualifyCounts(value);
        }
        else if(option.equals("HEX"))
        {
            parseHex(value);
        }
        else if(option.equals("NULL_INDICATORS"))
        {
            parseNullIndicators(value);
        }
        else if(option.equals("MULTILINE"))
        {
            parseMultiLine(value);
        }
        else if(option.equals("EXPLAIN"))
        {
            parseExplain(value);
        }
        else if(option.equals("AUTOEXPLAIN"))
        {
            m_autoexplain = parseOnOff(value, "AUTOEXPLAIN");
        }
        else
        {
            // Any other option must be a known server setting; the error shows the whole text the
            // user gave.
            boolean valid = false;
            for(String s : SETTINGS)
            {
                if(option.equals(s))
                {
                    valid = true;
                    break;
                }
            }
            if(!valid)
            {
                throw new JdbcsqlException(String.format(
                    "Unrecognized SET option [%s].  Type HELP for list of SET options", options));
            }
            else
            {
                // AUTOFETCH is also tracked on the client, since it decides whether SELECT results
                // are printed.
                if(option.equals("AUTOFETCH"))
                    m_autoFetch = parseOnOff(value, "AUTOFETCH");
                // The option text is sent as the user wrote it, after "set ".
                if(m_conn != null)
                {
                    startJdbcTimer();
                    m_stmt.execute("set " + options);
                    stopJdbcTimer();
                }
                // Recorded even when not connected, so it applies to the next connection; repeats
                // are kept in order, so the last one wins on replay.
                if(m_setCommands == null)
                    m_setCommands = new ArrayList<String>();
                m_setCommands.add("set " + options);
            }
        }
    }

    /**
     * Runs the USE files as child instances, at most fileThreads at once, each child getting
     * threadsPerFile workers. The main thread starts children as semaphore permits free up and
     * redraws progress while it waits, then waits for all children. Under the exit policy the
     * first child error cancels the others, and a summary is printed only when no error stopped
     * the run.
     */
    private void executeUse(boolean benchmark, int progress, int fileThreads,
        int threadsPerFile, int numberOfRepeats, boolean timer,
        boolean timerOnly)
    {
        long startTime = System.currentTimeMillis();
        // Files times repeats; 3 files repeated twice give 6 children, run in the order a, b, c,
        // a, b, c.
        int totalFiles = m_useFiles.size() * numberOfRepeats;
        jdbcsql import_files[] = new jdbcsql[totalFiles];
        char line[] = new char[LINEWIDTH];

        // Counts uses of each log name so that repeated files get distinct logs.
        Map<String,Integer> nameCounts = new HashMap<String,Integer>(totalFiles);
        List<File> files = m_useFiles;
        if(numberOfRepeats > 1)
        {
            files = new ArrayList<File>();
            for(int i=0; i<numberOfRepeats; ++i)
            {
                for(int j=0; j<m_useFiles.size(); ++j)
                {
                    files.add(m_useFiles.get(j));
                }
            }
        }

        for(int i=0; i<totalFiles; i++)
        {
            File useFile = files.get(i);
            String logFileName = "log" + File.separator + useFile.getName();
            Integer count = nameCounts.get(logFileName);
            int index = count == null ? 1 : count + 1;
            nameCounts.put(logFileName, index);
            if(index != 1)
                logFileName = String.format("%s%d", logFileName, index);
            import_files[i] = new jdbcsql();
            import_files[i].useFile(useFile, new File(getAbsolutePath(logFileName)),
                this, benchmark, threadsPerFile, timer, timerOnly);
            import_files[i].runType(RUN_USE_FILE);
            // Every log sits in the same directory, so it is created once, from the first child.
            if(i == 0 && !benchmark)
            {
                import_files[i].logFile().getParentFile().mkdirs();
            }
        }
        // Permits equal the number of files that may run at once; each child releases its permit
        // when its run() ends.
        Semaphore semaphore = new Semaphore(fileThreads, true);
        Thread[] importThreads = new Thread[totalFiles];
        int threadsWaiting = 0;
        boolean gotError = false;
        // Progress is only drawn when stdout is a terminal.
        boolean hasConsole = (OdxCLJNative.isTTY(1));
        // Title line for the full progress display.
        String useCommand = formatUseCommand(benchmark, fileThreads, threadsPerFile);
        // The simple display keeps one header and rewrites one line under it; the full display
        // redraws the whole screen.
        if(progress != PROGRESS_FULL)
            printProgressHeader(line);
        // threadsWaiting counts the children started so far, in list order.
        while(!gotError && threadsWaiting < totalFiles)
        {
            try
            {
                // The wait times out every TIMEOUT so progress is redrawn, and errors are checked,
                // while every slot is busy.
                if(!semaphore.tryAcquire(TIMEOUT, TimeUnit.MILLISECONDS))
                {
                    if(hasConsole)
                    {
                        if(progress == PROGRESS_FULL)
                        {
                            printFullProgress(useCommand, import_files, startTime,
                                totalFiles, threadsWaiting, threadsPerFile, line);
                        }
                        else
                        {
                            printSimpleProgress(import_files, startTime,
                                totalFiles, threadsWaiting, line);
                        }
                    }
                    if(m_onError == ON_ERROR_EXIT)
                        gotError = checkForError(import_files, threadsWaiting);
                    continue;
                }
            }
            catch(InterruptedException ex)
            {
                // An interrupt while waiting ends this USE at once, without waiting for children
                // already started.
                return;
            }
            // The child gets the semaphore so that it can release its own permit.
            import_files[threadsWaiting].semaphore(semaphore);
            import_files[threadsWaiting].startRunTime(System.currentTimeMillis());
            importThreads[threadsWaiting] = new Thread(import_files[threadsWaiting]);
            importThreads[threadsWaiting++].start();
            if(hasConsole)
            {
                if(progress == PROGRESS_FULL)
                {
                    printFullProgress(useCommand, import_files, startTime,
                        totalFiles, threadsWaiting, threadsPerFile, line);
                }
                else
                {
                    printSimpleProgress(import_files, startTime, totalFiles,
                        threadsWaiting, line);
                }
            }
            if(m_onError == ON_ERROR_EXIT)
                gotError = checkForError(import_files, threadsWaiting);
        }
        // After the last start, each pass clears the finished children and waits on one still
        // running.
        while(!gotError)
        {
            int joinThread = -1;
            for(int i=0; i<threadsWaiting; i++)
            {
                if(importThreads[i] != null)
                {
                    if(import_files[i].exit())
                    {
                        importThreads[i] = null;
                    }
                    else
                    {
                        joinThread = i;
                    }
                }
            }
            // -1 means every started child has set its exit flag.
            if(joinThread == -1)
                break;
            if(hasConsole)
            {
                if(progress == PROGRESS_FULL)
                {
                    printFullProgress(useCommand, import_files, startTime,
                        totalFiles, threadsWaiting, threadsPerFile, line);
                }
                else
                {
                    printSimpleProgress(import_files, startTime, totalFiles,
                        threadsWaiting, line);
                }
            }
            try
            {
                // The join has a timeout so progress keeps being redrawn while a long file runs.
                importThreads[joinThread].join(TIMEOUT);
            }
            catch(Exception ignore) { }
            if(m_onError == ON_ERROR_EXIT)
                gotError = checkForError(import_files, threadsWaiting);
        }
        // After an error, every started child is waited for in full and the session then ends.
        if(gotError)
        {
            for(int i=0; i<threadsWaiting; i++)
            {
                if(importThreads[i] != null)
                {
                    try { importThreads[i].join(); }
                    catch(Exception ignore) { }
                }
            }
            m_exit = true;
        }
        else
        {
            // Redraws the final simple progress line before the summary.
            if(progress != PROGRESS_FULL)
            {
                printSimpleProgress(import_files, startTime, totalFiles,
                    threadsWaiting, line);
            }
            printSummary(hasConsole, progress, useCommand, import_files, startTime,
                totalFiles, fileThreads, threadsPerFile, line);
        }
    }

    /**
     * Prints more rows from the open result set: one by default, a count such as "fetch 5", or
     * every remaining row for ALL or 0.
     */
    private void executeFetch(String option) throws Exception
    {
        int maxRows = 1;
        if(m_rs == null)
            throw new JdbcsqlException("The requested option is not valid for oacursorinfo (No active select on cursor)");
        if(option != null && option.length() != 0)
        {
            option = option.toUpperCase();
            // 0 tells printResultSet to print until the rows run out.
            if(option.equals("ALL"))
            {
                maxRows = 0;
            }
            else
            {
                try
                {
                    maxRows = Integer.parseInt(option);
                    if(maxRows < 0)
                        throw new JdbcsqlException("Parse error: Expected number or ALL after FETCH");
                }
                catch(Exception ex)
                {
                    throw new JdbcsqlException("Parse error: Expected number or ALL after FETCH");
                }
            }
        }
        printResultSet(maxRows);
    }

    /**
     * Sleeps the given whole seconds and confirms it; text that is not a number is reported as a
     * parse error.
     */
    private void executeSleep(String options) throws Exception
    {
        int seconds;
        try
        {
            seconds = Integer.parseInt(options);
            // Thread.sleep rejects a negative time, and that exception is also shown as the parse
            // error.
            if(seconds != 0)
                Thread.sleep(seconds * 1000);
            printString("Slept %d second%s", seconds, (seconds != 1 ? "s" : ""));
        }
        catch(Exception ex)
        {
            printString("Parse error: Expected seconds after SLEEP");
        }
    }

    /**
     * Copies the lines of a child process's output to the console on its own thread, so the
     * process cannot block on a full pipe while the caller waits for it.
     */
    public class ShellOutputConsumer implements Runnable
    {
        private BufferedReader m_reader;

        public ShellOutputConsumer(InputStream is)
        {
            m_reader = new BufferedReader(new InputStreamReader(is));
        }

        public void run()
        {
            try
            {
                String line;
                while((line = m_reader.readLine()) != null)
                    System.out.println(line);
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Runs the command through the platform shell. Standard output and standard error are copied
     * to the console, and the call waits for the command to finish.
     */
    private void executeShellCommand(String command) throws Exception
    {
        String shell[] = new String[3];
        // Windows hosts use cmd.exe /C and every other host uses /bin/sh -c, with the whole
        // command as one argument.
        if(System.getProperty("os.name").toLowerCase().contains("win"))
        {
            shell[0] = "cmd.exe";
            shell[1] = "/C";
        }
        else
        {
            shell[0] = "/bin/sh";
            shell[1] = "-c";
        }
        shell[2] = command;
        // Error output is merged into standard output, so a single reader gets both.
        Process process = new ProcessBuilder(shell).redirectErrorStream(true).start();
        Thread consumer = new Thread(new ShellOutputConsumer(process.getInputStream()));
        consumer.start();
        process.waitFor();
        // Joining the reader makes all output appear before the next prompt; the output goes to
        // the console even when a log is open.
        consumer.join();
    }

    /**
     * Rebuilds the USE line for the full display: files plus benchmark, FILES and THREADS when
     * they are not the defaults, such as "> use a.sql with benchmark,files=2".
     */
    private String formatUseCommand(boolean benchmark, int fileThreads,
        int threadsPerFile)
    {
        StringBuilder useCommandLine = new StringBuilder("> use ");
        useCommandLine.append(m_useCommand);
        if(benchmark || fileThreads != 1 || threadsPerFile != 1)
        {
            useCommandLine.append(" with ");
            if(benchmark)
                useCommandLine.append("benchmark,");
            if(fileThreads != 1)
                useCommandLine.append(String.format("files=%d,", fileThreads));
            if(threadsPerFile != 1)
                useCommandLine.append(String.format("threads=%d,", threadsPerFile));
            // Drops the comma left after the last option.
            useCommandLine.setLength(useCommandLine.length() - 1);
        }
        return(useCommandLine.toString());
    }

    /**
     * Looks for the first started child with an error and cancels every other started child that
     * has not finished; returns whether an error was found.
     */
    private boolean checkForError(jdbcsql[] import_files,
        int threadsWaiting)
    {
        boolean gotError = false;
        for(int errorIndex=0; errorIndex<threadsWaiting; ++errorIndex)
        {
            if(import_files[errorIndex].error())
            {
                gotError = true;
                for(int stopIndex=0; stopIndex<threadsWaiting; stopIndex++)
                {
                    if(stopIndex != errorIndex &&
                        !import_files[stopIndex].exit())
                    {
                        // cancel() sets the target's error flag, which stops its file and workers.
                        import_files[stopIndex].cancel();
                    }
                }
                break;
            }
        }
        return(gotError);
    }

    /**
     * Prints an empty line, the column titles, and a dash line of LINEWIDTH characters after one
     * blank.
     */
    private void printProgressHeader(char line[])
    {
        System.out.println();
        System.out.println(" File          Progress                                         Count   Elapsed");
        System.out.print(' ');
        Arrays.fill(line, '-');
        System.out.println(line);
    }

    /**
     * Redraws one progress line in place, starting with '\r'. With at most 40 files each file has
     * a cell: '=' finished, '*' running, blank queued. With more, the bar shows the finished share
     * with the percentage written in the middle; the count is the sum of the children's counts.
     */
    private void printSimpleProgress(jdbcsql[] import_files, long startTime,
        int totalFiles, int threadsWaiting, char[] line)
    {
        Arrays.fill(line, ' ');
        int completed = 0;
        int total = 0;
        for(int i=0; i<threadsWaiting; i++)
        {
            jdbcsql child = import_files[i];
            boolean exit = child.exit();
            total += child.count();
            if(exit)
                completed++;
            // Cells for files not started yet stay blank from the fill above.
            if(totalFiles <= GRAPHWIDTH)
                line[i] = (exit) ? '=' : '*';
        }

        String completedStr = String.format("(%d/%d)", completed, totalFiles);
        String graph;
        if(totalFiles <= GRAPHWIDTH)
        {
            graph = String.format("[%s]", String.valueOf(line, 0, totalFiles));
        }
        else
        {
            // Share of finished files: 20 of 80 gives round(0.25*40) = 10 cells.
            int pixelCount = Math.round(
                ((float)completed/totalFiles) * GRAPHWIDTH);
            // At least one cell is drawn even when nothing has finished.
            if(pixelCount == 0)
                pixelCount = 1;
            Arrays.fill(line, 0, pixelCount, '=');
            int percent = (int)(((float)completed/totalFiles) * 100);
            String percentStr = String.format(" %2d%% ", percent);
            // The percentage text starts at cell 19, so " 25% " takes cells 19 to 23; " 100% " is
            // one character longer and starts at 18.
            percentStr.getChars(0, percentStr.length(),
                line, (percent == 100) ? 18 : 19);
            graph = String.format("[%s]", String.valueOf(line, 0, GRAPHWIDTH));
        }
        // Columns: completed/total, the bar, the total count and the elapsed time rounded to
        // seconds.
        System.out.printf("\r %-13.13s%-42s%,13d%10s", completedStr, graph, total,
            formatElapsed(System.currentTimeMillis()-startTime, false));
    }

    /**
     * Clears the screen and draws one bar per running child from its count against its total, then
     * a line with the completed, running and queued files and the busy threads.
     */
    private void printFullProgress(String useCommand, jdbcsql[] import_files,
        long startTime, int totalFiles, int threadsWaiting, int threadCount,
        char[] line)
    {
        // The native helper clears the screen before each redraw.
        OdxCLJNative.clearScreen();
        System.out.println(useCommand);
        printProgressHeader(line);
        int completed = 0;
        for(int i=0; i<threadsWaiting; i++)
        {
            jdbcsql child = import_files[i];
            if(child.exit())
            {
                completed++;
            }
            else
            {
                int pixelCount = 0;
                int count = 0;
                // A child that has not counted its file yet shows a one-cell bar and a count of 1.
                if(child.totalCount() != 0)
                {
                    pixelCount = Math.round(
                        ((float)child.count()/child.totalCount()) * GRAPHWIDTH);
                    count = child.count();
                }
                if(pixelCount == 0)
                    pixelCount = 1;
                if(count == 0)
                    count = 1;
                Arrays.fill(line, ' ');
                Arrays.fill(line, 0, pixelCount, '=');
                if(child.totalCount() != 0)
                {
                    int percent = (int)(((float)count/child.totalCount()) * 100);
                    String percentStr = String.format(" %2d%% ", percent);
                    // A count of 50 out of 200 gives 10 cells and " 25% " written at cell 19.
                    percentStr.getChars(0, percentStr.length(),
                        line, (percent == 100) ? 18 : 19);
                }
                System.out.printf(" %-13s|%-40s|%,13d %9s%n", child.logFile().getName(),
                    String.valueOf(line, 0, GRAPHWIDTH), count,
                    formatElapsed(System.currentTimeMillis() - child.startRunTime(), false));
            }
        }
        // Busy threads are the running files times the workers per file.
        String result = String.format("Completed: %d   Running: %d   Queued: %d   Threads: %d",
            completed, threadsWaiting-completed, totalFiles-threadsWaiting,
            (threadsWaiting-completed)*threadCount);
        System.out.print(' ');
        Arrays.fill(line, '-');
        System.out.println(line);
        System.out.printf(" %-63s     %10s%n", result,
            formatElapsed(System.currentTimeMillis() - startTime, false));
        System.out.println();
    }

    /**
     * Prints a timeline with each file's run as a bar across 40 cells, the total count and time,
     * and rates per second overall and per thread. The per-file lines appear only for 40 files or
     * fewer.
     */
    private void printSummary(boolean hasConsole, int progress,
        String useCommand, jdbcsql[] import_files, long startTime, int totalFiles,
        int fileThreads, int threadCount, char[] line)
    {
        if(progress == PROGRESS_FULL)
        {
            if(hasConsole)
                OdxCLJNative.clearScreen();
            System.out.println(useCommand);
            printProgressHeader(line);
        }
        else
        {
            // In simple mode the progress line is overwritten when per-file lines follow, and kept
            // when they do not.
            if(totalFiles <= GRAPHWIDTH)
                System.out.print("\r");
            else
                System.out.println();
        }
        long totalElapsed = System.currentTimeMillis() - startTime;
        // Milliseconds per cell: a run of 8000 ms gives 200 ms per cell.
        float scaleFactor = totalElapsed/((float)GRAPHWIDTH);
        int total = 0;
        long realElapsed = 0;
        for(jdbcsql child : import_files)
        {
            // A file that ran from 1000 to 3000 ms after the start covers cells 5 to 15 at 200 ms
            // per cell.
            int from = (int)((child.startRunTime()-startTime)/scaleFactor);
            int to = (int)((child.stopRunTime()-startTime)/scaleFactor);
            long elapsed = child.stopRunTime() - child.startRunTime();
            if(totalFiles <= GRAPHWIDTH)
            {
                Arrays.fill(line, ' ');
                // A run shorter than one cell is shown as a single '-'.
                if(from == to)
                    line[from] = '-';
                else
                    Arrays.fill(line, from, to, '=');
                System.out.printf(" %-13s %-40s %,13d %9s%n", child.logFile().getName(),
                    new String(line, 0, GRAPHWIDTH), child.count(), formatElapsed(elapsed,
                    false));
            }
            total += child.count();
            // Thread time is each file's time times its workers, so the per-thread rate divides by
            // all the time threads were busy.
            realElapsed += elapsed * threadCount;
        }
        String totalString = String.format("Total (%d files)", totalFiles);
        // Counts per second over the whole run: 5000 counts in 2500 ms give "2,000".
        String perSecond = String.format("%,d", Math.round(total/(totalElapsed/1000F)));
        // The per-thread number is padded to the width of the per-second text so the two lines
        // line up.
        String perThread = String.format(String.format("%%,%dd", perSecond.length()),
            Math.round(total/(realElapsed/1000F)));
        System.out.print(' ');
        Arrays.fill(line, '-');
        System.out.println(line);
        System.out.printf(" %-53s  %,13d %9s%n", totalString, total,
            formatElapsed(totalElapsed, false));
        System.out.println();
        System.out.printf(" %s per second%n", perSecond);
        System.out.printf(" %s per second per thread%n%n", perThread);
    }

    /**
     * Formats milliseconds as h:mm:ss, m:ss.mmm or s.mmm when milliseconds are wanted, otherwise
     * as h:mm:ss or m:ss rounded to the nearest second. 61500 gives "1:01.500" or "1:02", and
     * 3,725,000 gives "1:02:05".
     */
    public String formatElapsed(long elapsed, boolean needMilliseconds)
    {
        // A negative time, such as a stop before any start, shows as zero.
        if(elapsed < 0)
            return(needMilliseconds ? "0.000" : "0:00");
        // Adds half a second so that cutting off the milliseconds rounds to the nearest second.
        if(!needMilliseconds)
            elapsed += 500;
        // Once hours are present, milliseconds are dropped even if needMilliseconds is set.
        int hours = (int)(elapsed/(60 * 60 * 1000));
        elapsed %= (60 * 60 * 1000);
        int minutes = (int)(elapsed/(60 * 1000));
        elapsed %= (60 * 1000);
        int seconds = (int)(elapsed/1000);
        int milliseconds = (int)(elapsed%1000);
        if(hours > 0)
        {
            return(String.format("%d:%02d:%02d", hours, minutes, seconds));
        }
        else if(minutes > 0)
        {
            return(needMilliseconds ? String.format("%d:%02d.%03d", minutes, seconds, milliseconds) :
                String.format("%d:%02d", minutes, seconds));
        }
        else
        {
            return(needMilliseconds ? String.format("%d.%03d", seconds, milliseconds) :
                String.format("0:%02d", seconds));
        }
    }

    /**
     * Removes a trailing "WITH COLUMN" from a SELECT: "select a from t with column" becomes
     * "select a from t ". Only a last WITH followed by exactly COLUMN is removed.
     */
    private String removeColumnOption(String sql)
    {
        String upSql = sql.toUpperCase();
        int with = upSql.lastIndexOf("WITH ");
        if(with != -1)
        {
            String option = upSql.substring(with+5).trim();
            if(option.equals("COLUMN"))
                sql = sql.substring(0, with);
        }
        return(sql);
    }

    /**
     * Adds options to an existing WITH clause or starts one; the check is on the last "WITH "
     * anywhere in the text.
     */
    private String addOptions(String statement, String options)
    {
        String newSQL;
        if(statement.toUpperCase().lastIndexOf("WITH ") == -1)
        {
            newSQL = statement + " with ";
        }
        else
        {
            newSQL = statement + " ";
        }
        newSQL += options;
        return(newSQL);
    }

    /**
     * Prints the first column of each plan row, with NULL as an empty line.
     */
    private void displayExplain() throws Exception
    {
        while(true)
        {
            startJdbcTimer();
            boolean isRows = m_rs.next();
            stopJdbcTimer();
            if(!isRows)
                break;
            String text = m_rs.getString(1);
            if(m_rs.wasNull())
                text = "";
            printString(text);
        }
    }

    // Prints the update count of the last statement.
    private void displayCountResult(SqlStmt sql) throws Exception
    {
        startJdbcTimer();
        int rows = m_stmt.getUpdateCount();
        stopJdbcTimer();
        // A negative update count means the statement produced neither rows nor a count.
        if(rows < 0)
        {
            printString("No result set.");
        }
        else
        {
            switch(sql.Type)
            {
            case SQL_CREATE_SEGMENT:
                printString("Segment %s created with %,d row%s", sql.Table, rows,
                    (rows != 1 ? "s" : ""));
                break;
            case SQL_DELETE:
                printString("%,d row%s deleted from %s", rows,
                    (rows != 1 ? "s" : ""), sql.Table);
                break;
            case SQL_EXPORT:
                printString("%,d row%s exported to %s", rows,
                    (rows != 1 ? "s" : ""), (m_qaMode ? "<filename>" : sql.Table));
                break;
            case SQL_INSERT:
                printString("%,d row%s inserted into %s", rows,
                    (rows != 1 ? "s" : ""), sql.Table);
                break;
            case SQL_QUALIFY:
            case SQL_JOIN:
                StringBuilder result;
                long parentRows = 0;
                long preintersect = 0;
                // QUALIFY and JOIN share the formatting and differ only in the verb.
                boolean qualify = (sql.Type == StmtType.SQL_QUALIFY);
                result = new StringBuilder();
                result.append(String.format("%,d %s", rows, sql.Table));
                // The parent count comes from the driver's own statement class, so m_stmt must be
                // the driver's statement.
                if(m_parentCount)
                {
                    startJdbcTimer();
                    parentRows = ((OdxJDBCStatement)m_stmt).getParentCount();
                    stopJdbcTimer();
                    // The parent count is shown when PARENT was set explicitly and there is no
                    // owner, the owner differs from the target, or the counts differ; or when the
                    // owner differs from the target and the counts differ or no rows qualified.
                    // For "qualify (orders) customers" with 10 rows and 25 parents the line gets
                    // "(25 ORDERS)".
                    if((m_parentCountSpecified && (sql.OwnerTable == null ||
                        !sql.OwnerTable.equals(sql.Table) ||
                        rows != parentRows)) ||
                        ((sql.OwnerTable != null &&
                        !sql.OwnerTable.equals(sql.Table)) &&
                        (rows != parentRows || rows == 0)))
                    {
                        result.append(String.format(" (%,d %s)", parentRows,
                            (sql.OwnerTable == null ? "Parent" : sql.OwnerTable)));
                    }
                }
                // The pre-intersect count is shown whenever it was asked for.
                if(m_preintersectCount)
                {
                    startJdbcTimer();
                    preintersect = ((OdxJDBCStatement)m_stmt).getPreIntersectCount();
                    stopJdbcTimer();
                    result.append(String.format(" (%,d Pre-intersect)", preintersect));
                }
                if(rows == 1)
                {
                    printString("%s record %s", result.toString(),
                        (qualify ? "qualifies" : "joins"));
                }
                else
                {
                    printString("%s records %s", result.toString(),
                        (qualify ? "qualify" : "join"));
                }
                break;
            case SQL_SELECT_INTO:
                printString("%,d row%s inserted into %s", rows,
                    (rows != 1 ? "s" : ""), sql.Table);
                break;
            case SQL_UPDATE:
                printString("%,d row%s updated in %s", rows,
                    (rows != 1 ? "s" : ""), sql.Table);
                break;
           default:
                printString("%,d row%s affected", rows, (rows != 1) ? "s" : "");
                break;
            }
        }
    }

    /**
     * Runs one server statement. SqlStmt classifies it, EXPLAIN forms are rewritten into the plan
     * request, the previous result set is closed, and whitespace is packed before sending. The
     * reply is a message chosen by statement type, an update count, plan rows or a paged result
     * set; a failure applies the error policy.
     */
    private void executeSql(String sql) throws Exception
    {
        try
        {
            if(m_timer)
                m_startTimer = System.currentTimeMillis();
            // The type comes from the text as typed, before any rewriting.
            SqlStmt stmt = new SqlStmt(sql);
            // The WITH COLUMN clause is removed from SELECT text before it is sent.
            if(stmt.Type == StmtType.SQL_SELECT)
                sql = removeColumnOption(sql);
            // With AUTOEXPLAIN, statements that read or produce rows are explained instead of run.
            if(m_autoexplain && (stmt.Type == StmtType.SQL_CREATE_SEGMENT ||
                stmt.Type == StmtType.SQL_EXPORT ||
                stmt.Type == StmtType.SQL_JOIN ||
                stmt.Type == StmtType.SQL_QUALIFY ||
                stmt.Type == StmtType.SQL_SELECT ||
                stmt.Type == StmtType.SQL_SELECT_INTO))
            {
                stmt.Type = StmtType.SQL_EXPLAIN;
                sql = "EXPLAIN " + sql;
            }
            if(stmt.Type == StmtType.SQL_EXPLAIN)
            {
                int pageWidth = 80;
                // An empty string when no EXPLAIN options were set.
                String explainString = (m_explain == null ? "" : m_explain);
                // Replace the leading EXPLAIN keyword with $EXPLAINPLAN.
                sql = "$EXPLAINPLAN" + addOptions(sql,
                    String.format("oaexplainplan:PAGEWIDTH=%d oaexplainplan:TERMINATION=%s %s%s",
                    pageWidth, (m_termination ? "ON" : "OFF"), explainString,
                    (m_qaMode ? " oaexplainplan:$QA DETAILS ADDIN" : ""))).trim().substring(7);
            }
            startJdbcTimer();
            // Only the newest statement's rows can be fetched; the previous result set is closed
            // here.
            if(m_rs != null)
            {
                m_rs.close();
                m_rs = null;
            }
            // execute returns true when the statement produced a result set, which is then kept
            // for printing and FETCH.
            if(m_stmt.execute(packSQL(sql)))
                m_rs = m_stmt.getResultSet();
            stopJdbcTimer();
            // Messages use the target name found by SqlStmt, upper-cased except for EXPORT.
            switch(stmt.Type)
            {
            case SQL_CREATE_SEGMENT:
            case SQL_DELETE:
            case SQL_EXPORT:
            case SQL_INSERT:
            case SQL_QUALIFY:
            case SQL_JOIN:
            case SQL_SELECT_INTO:
            case SQL_UPDATE:
                displayCountResult(stmt);
                break;
            case SQL_ATTACH_DATABASE:
                printString("Database %s attached", stmt.Table);
                break;
            case SQL_ATTACH_SEGMENT:
                printString("Segment %s attached", stmt.Table);
                break;
            case SQL_ATTACH_TABLE:
                printString("Table %s attached", stmt.Table);
                break;
            case SQL_CREATE_TABLE:
                printString("%s table %s created", (stmt.Permanent ? "Permanent" : "Temporary"),
                    stmt.Table);
                break;
            case SQL_DETACH_DATABASE:
                printString("Database %s detached", stmt.Table);
                break;
            case SQL_DETACH_SEGMENT:
                printString("Segment %s detached", stmt.Table);
                break;
            case SQL_DETACH_TABLE:
                printString("Table %s detached", stmt.Table);
                break;
            case SQL_DROP_SEGMENT:
                printString("Segment %s dropped", stmt.Table);
                break;
            case SQL_DROP_TABLE:
                printString("%s table %s dropped", (stmt.Permanent ? "Permanent" : "Temporary"),
                    stmt.Table);
                break;
            case SQL_EXPLAIN:
                if(m_rs == null)
                    displayCountResult(stmt);
                else
                    displayExplain();
                break;
            case SQL_REMOVE:
                printString("File %s removed", (m_qaMode ? "<filename>" : stmt.Table));
                break;
            case SQL_SELECT:
                // With AUTOFETCH off the rows stay unread for FETCH.
                if(!m_autoFetch)
                {
                    printString("Select statement processed");
                    break;
                }
                else if(m_rs == null)
                {
                    displayCountResult(stmt);
                    break;
                }
                // Result listings are paged unless the page length is 0; printResultSet(0) prints
                // every row.
                m_skipPrompt = (m_pageLength == 0);
                printResultSet(0);
                break;
            case SQL_SETENV:
                printString("Environment variable set");
                break;
            // Other statements print their rows when they return any, or their update count.
            default:
                if(m_rs == null)
                    displayCountResult(stmt);
                else
                {
                    m_skipPrompt = (m_pageLength == 0);
                    printResultSet(0);
                }
                break;
            }
            if(m_timer)
                m_stopTimer = System.currentTimeMillis();
        }
        catch(Exception ex)
        {
            // Catches failures of the statement itself and of printing its result.
            stopJdbcTimer();
            setErrorsFlag();
            printException(ex);
        }
    }

    /**
     * Applies the error policy: abort and exit set the error flag that stops the current file or
     * run; continue skips to the next test directive in a file that has directives, and otherwise
     * changes nothing.
     */
    private void setErrorsFlag()
    {
        if(m_onError == ON_ERROR_ABORT || m_onError == ON_ERROR_EXIT)
        {
            m_error = true;
        }
        else if(m_testDirExist)
        {
            // Otherwise we skip to next <test>
            m_skipInput = true;
       }
    }

    /**
     * Statement kinds that choose the message printed after a statement runs.
     */
    enum StmtType
    {
        SQL_OTHER,
        SQL_ATTACH_DATABASE,
        SQL_ATTACH_SEGMENT,
        SQL_ATTACH_TABLE,
        SQL_CREATE_SEGMENT,
        SQL_CREATE_TABLE,
        SQL_DELETE,
        SQL_DETACH_DATABASE,
        SQL_DETACH_SEGMENT,
        SQL_DETACH_TABLE,
        SQL_DROP_SEGMENT,
        SQL_DROP_TABLE,
        SQL_EXPLAIN,
        SQL_EXPORT,
        SQL_INSERT,
        SQL_JOIN,
        SQL_QUALIFY,
        SQL_REMOVE,
        SQL_SELECT,
        SQL_SELECT_INTO,
        SQL_SETENV,
        SQL_UPDATE
    }

    /**
     * Finds a statement's kind and target from its upper-cased text. Table is the target without
     * any database prefix; OwnerTable is the parent for QUALIFY and JOIN and the full INTO name
     * for SELECT INTO.
     */
    class SqlStmt
    {
        public StmtType Type = StmtType.SQL_OTHER;
        /**
         * Both names keep the upper case of the parsed text, except EXPORT, which reads the file
         * name from the original text.
         */
        public String OwnerTable;
        public String Table;
        public boolean Permanent;

        /**
         * Original text, used only by parseExport to keep the case of the file name.
         */
        private String m_origSql;

        /**
         * Dispatches on the first word after any leading '(' characters; an unknown word leaves
         * SQL_OTHER.
         */
        public SqlStmt(String sql)
        {
            m_origSql = sql;
            String upSql = m_origSql.trim().toUpperCase();
            int i;
            // "((select a from t" is parsed from "select a from t".
            for(i=0; i<upSql.length() && upSql.charAt(i) == '('; i++);
            if(i != 0)
                upSql = upSql.substring(i);
            int firstBlank = upSql.indexOf(' ');
            String firstWord;
            if(firstBlank != -1)
                firstWord = upSql.substring(0, firstBlank).trim();
            else
                firstWord = upSql;
            Type = StmtType.SQL_OTHER;
            if(firstWord.equals("ATTACH")) {
                parseAttach(upSql);
            } else if(firstWord.equals("CREATE")) {
                parseCreate(upSql);
            } else if(firstWord.equals("DELETE")) {
                parseDelete(upSql);
            } else if(firstWord.equals("DETACH")) {
                parseDetach(upSql);
            } else if(firstWord.equals("DROP")) {
                parseDrop(upSql);
            } else if(firstWord.equals("EXPLAIN")) {
                parseExplain(upSql);
            } else if(firstWord.equals("EXPORT")) {
                parseExport(upSql);
            } else if(firstWord.equals("INSERT")) {
                parseInsert(upSql);
            } else if(firstWord.equals("JOIN")) {
                parseJoin(upSql);
            } else if(firstWord.equals("QUALIFY")) {
                parseQualify(upSql);
            } else if(firstWord.equals("REMOVE")) {
                parseRemove(upSql);
            } else if(firstWord.equals("SELECT")) {
                parseSelect(upSql);
            } else if(firstWord.equals("SETENV")) {
                Type = StmtType.SQL_SETENV;
            } else if(firstWord.equals("UPDATE")) {
                parseUpdate(upSql);
            }
        }

        /**
         * Walks the tokens after "ATTACH ": an optional INDEX or DATA, then SEGMENT or TABLE
         * followed by the name, or DATABASE or OST followed by "source AS name". "ATTACH TABLE
         * DB.T1" gives ATTACH_TABLE and T1; "ATTACH DATABASE X AS Y" gives Y.
         */
        private void parseAttach(String upSql)
        {
            // Drops the seven characters of "ATTACH ".
            String attach = upSql.substring(7).trim();
            List<String> items = parseKeywords(attach);
            int itemCount = items.size();
            int itemCol = 0;
            String item;
            // itemCol is the grammar position; i moves only when a token is used, so an optional
            // word that is missing leaves the same token for the next position.
            next_item:
            for(int i=0; i<itemCount;)
            {
                item = items.get(i);
                switch(itemCol)
                {
                case 0:
                    if(item.equals("INDEX"))
                    {
                        i++;
                    }
                    else
                    {
                        if(item.equals("DATA"))
                            i++;
                    }
                    itemCol++;
                    break;
                // SEGMENT and TABLE take the name from the next token; any other word stops with
                // the type unchanged.
                case 1:
                    if(item.equals("SEGMENT")) {
                        Type = StmtType.SQL_ATTACH_SEGMENT;
                        i++;
                    } else if(item.equals("TABLE")) {
                        Type = StmtType.SQL_ATTACH_TABLE;
                        i++;
                    } else if(item.equals("DATABASE") || 
                        item.equals("OST"))
                    {
                        // For the DATABASE and OST forms the text after the keyword is searched
                        // for the source name and the "AS " that follows it.
                        String table = attach;
                        if(item.equals("DATABASE"))
                        {
                            Type = StmtType.SQL_ATTACH_DATABASE;
                            table = attach.substring(9).trim();
                        }
                        else
                        {
                            Type = StmtType.SQL_ATTACH_TABLE;
                            table = attach.substring(4).trim();
                        }
                        // A quoted source ends at the next quote; otherwise at the next blank.
                        char delim = ' ';
                        if(table.charAt(0) == '\"')
                            delim = '\"';
                        int nextDelim = table.indexOf(delim);
                        if(nextDelim == -1)
                            break next_item;
                        attach = table.substring(nextDelim + 1).trim();
                        if(!attach.startsWith("AS "))
                            break next_item;
                        // The name after "AS " is cut at its first blank and its database prefix
                        // dropped.
                        Table = removeDBName(parseTable(attach.substring(3).trim()));
                        break next_item;
                    } else {
                        break next_item;
                    }
                    itemCol++;
                    break;
                case 2:
                    Table = removeDBName(item);
                    break next_item;
                }
            }
        }

        /**
         * Walks the tokens after "CREATE ": optional PERMANENT or TEMPORARY, optional INDEX or
         * DATA, then SEGMENT or TABLE and the name. "CREATE PERMANENT TABLE DB.T (...)" gives
         * CREATE_TABLE, Permanent true and T.
         */
        private void parseCreate(String upSql)
        {
            String create = upSql.substring(7).trim();
            List<String> items = parseKeywords(create);
            int itemCount = items.size();
            int itemCol = 0;
            String item;
            next_item:
            for(int i=0; i<itemCount;)
            {
                item = items.get(i);
                switch(itemCol)
                {
                // Without either word Permanent stays false, so the table is reported as
                // temporary.
                case 0:
                    if(item.equals("PERMANENT"))
                    {
                        Permanent = true;
                        i++;
                    }
                    else if(item.equals("TEMPORARY"))
                    {
                        Permanent = false;
                        i++;
                    }
                    itemCol++;
                    break;
                case 1:
                    if(item.equals("INDEX"))
                    {
                        i++;
                    }
                    else
                    {
                        if(item.equals("DATA"))
                            i++;
                    }
                    itemCol++;
                    break;
                case 2:
                    if(item.equals("SEGMENT"))
                    {
                        Type = StmtType.SQL_CREATE_SEGMENT;
                        i++;
                    }
                    else if(item.equals("TABLE"))
                    {
                        Type = StmtType.SQL_CREATE_TABLE;
                        i++;
                    }
                    else
                    {
                        break next_item;
                    }
                    itemCol++;
                    break;
                case 3:
                    Table = removeDBName(item);
                    break next_item;
                }
            }
        }

        /**
         * "DELETE FROM T WHERE X=1" gives SQL_DELETE with T; without FROM the type stays
         * SQL_OTHER.
         */
        private void parseDelete(String upSql)
        {
            String del = upSql.substring(7).trim();
            if(del.startsWith("FROM "))
            {
                Table = parseTable(del.substring(5).trim());
                Type = StmtType.SQL_DELETE;
            }
        }

        /**
         * DATABASE and SEGMENT take the whole rest as the name; TABLE and OST take the first word.
         */
        private void parseDetach(String upSql)
        {
            String detach = upSql.substring(7).trim();
            if(detach.startsWith("DATABASE "))
            {
                Table = detach.substring(9).trim();
                Type = StmtType.SQL_DETACH_DATABASE;
            }
            else if(detach.startsWith("SEGMENT "))
            {
                Table = detach.substring(8).trim();
                Type = StmtType.SQL_DETACH_SEGMENT;
            }
            else if(detach.startsWith("TABLE "))
            {
                Table = parseTable(detach.substring(6).trim());
                Type = StmtType.SQL_DETACH_TABLE;
            }
            else if(detach.startsWith("OST "))
            {
                Table = parseTable(detach.substring(4).trim());
                Type = StmtType.SQL_DETACH_TABLE;
            }
        }

        /**
         * Walks the tokens after "DROP ": optional PERMANENT or TEMPORARY, SEGMENT or TABLE,
         * optional IF EXISTS, then the name. "DROP TEMPORARY TABLE IF EXISTS DB.T" gives
         * DROP_TABLE and T.
         */
        private void parseDrop(String upSql)
        {
            String drop = upSql.substring(5).trim();
            List<String> items = parseKeywords(drop);
            int itemCount = items.size();
            int itemCol = 0;
            String item;
            next_item:
            for(int i=0; i<itemCount;)
            {
                item = items.get(i);
                switch(itemCol)
                {
                case 0:
                    if(item.equals("PERMANENT"))
                    {
                        Permanent = true;
                        i++;
                    }
                    else if(item.equals("TEMPORARY"))
                    {
                        Permanent = false;
                        i++;
                    }
                    itemCol++;
                    break;
                case 1:
                    if(item.equals("SEGMENT"))
                    {
                        Type = StmtType.SQL_DROP_SEGMENT;
                        i++;
                    }
                    else if(item.equals("TABLE"))
                    {
                        Type = StmtType.SQL_DROP_TABLE;
                        i++;
                    }
                    else
                    {
                        break next_item;
                    }
                    itemCol++;
                    break;
                // Without IF the EXISTS position is skipped, so the current token is taken as the
                // name.
                case 2:
                    if(item.equals("IF"))
                    {
                        i++;
                        itemCol++;
                    }
                    else
                    {
                        itemCol += 2;
                    }
                    break;
                case 3:
                    if(item.equals("EXISTS"))
                    {
                        i++;
                    }
                    else
                    {
                        break next_item;
                    }
                    itemCol++;
                    break;
                // The name loses its database prefix.
                case 4:
                    Table = removeDBName(item);
                    break next_item;
                }
            }
        }

        private void parseExplain(String upSql)
        {
            Type = StmtType.SQL_EXPLAIN;
        }

        /**
         * The target is the file named after the last "TO ", in its original case: "export t to
         * \"Out File.txt\"" gives Out File.txt.
         */
        private void parseExport(String upSql)
        {
            // With no "TO " the statement stays SQL_OTHER.
            int i = m_origSql.toUpperCase().lastIndexOf("TO ");
            if(i == -1)
                return;
            String export = m_origSql.substring(i+3).trim();
            // A quoted name is taken up to the closing quote; an unquoted one up to the next
            // blank.
            if(export.charAt(0) == '\"')
            {
                i = export.indexOf('\"', 1);
                if(i != -1)
                    Table = export.substring(1, i);
            }
            else
            {
                i = export.indexOf(' ');
                if(i == -1)
                    Table = export;
                else
                    Table = export.substring(0, i);
            }
            Type = StmtType.SQL_EXPORT;
        }

        /**
         * "INSERT INTO T VALUES (...)" gives SQL_INSERT with T.
         */
        private void parseInsert(String upSql)
        {
            String ins = upSql.substring(7).trim();
            if(ins.startsWith("INTO "))
            {
                Table = parseTable(ins.substring(5).trim());
                Type = StmtType.SQL_INSERT;
            }
        }

        /**
         * Walks "JOIN [FROM] a USING b TO target", where the target may carry an owner in
         * parentheses: "JOIN FROM A USING B TO (P)C" gives owner P and table C, and "... TO C"
         * gives table C.
         */
        private void parseJoin(String upSql)
        {
            String join = upSql.substring(5).trim();
            List<String> items = parseKeywords(join);
            int itemCount = items.size();
            int itemCol = 0;
            String item;
            next_item:
            for(int i=0; i<itemCount;)
            {
                item = items.get(i);
                switch(itemCol)
                {
                case 0:
                    if(item.equals("FROM"))
                        i++;
                    itemCol++;
                    break;
                case 1:
                    // Could be a table.
                    i++;
                    itemCol++;
                    break;
                case 2:
                    if(item.equals("USING"))
                        i++;
                    else
                        break next_item;
                    itemCol++;
                    break;
                case 3:
                    // Could be a table.
                    i++;
                    itemCol++;
                    break;
                case 4:
                    if(item.equals("TO"))
                        i++;
                    else
                        break next_item;
                    itemCol++;
                    break;
                // "(P)" as its own token sets the owner and moves to the next token; "(P)C" holds
                // both names in one token.
                case 5:
                    if(item.charAt(0) == '(')
                    {
                        if(item.endsWith(")"))
                        {
                            OwnerTable = item.substring(1, item.length()-1);
                            i++;
                        }
                        else
                        {
                            int end = item.indexOf(')');
                            if(end != -1)
                            {
                                OwnerTable = item.substring(1, end);
                                Table = item.substring(end+1);
                                Type = StmtType.SQL_JOIN;
                            }
                            break next_item;
                        }
                    }
                    else
                    {
                        Table = item;
                        Type = StmtType.SQL_JOIN;
                        break next_item;
                    }
                    itemCol++;
                    break;
                // The token after a separate "(P)" becomes the table.
                case 6:
                    Table = item;
                    i++;
                    break next_item;
                }
            }
        }

        /**
         * Takes the table after "QUALIFY ", with an optional owner: "QUALIFY T WHERE ..." gives T,
         * and both "QUALIFY (P) T WHERE ..." and "QUALIFY (P)T ..." give owner P and table T. The
         * type is always SQL_QUALIFY.
         */
        private void parseQualify(String upSql)
        {
            String qualify = upSql.substring(8).trim();
            int blank = qualify.indexOf(' ');
            // A single word with no parenthesis is the table itself.
            if(blank == -1 && qualify.charAt(0) != '(')
            {
                Table = qualify;
            }
            else
            {
                String table = (blank == -1 ? qualify : qualify.substring(0, blank)).trim();
                // "(P)" as its own word is followed by the table; "(P)T" holds both.
                if(table.charAt(0) == '(')
                {
                    if(table.endsWith(")"))
                    {
                        OwnerTable = table.substring(1, table.length()-1);
                        qualify = qualify.substring(blank).trim();
                        blank = qualify.indexOf(' ');
                        Table = (blank == -1 ? qualify : qualify.substring(0, blank)).trim();
                    }
                    else
                    {
                        int end = table.indexOf(')');
                        if(end != -1)
                        {
                            OwnerTable = table.substring(1, end);
                            Table = table.substring(end+1);
                        }
                    }
                }
                else
                {
                    Table = table;
                }
            }
            Type = StmtType.SQL_QUALIFY;
        }

        /**
         * The first word after "REMOVE " is reported as the file removed.
         */
        private void parseRemove(String upSql)
        {
            Table = parseTable(upSql.substring(7).trim());
            Type = StmtType.SQL_REMOVE;
        }

        /**
         * A SELECT whose tokens include INTO followed by a name is a SELECT INTO; "SELECT * INTO
         * DB.T FROM S" gives owner DB.T and table T.
         */
        private void parseSelect(String upSql)
        {
            Type = StmtType.SQL_SELECT;
            List<String> items = parseKeywords(upSql);
            int itemCount = items.size();
            String item;
            for(int i=0; i<itemCount; i++)
            {
                item = items.get(i);
                if(!item.equals("INTO"))
                    continue;
                if(i + 1 < itemCount)
                {
                    Type = StmtType.SQL_SELECT_INTO;
                    // OwnerTable keeps the full name and Table drops the database part.
                    OwnerTable = items.get(i + 1);
                    Table = removeDBName(items.get(i + 1));
                }
                break;
            }
        }

        /**
         * Maintenance forms such as "UPDATE INDEXES ..." keep SQL_OTHER and get the generic
         * message; others report the table after "UPDATE ".
         */
        private void parseUpdate(String upSql)
        {
            String update = upSql.substring(7).trim();
            if(!update.startsWith("DELIMITED ") &&
                !update.startsWith("INDEXES ") &&
                !update.startsWith("POWERSEARCH ") &&
                !update.startsWith("ROLLUP ") &&
                !update.startsWith("ROLLUPS ") &&
                !update.startsWith("STATISTICS "))
            {
                Type = StmtType.SQL_UPDATE;
                Table = parseTable(update);
            }
        }

        /**
         * For an unquoted name returns the text up to the first blank: "T1 WHERE X=1" gives "T1";
         * text with no blank is returned whole.
         */
        private String parseTable(String upSql)
        {
            char delim = ' ';
            String table;
            if(upSql.charAt(0) == '\"')
                delim = '\"';
            int nextDelim = upSql.indexOf(delim);
            if(nextDelim == -1)
                table = upSql;
            else
                table = upSql.substring(0, nextDelim).trim();
            return(table);
        }

        private void addKeyword(List<String> items, char[] item, int itemCol)
        {
            // An item starting with a period is appended to the previous
            // item, so that "X .Y" is kept as one word.
            if(item[0] == '.')
            {
                int lastIndex = items.size() - 1;
                items.set(lastIndex, 
                    items.get(lastIndex) + new String(item, 0, itemCol));
            }
            else
            {
                items.add(new String(item, 0, itemCol));
            }
        }

        /**
         * Splits text into words at blanks and control characters outside quotes. Quoted text
         * becomes one word without its quotes, and a word starting with '.' is joined to the one
         * before: A "B C".D gives A and B C.D.
         */
        private List<String> parseKeywords(String item)
        {
            List<String> items = new ArrayList<String>();
            char[] temp = new char[item.length()];
            int itemCol = 0;
            char startQuote = '\0';
            for(int i=0; i<item.length(); i++)
            {
                char c = item.charAt(i);
                // Only the quote that opened a run closes it; the other kind inside is kept as a
                // character.
                if(c == '\"' || c == '\'')
                {
                    if(c == startQuote)
                    {
                        addKeyword(items, temp, itemCol);
                        itemCol = 0;
                        startQuote = '\0';
                    }
                    else
                    {
                        // A quote in the middle of a word starts a quoted run without ending the
                        // word, so AB"C" gives ABC.
                        if(startQuote == '\0')
                            startQuote = c;
                        else
                            temp[itemCol++] = c;
                    }
                }
                else
                {
                    // Blanks and control characters end a word only outside quotes.
                    if(startQuote == '\0')
                    {
                        if(Character.isISOControl(c) || c == ' ')
                        {
                            if(itemCol != 0)
                            {
                                addKeyword(items, temp, itemCol);
                                itemCol = 0;
                            }
                            continue;
                        }
                    }
                    temp[itemCol++] = c;
                }
            }
            if(itemCol != 0)
                addKeyword(items, temp, itemCol);
            return(items);
        }

        /**
         * Drops everything up to the first '.' and then a leading and trailing quote: DB."T" gives
         * T; a name without '.' is returned as is.
         */
        private String removeDBName(String table)
        {
            int i = table.indexOf('.');
            if( i != -1)
            {
                table = table.substring(i+1);
                if(table.charAt(0) == '\"')
                    table = table.substring(1);
                if(table.endsWith("\""))
                    table = table.substring(0, table.length()-1);
            }
            return(table);
        }
    }

    /**
     * Prints rows from m_rs: every remaining row for 0, otherwise at most that many. The header is
     * built first and kept in m_columnHeader for page breaks, each row becomes one or more lines,
     * and a row that will not fit on the page starts a new one. A row count is printed at the end
     * unless the user quit.
     */
    private void printResultSet(int rows) throws Exception
    {
        startJdbcTimer();
        ResultSetMetaData rsmd = m_rs.getMetaData();
        int columns = rsmd.getColumnCount();
        stopJdbcTimer();
        int colTypes[] = new int[columns];
        int colSizes[] = new int[columns];
        // Fills each column's type and display width and returns the row width, gaps included.
        int rowSize = getRowSize(rsmd, columns, colSizes, colTypes);
        int row = 0;
        // Row lines are never longer than LINEWIDTH, plus room for the two-character gap at the
        // end.
        char tempLine[] = new char[Math.min(LINEWIDTH, rowSize) + 2];
        List<String> columnLines = new ArrayList<String>();

        boolean quitPaging = false;
        // Set before the header prints so a page break during the header can repeat it.
        m_columnHeader = new ArrayList<String>();
        formatColumnHeader(rsmd, columns, colTypes, colSizes, m_columnHeader);
        // The empty line before the header is left out in QA mode.
        if(!m_qaMode)
            printString();
        for(String line : m_columnHeader)
            printString(line);

        while(true)
        {
            startJdbcTimer();
            boolean isRows = m_rs.next();
            stopJdbcTimer();
            if(!isRows)
                break;
            // In the session the timer stops at the first row, so it measures time to the first
            // row; in a file it stops after the last row.
            if(m_timer && m_stopTimer == 0 && m_interactive)
                m_stopTimer = System.currentTimeMillis();
            int bytesInLine = 0;
            for(int col=0; col<columns; col++)
            {
                String s;
                // Hex mode prints each column's raw bytes as two lowercase digits each; an INTEGER
                // 1 on a little-endian machine shows as 01000000.
                if(m_hexMode == HEX_OFF)
                {
                    s = getString(col, colTypes);
                }
                else
                {
                    byte[] data = getBytes(col, colTypes);
                    StringBuilder sb = new StringBuilder();
                    for(int i=0; i<data.length; i++)
                        sb.append(String.format("%02x", data[i]));
                    s = sb.toString();
                }
                bytesInLine = writeOutput(columnLines, tempLine, null, s,
                    colSizes[col], bytesInLine);
            }
            // Closes the row's last line, including its two-character gap.
            columnLines.add(new String(tempLine, 0, bytesInLine + 2));
            // HEX_ON adds a second line showing each byte as a character, or '.' when not
            // printable.
            if(m_hexMode == HEX_ON)
            {
                bytesInLine = 0;
                for(int col=0; col<columns; col++)
                {
                    byte[] data = getBytes(col, colTypes);
                    StringBuilder sb = new StringBuilder();
                    for(int i=0; i<data.length; i++)
                        sb.append(String.format(" %c", (data[i] >= 32 && data[i] <= 126 ? (char)data[i] : '.')));
                    bytesInLine = writeOutput(columnLines, tempLine, null, sb.toString(),
                        colSizes[col], bytesInLine);
                }
                columnLines.add(new String(tempLine, 0, bytesInLine + 2));
            }

            // Start a new page if the lines of this row don't fit.
            if(!m_skipPrompt && (m_lineNumber + columnLines.size()) > m_pageLength)
            {
                printUntilEndOfPage(0);
                // The padding brings the page to its end, and this empty line triggers the prompt.
                quitPaging = printString();
            }
            if(!quitPaging)
            {
                for(String line : columnLines)
                {
                    if(printString(line))
                    {
                        quitPaging = true;
                        break;
                    }
                }
            }
            if(quitPaging)
                break;
            row++;
            columnLines.clear();
            // Stops after the number of rows asked for; 0 means no limit.
            if(rows != 0 && rows == row)
                break;
        }

        if(!quitPaging)
        {
            // Pads so the row count lands at the bottom of the page.
            if(!m_skipPrompt)
                printUntilEndOfPage(1);
            printString("%d row%s returned", row, (row == 1) ? "" : "s");
        }
        // Cleared so later page prompts do not repeat this header.
        m_columnHeader = null;
        // In a file, the timer stops only after the whole result has printed.
        if(!m_interactive && m_timer)
            m_stopTimer = System.currentTimeMillis();
    }

    /**
     * Returns a column value as display text: NULL becomes the NULL marker or empty, CHAR loses
     * trailing blanks, and VARCHAR and CLOB have NUL characters turned into blanks.
     */
    private String getString(int col, int colTypes[]) throws Exception
    {
        int column = col + 1;
        String s;
        startJdbcTimer();
        s = m_rs.getString(column);
        // wasNull must be read right after getString, which is why the check comes before any
        // other driver call.
        if(m_rs.wasNull())
        {
            s = (m_nullIndicators != null  ? m_nullIndicators : "");
        }
        else
        {
            if(colTypes[col] == Types.CHAR)
                s = trimTrailing(s, false);
            else if(colTypes[col] == Types.VARCHAR || 
                colTypes[col] == Types.CLOB)
            {
                s = s.replace('\0', ' '); 
            }
        }
        stopJdbcTimer();
        return(s);
    }

    /**
     * Returns a column's raw bytes: numbers as their Java binary form in native byte order,
     * strings in the default charset, and large objects in full. NULL strings and large objects
     * give an empty array.
     */
    private byte[] getBytes(int col, int colTypes[]) throws Exception
    {
        byte b[] = new byte[0];
        int column = col + 1;
        startJdbcTimer();
        // The byte widths here match the hex widths set in getRowSize, such as 8 for BIGINT and 4
        // for INTEGER.
        switch(colTypes[col])
        {
        case Types.BIGINT:
            long l = m_rs.getLong(column);
            b = ByteBuffer.allocate(Long.BYTES).order(ByteOrder.nativeOrder()).putLong(l).array();
            break;
        case Types.CHAR:
        case Types.VARCHAR:
            String s = m_rs.getString(column);
            if(!m_rs.wasNull())
                b = s.getBytes();
            break;
        case Types.BIT:
            boolean bl = m_rs.getBoolean(column);
            b = ByteBuffer.allocate(1).order(ByteOrder.nativeOrder()).put((byte)(bl?1:0)).array();
            break;
        case Types.TINYINT:
            byte bs = m_rs.getByte(column);
            b = ByteBuffer.allocate(1).order(ByteOrder.nativeOrder()).put(bs).array();
            break;
        case Types.INTEGER:
            int in = m_rs.getInt(column);
            b = ByteBuffer.allocate(Integer.BYTES).order(ByteOrder.nativeOrder()).putInt(in).array();
            break;
        case Types.SMALLINT:
            short sh = m_rs.getShort(column);
            b = ByteBuffer.allocate(Short.BYTES).order(ByteOrder.nativeOrder()).putShort(sh).array();
            break;
        case Types.DOUBLE:
        case Types.FLOAT:
            double dl = m_rs.getDouble(column);
            b = ByteBuffer.allocate(Double.BYTES).order(ByteOrder.nativeOrder()).putDouble(dl).array();
            break;
        case Types.REAL:
            float f = m_rs.getFloat(column);
            b = ByteBuffer.allocate(Float.BYTES).order(ByteOrder.nativeOrder()).putFloat(f).array();
            break;
        case Types.BLOB:
            Blob blob = m_rs.getBlob(column);
            if(!m_rs.wasNull())
                b = blob.getBytes(1, (int)blob.length());
            break;
        case Types.CLOB:
            Clob clob = m_rs.getClob(column);
            if(!m_rs.wasNull())
                b = clob.getSubString(1, (int)clob.length()).getBytes();
            break;
        default:
            // Other types use the driver's own byte form.
            b = m_rs.getBytes(column);
            if(b == null)
                b = new byte[0];
            break;
        }
        stopJdbcTimer();
        return(b);
    }

    /**
     * Fills in colTypes and the display width of each column, and returns the row width including
     * a 2-character gap per column. In hex mode widths are byte counts doubled. For example,
     * INTEGER is 4*2=8. A width is at most Short.MAX_VALUE (drivers give Integer.MAX_VALUE for
     * unbounded types such as CLOB), so the sums and doubling cannot overflow.
     */
    private int getRowSize(ResultSetMetaData metaData, int cols, int colLimits[], int colTypes[])
        throws Exception
    {
        int rowSize = 0;
        for(int i=0; i < cols; i++)
        {
            startJdbcTimer();
            colTypes[i] = metaData.getColumnType(i+1);
            // Text widths are capped at Short.MAX_VALUE.
            if(m_hexMode == HEX_OFF)
                colLimits[i] = Math.min(metaData.getColumnDisplaySize(i+1), Short.MAX_VALUE);
            else
            {
                switch(colTypes[i])
                {
                case Types.BIGINT:
                    colLimits[i] = 8;
                    break;
                case Types.BIT:
                    colLimits[i] = 1;
                    break;
                case Types.TINYINT:
                    colLimits[i] = 1;
                    break;
                case Types.DOUBLE:
                    colLimits[i] = 8;
                    break;
                case Types.FLOAT:
                    colLimits[i] = 8;
                    break;
                case Types.INTEGER:
                    colLimits[i] = 4;
                    break;
                case Types.REAL:
                    colLimits[i] = 4;
                    break;
                case Types.SMALLINT:
                    colLimits[i] = 2;
                    break;
                default:
                    colLimits[i] = Math.min(metaData.getPrecision(i+1), Short.MAX_VALUE);
                    break;
                }
                // Two hex digits per byte: a SMALLINT is 2 bytes and 4 cells.
                colLimits[i] *= 2;
            }
            stopJdbcTimer();
            // A width of 0 becomes 1, or 2 in hex mode, so each column takes at least one cell or
            // one byte pair.
            if(colLimits[i] == 0)
            {
                colLimits[i] = 1;
                if(m_hexMode != HEX_OFF)
                   colLimits[i]++;
            }
            // Each column is followed by a two-character gap.
            rowSize += colLimits[i] + 2;
        }
        return(rowSize);
    }

    /**
     * Places one column's text at lineLength in the current line, filling dashes under it when
     * building a header. When the column will not fit, the line is flushed to lines and a new one
     * starts. A data value may span m_multiLine lines, with ">> " in front of later lines; returns
     * the position after the column.
     */
    private int writeOutput(List<String> lines, char[] line, char[] dashes,
        String text, int maxColSize, int lineLength)
    {
        int maxSize = LINEWIDTH;
        // In hex mode the width is cut to an even 76 so byte pairs are not split at the line end.
        if(m_hexMode != HEX_OFF && maxSize % 2 != 0)
            --maxSize;
        // Headers use one line; data values may wrap.
        int lineCount = (dashes == null) ? m_multiLine : 1;
        // Text longer than the column is cut to the column width.
        int bytesWritten = Math.min(text.length(), maxColSize);
        int textCopied = 0;
        for(int lineWritten=0; lineWritten<lineCount; lineWritten++)
        {
            int bytesOfThisLine;
            // Columns after the first on a line start after a two-blank gap.
            if(lineLength != 0)
            {
                lineLength += 2;
                if(lineWritten > 0)
                    bytesOfThisLine = bytesWritten - textCopied;
                else
                    bytesOfThisLine = maxColSize - textCopied;
                // With the line at 60, the gap brings it to 62 and a 20-wide column would reach
                // 82, so the current line is flushed first.
                if(lineLength + bytesOfThisLine >= maxSize)
                {
                    lines.add(new String(line, 0, lineLength));
                    if(dashes != null)
                        lines.add(new String(dashes, 0, lineLength));
                    lineLength = 0;
                }
            }
            if(lineLength == 0)
            {
                Arrays.fill(line, ' ');
                if(dashes != null)
                    Arrays.fill(dashes, ' ');
            }
            // Wrapped lines start with ">> " so they stand out from new rows.
            if(lineWritten > 0)
            {
                line[0] = '>'; line[1] = '>'; line[2] = ' ';
                lineLength += 3;
            }

            // Limit to the space left on the line and the text left to copy.
            int bytes = Math.min(maxSize - lineLength, bytesWritten - textCopied);

            // Stop at a newline within that range.
            int newLineIndex = text.indexOf('\n', textCopied);
            if(newLineIndex != -1 && newLineIndex >= textCopied &&
                newLineIndex < textCopied + bytes)
            {
                bytes = newLineIndex - textCopied;
            }

            // Width of the column on this line; continuation lines use the
            // rest of the line.
            int space;
            // The first piece takes the full column width, so short values are padded with the
            // blanks filled above.
            if(lineWritten > 0)
                space = maxSize - lineLength;
            else
                space = Math.min(maxSize - lineLength, maxColSize - textCopied);

            // Before the last line, break at the last blank within the range.
            if(lineWritten < lineCount - 1 && textCopied + bytes < bytesWritten && newLineIndex == -1)
            {
                // With "hello world again", a 10-character limit and no newline, the last blank
                // before the limit is at 5, so the piece becomes "hello " and the next line starts
                // at "world".
                int space2 = text.lastIndexOf(' ', textCopied + bytes);
                if(space2 != -1 && space2 > textCopied && space2 < textCopied + bytes)
                    bytes -= (textCopied + bytes - space2 - 1);
            }

            // Copy over the text.
            text.getChars(textCopied, textCopied + bytes, line, lineLength);

            // Set the dashes.
            if(dashes != null)
                Arrays.fill(dashes, lineLength, lineLength + space, '-');

            // Advance past the copied text and the newline, if there was one.
            textCopied += (bytes + (newLineIndex != -1 ? 1 : 0));
            // The line moves by the full width, so the next column starts at the same place in
            // every row.
            lineLength += space;
            // Done once all the text, up to the column width, has been placed.
            if(textCopied == bytesWritten)
                break;
            else if(lineWritten == lineCount-1)
            {
                // Mark truncated text with dots.
                if(dashes == null && m_hexMode == HEX_OFF)
                {
                    // Dots overwrite the last three cells of the piece: a 20-wide column holding
                    // 20 of 30 characters ends in "...".
                    if(maxColSize >= 3)
                    {
                        int dotStart;
                        if(lineWritten > 0)
                            dotStart = Math.min(bytes + 3, maxSize - 3);
                        else
                            dotStart = Math.min(lineLength - space + bytes, lineLength - 3);
                        Arrays.fill(line, dotStart, dotStart+3, '.');
                    }
                }
            }
        }
        return(lineLength);
    }

    /**
     * Control characters in names become blanks so they cannot break the header layout.
     */
    private String replaceNonPrintable(String s)
    {
        char[] chars = new char[s.length()];
        for(int i=0; i<s.length(); i++)
        {
            chars[i] = s.charAt(i);
            if(Character.isISOControl(chars[i]))
                chars[i] = ' ';
        }
        return(new String(chars));
    }

    /**
     * Squeezes whitespace outside quotes to single blanks and drops leading whitespace; quoted
     * text is kept exactly. "select  a,\n  b from t" becomes "select a, b from t". The text needs
     * at least one character, since the first one is read before the length is tested.
     */
    private String packSQL(String sql)
    {
        char[] chars = sql.toCharArray();
        int srcIndex = 0;
        int destIndex = 0;
        boolean nonSpace = false;
        boolean lastIsSpace = false;
        boolean lastIsSlash = false;
        char quote = '\0';
        do
        {
            if(chars[srcIndex] == '\'' || chars[srcIndex] == '\"')
            {
                // A quote after a single backslash does not open or close a quoted run; two
                // backslashes cancel each other.
                if(quote == '\0' && !lastIsSlash)
                    quote = chars[srcIndex];
                else if(quote == chars[srcIndex] && !lastIsSlash)
                    quote = '\0';
                lastIsSlash = false;
                lastIsSpace = false;
                nonSpace = true;
                chars[destIndex++] = chars[srcIndex++];
            }
            else
            {
                // One blank is kept for each run, and only after a non-blank character, so "x  "
                // becomes "x ".
                if(quote == '\0' && Character.isWhitespace(chars[srcIndex]))
                {
                    // Collapse whitespace outside quotes to one blank.
                    if(!lastIsSpace && nonSpace)
                    {
                        lastIsSpace = true;
                        chars[destIndex++] = ' ';
                        srcIndex++;
                    }
                    else
                        srcIndex++;
                    lastIsSlash = false;
                }
                else
                {
                    if(chars[srcIndex] == '\\')
                        lastIsSlash = !lastIsSlash;
                    else
                        lastIsSlash = false;
                    lastIsSpace = false;
                    nonSpace = true;
                    chars[destIndex++] = chars[srcIndex++];
                }
            }
        }
        while(srcIndex < chars.length);
        // The packed text was written over the same array, and only its first destIndex characters
        // are used.
        return(new String(chars, 0, destIndex));
    }

    /**
     * A name needs quotes when it starts with neither a letter nor '$', or later holds anything
     * but letters, digits and '_'. "ORDER_1" and "$X" need none, "1X" and "A-B" do, and an empty
     * name never does.
     */
    private boolean identifierNeedsQuotes(String identifier)
    {
        if(identifier.length() == 0)
            return(false);
        if(!Character.isLetter(identifier.charAt(0)) &&
            identifier.charAt(0) != '$')
        {
            return(true);
        }
        for(int i=1; i<identifier.length(); ++i)
        {
            if(!Character.isLetterOrDigit(identifier.charAt(i)) &&
                identifier.charAt(i) != '_')
            {
                return(true);
            }
        }
        return(false);
    }

    /**
     * Builds the header line of column labels and the dash line under it through writeOutput, and
     * adds both to lines. In QA mode it also prints a [SELECT_ITEMS=...] block giving each
     * column's position, kind, full name, alias, type and display width.
     */
    private void formatColumnHeader(ResultSetMetaData metaData,
        int cols, int colTypes[], int colSizes[], List<String> lines)
        throws Exception
    {
        char line[] = new char[LINEWIDTH + 2];
        char dashes[] = new char[LINEWIDTH + 2];
        StringBuilder config = new StringBuilder();
        // The QA block is built as the columns are read and printed once at the end.
        if(m_qaMode)
            config.append("[SELECT_ITEMS=");
        int col = 0;
        for(int i=0; i<cols; i++)
        {
            startJdbcTimer();
            String cat = metaData.getCatalogName(i+1);
            String sch = metaData.getSchemaName(i+1);
            String tab = metaData.getTableName(i+1);
            String name = metaData.getColumnName(i+1);
            String label = metaData.getColumnLabel(i+1);
            stopJdbcTimer();
            // The label differs from the name when the column has an alias.
            boolean altName = !label.equals(name);
            if(name.length() != 0)
                name = replaceNonPrintable(name);
            if(label.length() != 0)
                label = replaceNonPrintable(label);
            if(m_qaMode)
            {
                StringBuilder column = new StringBuilder();
                // A column with no catalog is an expression, shown only by its quoted name.
                if(cat.length() == 0)
                {
                    column.append("\"");
                    column.append(name);
                    column.append("\"");
                }
                else
                {
                    String quote = identifierNeedsQuotes(cat) ? "\"" : "";
                    column.append(quote);
                    column.append(cat);
                    column.append(quote);
                    column.append(".");
                    quote = identifierNeedsQuotes(sch) ? "\"" : "";
                    column.append(quote);
                    column.append(sch);
                    column.append(quote);
                    column.append(".");
                    quote = identifierNeedsQuotes(tab) ? "\"" : "";
                    column.append(quote);
                    column.append(tab);
                    column.append(quote);
                    column.append(".");
                    quote = identifierNeedsQuotes(name) ? "\"" : "";
                    column.append(quote);
                    column.append(name);
                    column.append(quote);
                }
                startJdbcTimer();
                String typName = metaData.getColumnTypeName(i+1);
                stopJdbcTimer();
                // The QA width is the column width capped at LINEWIDTH times the line limit, plus
                // one: width 200 with MULTILINE 3 gives min(231, 200)+1 = 201.
                int size = Math.min(LINEWIDTH*m_multiLine, colSizes[i]) + 1;
                if("CHAR".equals(typName) ||
                    "VARCHAR".equals(typName))
                {
                    // In hex mode widths count hex digits, so they are halved back to characters:
                    // a VARCHAR shown 20 wide is reported as VARCHAR(10).
                    typName = String.format("%s(%d)", typName,
                        (m_hexMode == HEX_OFF) ? colSizes[i] :
                        colSizes[i]/2);
                }
                String quotedLabel;
                // Only an alias is listed, quoted when needed.
                if(!altName)
                    quotedLabel = "";
                else if(identifierNeedsQuotes(label))
                    quotedLabel = "\"" + label + "\"";
                else
                    quotedLabel = label;
                config.append(String.format("%n%d,%s,%s,%s,%s,,",
                    (i+1), (cat.length() == 0 ? "Expr" : "Column"),
                    column.toString(), quotedLabel, typName));
                if(m_hexMode == HEX_OFF)
                    config.append(String.format("STRING(%d)", size));
                else
                    config.append(String.format("HEX(%d)", colSizes[i]));
            }
            // A label that is an alias, or that belongs to a real table column, is quoted when it
            // needs quotes.
            if((altName || cat.length() != 0) && identifierNeedsQuotes(label))
               label = "\"" + label + "\"";
            // Header labels are at most LINEWIDTH wide even when the data is wider.
            col = writeOutput(lines, line, dashes, label, Math.min(LINEWIDTH,
                colSizes[i]), col);
        }
        if(m_qaMode)
        {
            config.append(String.format("]%n"));
            printString(config.toString());
        }
        // Both lines carry the two-character end gap, matching the row lines.
        lines.add(new String(line, 0, col+2));
        lines.add(new String(dashes, 0, col+2));
    }

    /**
     * Splits off any "[host:port]" prefix and any "&options" suffix. The options are returned
     * through parameterized and are not part of the result. A relative file name with no extension
     * is tried as .dsn, then as .xml, then as given, and the absolute path is returned. A name
     * starting with '{', an absolute path, or "belretix" is returned as given, without its options.
     */
    private String parseConnectionString(String target, StringBuilder parameterized) throws IOException
    {
        String path = target;
        String hostAndPort = null;

        // "[h:9000]db" splits into "[h:9000]" and "db"; without a closing ']' the text is all
        // treated as the path.
        if(target.charAt(0) == '[')
        {
            int end = target.indexOf(']');
            if(end != -1)
            {
                hostAndPort = target.substring(0, end+1);
                path = target.substring(end+1);
            }
        }

        // Everything after the first '&' is returned as options and removed from the path.
        int ampersand = path.indexOf('&');
        if(ampersand != -1)
        {
            parameterized.append(path.substring(ampersand+1));
            path = path.substring(0, ampersand);
        }
        File targetFile = new File(path);
        // Only a relative file name, not starting with '{' and other than "belretix", is looked up
        // on disk.
        if(path.charAt(0) != '{' && !targetFile.isAbsolute() &&
            !path.equalsIgnoreCase("belretix"))
        {
            // "db" is tried as db.dsn, then db.xml, then db, all in the current directory;
            // "db.xml" is used as given.
            if(targetFile.getName().lastIndexOf('.') == -1)
            {
                targetFile = new File(getAbsolutePath(path + ".dsn"));
                if(!targetFile.exists())
                {
                    targetFile = new File(getAbsolutePath(path + ".xml"));
                    if(!targetFile.exists())
                        targetFile = new File(getAbsolutePath(path));
                }
            }
            // The host part is put back in front of the absolute path.
            if(hostAndPort != null)
                return(hostAndPort + getAbsolutePath(targetFile.getPath()));
            else
                return(getAbsolutePath(targetFile.getPath()));
        }
        // Names that are not looked up keep their host part but lose their options.
        return(hostAndPort != null ? hostAndPort + path : path);
    }

    /**
     * Appends one line to jdbcsql.log in the current directory, opening and closing the file each
     * time; write errors are ignored.
     */
    private void trace(String s)
    {
        try
        {
            PrintWriter trace = new PrintWriter(new FileWriter(
                getAbsolutePath("jdbcsql.log"), true), true);
            // The text is used as a format string, so a '%' in it is read as a format code.
            trace.printf(s);
            trace.println();
            trace.close();
        }
        catch(IOException ex)
        {
        }
    }

    /**
     * Reads the whole USE file once to count tests and statements; the total is the test count
     * when there are tests, else the count of CONNECT, DISCONNECT and SQL commands. When
     * fillLineNumbers is set it also records the line where each non-comment command ends, with
     * its type, in m_lines for RUN_COMMANDS workers.
     */
    private void countTests(boolean fillLineNumbers) throws Exception
    {
        BufferedReader reader = null;
        try
        {
            int lineNumber = 0;
            // Reads with m_encoding.
            reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(m_useFile.getAbsolutePath()), m_encoding));
            int tests = 0;
            int commands = 0;
            StringBuilder command = new StringBuilder();
            boolean multiLine[] = new boolean[] { false };
            String line;
            List<Integer> lineNumbers = new ArrayList<Integer>();
            List<Integer> lineTypes = new ArrayList<Integer>();
            // An interrupt stops the count early, leaving the totals partial.
            while(!Thread.currentThread().isInterrupted() &&
                (line = reader.readLine()) != null)
            {
                lineNumber++;
                // Blank lines are skipped but still counted, so recorded numbers match the file's
                // real line numbers.
                line = line.trim();
                if(line.length() == 0)
                    continue;
                // skipCommandCheck is true here so that an unknown leading keyword is not rejected
                // while counting.
                int rc = parseInput(command, line, multiLine, true);
                // Only completed commands and directives are recorded, under the number of their
                // last line.
                if(rc != CMD_INCOMPLETE)
                {
                    switch(rc)
                    {
                    case CMD_DIR_TEST:
                        tests++;
                        break;
                    case CMD_CONNECT:
                    case CMD_DISCONNECT:
                    case CMD_SQL:
                        commands++;
                        break;
                    }
                    // Comments are left out so workers see only commands and directives.
                    if(fillLineNumbers && rc != CMD_COMMENT)
                    {
                        lineNumbers.add(lineNumber);
                        lineTypes.add(rc);
                    }
                }
            }
            // Workers get this flag too, so every count() reports the same unit.
            m_testDirExist = (tests != 0);
            m_totalCount = m_testDirExist ? tests : commands;
            if(fillLineNumbers)
            {
                // Row 0 holds line numbers and row 1 the types, index by index.
                m_lines = new int[2][lineNumbers.size()];
                int i = 0;
                for(Integer n : lineNumbers)
                    m_lines[0][i++] = n;
                i = 0;
                for(Integer n : lineTypes)
                    m_lines[1][i++] = n;
            }
        }
        finally
        {
            if(reader != null)
            {
                try { reader.close(); } catch(Exception ignore) { }
            }
        }
    }

    /**
     * Runs the use files one after another in the current thread. m_exit is saved and restored so
     * that an EXIT inside a file does not end the caller's session; an error under the exit policy
     * does end it.
     */
    private void runUseFileInteractive(PrintWriter printer) throws Exception
    {
        // The caller's exit flag is saved and restored afterwards, as the method's own comment
        // says.
        boolean savedExit = m_exit;
        m_exit = false;
        m_error = false;
        // A given printer is used only when not in benchmark mode; otherwise output goes to the
        // current target.
        if(!m_benchmark && printer != null)
            m_output = printer;
        for(File file : m_useFiles)
        {
            m_useFile = file;
            runUseFileSingleThread(false);
        }
        // Output returns to the console after the files have run.
        m_output = null;
        m_exit = savedExit || (m_error && m_onError == ON_ERROR_EXIT);
    }

    /**
     * Echoes each line of m_useFile with a prompt and runs it, stopping at end of file, EXIT, an
     * error or an interrupt. A file child counts its tests first so progress has a total.
     */
    private void runUseFileSingleThread(boolean countAndDocumentTests) throws Exception
    {
        BufferedReader reader = null;
        try
        {
            // The count is done first, so totalCount() is set before any progress draw reads it.
            if(countAndDocumentTests)
                countTests(false);
            StringBuilder command = new StringBuilder();
            boolean multiLine[] = new boolean[] { false };
            String line;
            // The charset comes from the environment variable when set, otherwise from the
            // platform default.
            String encoding = System.getenv(ENCODING_VAR);
            if(encoding == null)
            {
                reader = new BufferedReader(new FileReader(
                    m_useFile.getAbsolutePath()));
            }
            else
            {
                reader = new BufferedReader(new InputStreamReader(
                    new FileInputStream(m_useFile.getAbsolutePath()), encoding));
            }
            // The error and exit flags are checked before each line, so cancel() from the parent
            // stops the file at the next line.
            while(!Thread.currentThread().isInterrupted() && !m_exit && !m_error &&
                (line = reader.readLine()) != null)
            {
                // The echo shows ">> " for lines continuing a statement, as the console prompt
                // does.
                if(multiLine[0])
                    printString(">> %s", line);
                else
                    printString("> %s", line);
                executeInput(command, line, multiLine);
            }
        }
        finally
        {
            if(reader != null)
            {
                try { reader.close(); } catch(Exception ignore) { }
            }
        }
    }

    /**
     * Counts the file and records its line table, then starts m_fileThreadCount RUN_COMMANDS
     * workers that share the table through this instance as parent, and waits for every worker
     * started.
     */
    private void runUseFileMultiThread() throws Exception
    {
        // The table has to exist before any worker starts, since workers read it at once.
        countTests(true);
        Thread commandThreads[] = new Thread[m_fileThreadCount];
        for(int i=0; i<m_fileThreadCount; i++)
        {
            jdbcsql application = new jdbcsql();
            // Worker logs are the file's log with the worker number added: log/a.sql gives
            // log/a.sql.1, log/a.sql.2 and so on.
            application.useFile(m_useFile, 
                new File(String.format("%s.%d", m_logFile.getAbsolutePath(), i+1)), 
                this, m_benchmark, 1, m_timer, m_timerOnly);
            application.runType(RUN_COMMANDS);
            // Copied so workers count tests when the file has them.
            application.m_testDirExist = m_testDirExist;
            commandThreads[i] = new Thread(application);
            commandThreads[i].start();
            boolean exit = false;
            // If a worker already started has ended, no more are started; that happens when an
            // error stopped it or it ran out of work.
            for(int j=0; j<i; j++)
            {
                if(!commandThreads[j].isAlive())
                {
                    exit = true;
                    break;
                }
            }
            if(exit)
                break;
        }
        // Unstarted slots are null and skipped.
        for(int i=0; i<m_fileThreadCount; i++)
        {
            if(commandThreads[i] != null)
                commandThreads[i].join();
        }
    }

    /**
     * Worker loop: under the parent's lock it takes the next unit of work from the shared line
     * table, then reads its own copy of the file forward to that unit's last line, running the
     * lines from the unit's first line on. The reader only moves forward, so each worker handles
     * its units in file order.
     */
    private void runCommands() throws Exception
    {
        BufferedReader reader = null;
        try
        {
            String encoding = System.getenv(ENCODING_VAR);
            if(encoding == null)
            {
                reader = new BufferedReader(new FileReader(
                    m_useFile.getAbsolutePath()));
            }
            else
            {
                reader = new BufferedReader(new InputStreamReader(
                    new FileInputStream(m_useFile.getAbsolutePath()), encoding));
            }
            StringBuilder command = new StringBuilder();
            boolean multiLine[] = new boolean[] { false };
            String line;
            int line_count = 0;
            int lineNumber = 0;
            // The shared table; entries other workers took are marked CMD_INCOMPLETE.
            int lines[][] = m_parent.lines();
            // line_count is this worker's place in the table and only moves forward.
            int lineType = CMD_INCOMPLETE;

            // Each pass takes one unit: a test block, a common block, or one command outside
            // blocks.
            while(!Thread.currentThread().isInterrupted() && !m_exit)
            {
                boolean found = false;
                boolean inTest = false;
                boolean inCommon = false;
                int start_number = 0;
                int end_number = 0;

                synchronized(m_parent)
                {
                    // Find the start and end lines of the next unit of work
                    // not yet taken by another thread.
                    for(; line_count<lines[0].length; line_count++)
                    {
                        lineType = lines[1][line_count];
                        // A test unit runs from its <TEST= line up to the line before the next
                        // <TEST=.
                        if(lineType == CMD_DIR_TEST)
                        {
                            // A <test> ends the unit found so far.
                            if(found)
                            {
                                end_number = lines[0][line_count - 1];
                                break;
                            }

                            // Otherwise the <test> starts a new unit.
                            start_number = lines[0][line_count];
                            found = true;
                            inTest = true;
                            // The parent's counter drives progress, and it is changed only under
                            // the parent's lock.
                            m_parent.incrementTestCount();
                        }
                        else if(lineType == CMD_DIR_COMMON)
                        {
                            if(found)
                            {
                                end_number = lines[0][line_count - 1];
                                break;
                            }
                            start_number = lines[0][line_count];
                            found = true;
                            inCommon = true;
                        }
                        else if(lineType == CMD_DIR_END_COMMON)
                        {
                            // An END_COMMON with no open common block stops this worker with an
                            // error.
                            if(!inCommon)
                            {
                                printError("Unmatched END_COMMON directive");
                                m_exit = true;
                                m_error = true;
                                break;
                            }
                            // A common unit ends on its END_COMMON line, and that entry is used
                            // up.
                            end_number = lines[0][line_count];
                            line_count++;
                            break;
                        }
                        else if(lineType != CMD_INCOMPLETE)
                        {
                            // Outside a test or common block each command is
                            // a unit of its own.
                            if(!inTest && !inCommon)
                            {
                                if(found)
                                {
                                    end_number = lines[0][line_count - 1];
                                    break;
                                }
                                start_number = (line_count == 0) ? 1 : lines[0][line_count - 1] + 1;
                                found = true;
                            }
                        }
                        else if(found && !inTest && !inCommon)
                        {
                            // A line taken by another thread ends this unit.
                            end_number = lines[0][line_count - 1];
                            break;
                        }
                        // Each CONNECT, DISCONNECT and SQL entry passed here counts toward the
                        // parent's statement count.
                        if(lineType == CMD_CONNECT ||
                            lineType == CMD_DISCONNECT ||
                            lineType == CMD_SQL)
                        {
                            m_parent.incrementStmtCount();
                        }
                        // Mark the line as taken.
                        if(inTest || lineType == CMD_SQL)
                            lines[1][line_count] = CMD_INCOMPLETE;
                    }

                    // A unit that reaches the end of the table ends at the last recorded line.
                    if(found && end_number == 0)
                        end_number = lines[0][line_count - 1];

                    // An error in this worker is shared with the parent, and an error from another
                    // worker is picked up here, so all workers stop at their next unit.
                    if(m_error)
                        m_parent.error(m_error);
                    else
                        m_error = m_parent.error();
                    
                }

                // Nothing left for this thread.
                if(!found || m_exit || m_error)
                    break;

                // Each unit starts with no open statement.
                multiLine[0] = false;

                // Run each line of this unit.
                while(!Thread.currentThread().isInterrupted() && !m_exit && lineNumber < end_number)
                {
                    // A file shorter than the table ends the worker.
                    if((line = reader.readLine()) == null)
                    {
                        m_exit = true;
                        continue;
                    }
                    lineNumber++;
                    // Lines before the unit, such as those taken by other workers, are read and
                    // dropped.
                    if(lineNumber < start_number)
                        continue;

                    if(multiLine[0])
                        printString(">> %s", line);
                    else
                        printString("> %s", line);
                    // The worker echoes and runs each line of its unit into its own log.
                    executeInput(command, line, multiLine);
                }
            }
        }
        finally
        {
            if(reader != null)
            {
                try { reader.close(); } catch(Exception ignore) { }
            }
        }
    }
}
