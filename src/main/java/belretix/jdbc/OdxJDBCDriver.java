/*
 * JDBC entry point registered once with DriverManager when the class loads, turning jdbc:belretix
 * URLs into connections. connect matches the prefix case-insensitively and strips it, then
 * checkForConnectOptions removes the strict, relaxed and clienttracefile options, setting this
 * thread's strict flag and the trace file. translatePath then expands ${NAME} environment
 * references, and the result opens an OdxJDBCRouterConnection for the router prefix or an
 * OdxJDBCConnection otherwise. The strict flag is per thread and is read by the same connect call
 * right after option parsing.
 */
package belretix.jdbc;

import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;

import belretix.client.OdxCLJConnectionMgr;
import belretix.client.OdxCLJException;
import belretix.client.OdxCLJStatus;
import belretix.client.OdxCLJTrace;


/**
 *  This class acts as an interface to the Belretix JDBC driver.
 */
public final class OdxJDBCDriver
	implements java.sql.Driver
{
	/**
	 * This prefix begins both longer ones, so connect tests router and driver first; testing it
	 * first would leave "driver:" or "router:" at the front of the path.
	 */
	static private String SUBNAME_PREFIX="jdbc:belretix:";
	static private String DRIVER_PREFIX="jdbc:belretix:driver:";
	static private String ROUTER_PREFIX="jdbc:belretix:router:";
	static private boolean DEFAULT_STRICT_CHECK = false;
	// Per thread: threads connecting at once through the one registered driver keep their own mode.
	private final ThreadLocal<Boolean>	m_strictCheck;

	/**
	 * A registration failure is only written to the trace, and the class still loads.
	 */
	static
	{
		try
		{
			OdxCLJTrace.print( "Loading OdxJDBC class..." );
			java.sql.DriverManager.registerDriver( new OdxJDBCDriver());
		}
		catch (java.sql.SQLException sqlex)
		{
			OdxCLJTrace.print( "Unable to load or register OdxJDBC driver" );
			OdxCLJTrace.print( sqlex );
		}
	}

	public OdxJDBCDriver()
	{
		m_strictCheck = ThreadLocal.withInitial( () -> DEFAULT_STRICT_CHECK );
	}

	/**
	 * Returns null for a null or unmatched URL, so DriverManager can try other drivers.
	 */
	public java.sql.Connection connect( String url, Properties info )
	throws SQLException
	{
		OdxCLJTrace.print( "OdxJDBCDriver.connect(" + url + ")" );
		
		if ( url != null )
		{
			// Lowercasing is used only for prefix matching; the remainder is cut from the original
			// URL and keeps its case.
			String lurl = url.toLowerCase();
			if ( lurl.startsWith( ROUTER_PREFIX ) )
			{
				String trimurl = url.substring( ROUTER_PREFIX.length() );
				trimurl = checkForConnectOptions( trimurl );
				OdxJDBCRouterConnection connect = new OdxJDBCRouterConnection();
				connect.open( translatePath( trimurl ), info, m_strictCheck.get() );
				return connect;
			}
			if ( lurl.startsWith( DRIVER_PREFIX ) )
			{
				String trimurl = url.substring( DRIVER_PREFIX.length() );
				trimurl = checkForConnectOptions( trimurl );
				OdxJDBCConnection connect = new OdxJDBCConnection();
				connect.open( translatePath( trimurl ), info, m_strictCheck.get() );
				return connect;
			}
			else if ( lurl.startsWith( SUBNAME_PREFIX ) )
			{
				String trimurl = url.substring( SUBNAME_PREFIX.length() );
				trimurl = checkForConnectOptions( trimurl );
				OdxJDBCConnection connect = new OdxJDBCConnection();
				connect.open( translatePath( trimurl ), info, m_strictCheck.get() );
				return connect;
			}
		}
		return null;
	}

	public boolean acceptsURL( String url )
	{
		OdxCLJTrace.print( "Driver.acceptsURL(" + url + ")" );
		if ( url == null )
			return false;
		String lurl = url.toLowerCase();
		return lurl.startsWith( DRIVER_PREFIX )
			|| lurl.startsWith( ROUTER_PREFIX )
			|| lurl.startsWith( SUBNAME_PREFIX );
	}

	/**
	 * No connection properties are described.
	 */
	public DriverPropertyInfo[] getPropertyInfo
										( String url, Properties info )
	throws SQLException
	{
		OdxCLJTrace.print( "Driver.getPropertyInfo(" + url + ")" );
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion()
	{
		return OdxCLJStatus.getDriverMajorVersion();
	}

	public int getMinorVersion()
	{
		return OdxCLJStatus.getDriverMinorVersion();
	}

	public boolean jdbcCompliant()
	{
		return true;
	}

	public java.util.logging.Logger getParentLogger()
	throws SQLFeatureNotSupportedException
	{
	    throw new java.sql.SQLFeatureNotSupportedException();	    	    
	}
	public static void closeConnectionPooling() throws SQLException
	{
		OdxCLJConnectionMgr.close();
	}

    /**
     * Replaces each ${NAME} with that environment variable and leaves unset names and an
     * unterminated "${" as written. E.g. with HOME set to /u, "${HOME}/db" becomes "/u/db".
     * Scanning resumes at sub + 1, so a "${" inside an inserted value is expanded in turn.
     */
    protected static String translatePath( String path )
    {
    	int offs = 0;
    	int sub  = 0 ;
    	while ( ( sub = path.indexOf("${", offs) ) != -1 )
    	{
    		int end = path.indexOf( '}', sub );
    		if ( end != -1 )
    		{
    			String key = path.substring( sub + 2, end );
    			String value = System.getenv( key );
    			OdxCLJTrace.print( "Translating: " + path );
    			if ( value != null )
    				path = path.substring( 0, sub ) + value + path.substring( end + 1);
    			OdxCLJTrace.print( "Environment: " + key + " = " + value );
    			OdxCLJTrace.print( "Translation: " + path );
    		}
    		offs = sub + 1;
    	}
    	return path;
    }

    /**
     * Options are the ';'-separated segments after the path, and each recognised one is removed
     * with its ';'. The flag is reset to the default first so an earlier connect on this thread
     * does not leak its mode, and two strict or relaxed options together throw the error numbered
     * 11104. E.g. "db;strict;x=1" sets strict, becomes "db;x=1", then keeps "x=1" and returns
     * "db;x=1".
     */
    private String checkForConnectOptions(String path) throws SQLException
    {
    	String s = null;
		m_strictCheck.set( DEFAULT_STRICT_CHECK );
		boolean checked = false;
		int left = 0;
    	while ( ( left = path.indexOf( ';', left ) ) >= 0 )
		{
			int right = path.indexOf( ';', ++left );
			s =	( right < 0 ) ? path.substring( left )
							  : path.substring( left, right );
			if ( s.compareToIgnoreCase( "strict" ) == 0 )
			{
				if ( checked )
				    throw OdxCLJException.error( 11104 );
				m_strictCheck.set( true );
				checked = true;
			}
			else if ( s.compareToIgnoreCase( "relaxed" ) == 0 )
			{
				if ( checked )
					throw OdxCLJException.error( 11104 );
				m_strictCheck.set( false );
				checked = true;
			}
			else
			{
				// options other than a client trace file stay in the path
				int pos = s.indexOf( '=' );
				if ( pos < 0 || s.substring( 0, pos ).compareToIgnoreCase( "clienttracefile" ) != 0 )
				    continue;
				// The trace file is opened for append, replacing any earlier trace writer for the
				// whole process.
				OdxCLJTrace.setLogWriter( s.substring( pos + 1 ).trim(), true );
				OdxCLJTrace.print( "OdxJDBCDriver.connect(" + path + ")" );
			}
			// Stepping left back onto the ';' cuts the segment with its separator; in the middle
			// case the next search starts at that spot, which now holds the following segment's
			// ';'.
			if ( right < 0 )
			{
				path = path.substring( 0, --left ) ;
				break;
			}
			else
			{
				StringBuffer b = new StringBuffer();
				b.append( path.substring( 0, --left ) ).append( path.substring( right ) );
				path = b.toString();
			}
		}
    	return path;
    }

}
