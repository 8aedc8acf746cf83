package belretix.jdbc;

import java.util.HashMap;

/**
 * Implemented by the class a JAVA rule names in its className. The router builds it through its
 * public no-argument constructor for each statement, then calls setSql, setServerList and process,
 * and, when process returns a server, getSql.
 */
public interface OdxJDBCRouterRule {

	/**
	 * Called first, on a fresh instance for each statement, so a rule may keep state for one
	 * statement only.
	 */
	void setSql(String sql);

	/**
	 * The servers of the configuration, by name.
	 */
	void setServerList(HashMap<String, OdxJDBCRouterServer> serverList);

	/**
	 * Returns the server to run the statement on, or null for the rule's default server.
	 */
	OdxJDBCRouterServer process();

	/**
	 * Returns the SQL to run, which the rule may have rewritten.
	 */
	String getSql();
}
