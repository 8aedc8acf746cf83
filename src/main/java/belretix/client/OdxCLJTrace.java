/*
 * Keeps one process-wide trace writer and writes timestamped diagnostic lines to it; tracing is
 * switched on whenever a writer is set. At class load a static block picks the writer: the file
 * named by the system property OdxCLJTraceFile, opened for append, or, when the boolean property
 * OdxCLJTrace is true, the DriverManager log writer or else standard output. Each print method
 * first calls initialize, then writes only while m_trace is true and flushes after every message.
 * The writer and flag are plain static fields shared by all callers without locking.
 */
package belretix.client;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.DriverManager;
import java.sql.Time;
import java.util.Calendar;
import java.util.GregorianCalendar;

public final class OdxCLJTrace
{
	/**
	 * True only while a writer is set, unless setTrace(false) has since switched it off.
	 */
	private static boolean m_trace;
	private static PrintWriter m_writer;

	/**
	 * The file property wins over the boolean one; an IOException or SecurityException here is
	 * swallowed, leaving tracing off with no writer.
	 */
	static
	{
		try
		{
			String tracfile = System.getProperty( "OdxCLJTraceFile" );
			if ( tracfile != null )
				setLogWriter( new PrintWriter( new FileWriter( tracfile, true ) ) );
			else if ( Boolean.getBoolean( "OdxCLJTrace" ) )
			{
				PrintWriter writer = DriverManager.getLogWriter();
				if ( writer != null )
					setLogWriter( writer );
				else
					setLogWriter( new PrintWriter( System.out ) );
			}

		}
		catch ( IOException ioe )
		{
		}
		catch ( SecurityException se )
		{
		}
	}

	public static void initialize()
	{
		// Picks up a DriverManager log writer set after class load, but never replaces a writer
		// already set, even while setTrace( false ) keeps it quiet.
		if ( m_writer == null )
			setLogWriter( DriverManager.getLogWriter() );
	}

	public static boolean isTrace()
	{
		return m_trace;
	}

	public static void setTrace( boolean on )
	{
		// only allow tracing if the writer is set
		if ( m_writer != null )
			m_trace = on;
	}

	/**
	 * A non-null writer turns tracing on and null turns it off, and setTrace cannot turn it back
	 * on until a writer is set again.
	 */
	public static void setLogWriter( PrintWriter writer )
	{
		m_writer = writer;
		m_trace = ( m_writer != null );
	}

	/**
	 * Pads to three digits after a dot, e.g. 7 gives ".007", 45 gives ".045" and 123 gives ".123".
	 */
	private static String formatMillisecond( long millisecond )
	{
		if ( millisecond < 10 )
			return ".00" + String.valueOf( millisecond );
		else if ( millisecond < 100 )
			return ".0" + String.valueOf( millisecond );
		else
			return "." + String.valueOf( millisecond );
	}

	/**
	 * java.sql.Time.toString gives local HH:mm:ss, so a result looks like "14:03:09.007".
	 */
	private static String getTime()
	{
		Calendar cal = new GregorianCalendar();
		StringBuffer buffer = new StringBuffer( new Time( (cal.getTime()).getTime() ).toString() );
		long msec = cal.get( Calendar.MILLISECOND );
		buffer.append( formatMillisecond( msec ) );
		return buffer.toString();
	}

	/**
	 * If the file cannot be opened, the IOException is swallowed and the previous writer and trace
	 * state stay as they were.
	 */
	public static void setLogWriter(String tracfile, boolean append)
	{
		try
		{
			setLogWriter( new PrintWriter( new FileWriter( tracfile, append ) ) );
		}
		catch ( IOException ioe )
		{
		}
	}

	public static void print( String message )
	{
		print(message, false);
	}

	public static void print( String message, boolean raw )
	{
		initialize();
		if ( isTrace() )
		{
			// Raw output skips the bracketed timestamp prefix.
			if(raw)
				m_writer.println( message );
			else
				m_writer.println( "[" + getTime() + "] " + message );
			m_writer.flush();
		}
	}

	public static void print( Exception exception )
	{
		initialize();
		if ( isTrace() )
		{
			// The stack trace is written without a timestamp line.
			exception.printStackTrace( m_writer );
			m_writer.flush();
		}
	}

	public static void print( Object object, String message )
	{
		initialize();
		if ( isTrace() )
		{
			// Only the text after the last dot of toString is kept, e.g.
			// "belretix.jdbc.OdxJDBCConnection@1a2b" gives "OdxJDBCConnection@1a2b".
			String objname = object.toString();
			int dotpos = objname.lastIndexOf( '.' );
			if ( dotpos != -1 )
				objname = objname.substring( dotpos + 1 );
			StringBuffer buffer = new StringBuffer( "[" );
			buffer.append( getTime() );
			buffer.append( "] " );
			buffer.append( objname );
			// With a null message only the object name is logged.
			if ( message != null )
				buffer.append( ": " ).append( message );
			m_writer.println( buffer.toString() );
			m_writer.flush();
		}
	}
}
