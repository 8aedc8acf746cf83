/*
 * Implements a JDBC Connection that opens no database session itself: it picks a routing rule from
 * a configuration and hands out pooled connections to back-end servers on request. open splits an
 * optional ";RULE=" suffix off the URL, loads the configuration for the rest of the URL, and
 * resolves a rule: the named one, else the configured default, else the first one listed. Settings
 * such as auto-commit, catalog, isolation and holdability are only recorded here, and are applied
 * to each back-end connection as getConnection hands it out. Statements built here receive this
 * router and are tracked so close() can close them. Connection pools live in one static map shared
 * by every instance and keyed by translated connection string.
 */
package belretix.jdbc;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

import belretix.client.OdxCLJException;
import belretix.client.OdxCLJTrace;
import belretix.xml.OdxJDBCIR.RuleTypeType;
import belretix.xml.OdxJDBCIR.RulesType;

import org.apache.commons.dbcp.DelegatingConnection;
import org.apache.commons.dbcp.DriverManagerConnectionFactory;
import org.apache.commons.dbcp.PoolableConnectionFactory;
import org.apache.commons.dbcp.PoolingDataSource;
import org.apache.commons.pool.impl.GenericObjectPool;

/**
 * Final, and instances come only from the protected constructor followed by open.
 */
public final class OdxJDBCRouterConnection implements Connection {

	/**
	 * Compared against the upper-cased URL tail, so ";rule=" or ";Rule=" match as well.
	 */
	private static String RULE_NAME_OPTION = ";RULE=";
	private OdxJDBCRouterConfig m_config;
	private RulesType.Rule m_rule;
	/**
	 * Shared by all router connections, created lazily and only read or written inside the
	 * class-synchronized getConnectionFromPool.
	 */
	private static HashMap<String, GenericObjectPool> m_connectionPoolList;
	
	/**
	 * Guarded by synchronizing on the list itself, both when adding and when closing.
	 */
	private ArrayList<Statement> m_statements;
	private boolean m_strictCheck;

	/**
	 * These six settings stay null until a setter is called. getConnection applies only the
	 * non-null ones, and the getters supply defaults for the null ones.
	 */
	private Map<String, Class<?>> m_typeMap;
	private Boolean m_autoCommit;
	private Boolean m_readOnly;
	private String m_catalog = null;
	private Integer m_level;
	private Integer m_holdability;

	/**
	 * m_config is still null here, so isClosed reports true until open succeeds.
	 */
	protected OdxJDBCRouterConnection() {
		trace(null);
		m_statements = new ArrayList<Statement>();
	}

	private void trace(String msg) {
		OdxCLJTrace.print(this, msg);
	}

	/**
	 * Example: "jdbc:x:foo;rule=Sales" gives tail ";rule=Sales", which upper-cases to start with
	 * ";RULE=", so ruleName is "Sales" and url becomes "jdbc:x:foo". Any other text after the
	 * first ';' fails with 25544.
	 */
	protected void open(String url, Properties info, boolean strictCheck)
			throws SQLException {

		String ruleName = null;
		int pos = url.indexOf(';');
		if (pos >= 0) {
			String tail = url.substring(pos);
			if (!tail.toUpperCase().startsWith(RULE_NAME_OPTION))
				throw OdxCLJException.error(25544);
			ruleName = tail.substring(RULE_NAME_OPTION.length());
			url = url.substring(0, pos);
		}

		trace("Opening: " + url);
		if (ruleName != null)
			trace("Rule passed in the connection string: " + ruleName);

		// Assigned before rule selection, so a failing setRule leaves m_rule null and isClosed
		// still true.
		m_config = OdxJDBCRouterConfig.getConfig(url);

		setRule(ruleName);
		
		m_strictCheck = strictCheck;
	}

	/**
	 * Precedence is an explicit name, then the configuration's default rule, then the first rule
	 * in the list.
	 */
	private void setRule(String ruleName) throws SQLException {

		trace("Setting the rule");

		RulesType rules = m_config.getRules();

		if (ruleName == null) {

			ruleName = rules.getDefaultRule();
			if (ruleName != null)
				trace("Using default rule: " + ruleName);

		} else
			trace("Using the following rule: " + ruleName);

		// If no default rule is defined, grab the first rule in the
		// configuration file
		if (ruleName == null) {

			// The first rule is validated here directly, because this path bypasses getRule, which
			// does its own checkRule. An empty rule list makes get(0) throw
			// IndexOutOfBoundsException rather than an SQLException.
			m_rule = rules.getRule().get(0);
			trace("Using the first rule in the config file: " + m_rule.getName());
			checkRule(m_rule);

		} else {
			m_rule = getRule(ruleName);
		}
	}

	/**
	 * Ensures the field each rule type depends on is present: a class name for JAVA, conditions
	 * for REGEXP, a server name for DEFAULTSERVER. Any other non-null type passes without checks.
	 */
	private void checkRule(RulesType.Rule rule) throws SQLException {
		RuleTypeType ruleType = rule.getType();

		if (ruleType == null)
			throw OdxCLJException.error(25553);

		if (ruleType == RuleTypeType.JAVA) {

			String className = rule.getClassName();
			if (className == null)
				throw OdxCLJException.error(25546);

			trace("Rule type: JAVA, className: " + className);

		} else if (ruleType == RuleTypeType.REGEXP) {

			if (rule.getConditions() == null)
				throw OdxCLJException.error(25548);

			trace("Rule type: REGEXP");

		} else if (ruleType == RuleTypeType.DEFAULTSERVER) {

			String serverName = rule.getDefaultServer();
			if (serverName == null)
				throw OdxCLJException.error(25547);

			trace("Rule type: DEFAULTSERVER, serverName: " + serverName);
		}
	}

	/**
	 * A null name returns the connection's current rule unchecked. Otherwise names match
	 * case-insensitively and the first match wins if the configuration repeats a name.
	 */
	protected RulesType.Rule getRule(String ruleName) throws SQLException {

		if (ruleName == null)
			return m_rule;

		RulesType.Rule rule = null;

		for (RulesType.Rule r : m_config.getRules().getRule()) {
			if (ruleName.equalsIgnoreCase(r.getName())) {
				rule = r;
				break;
			}
		}

		// If a rule is specified, fail if the rule corresponding to the rule
		// name cannot be found
		if (rule == null)
			throw OdxCLJException.error(25545, ruleName);

		// Runs on every lookup, so a malformed rule is only reported once it is actually selected.
		checkRule(rule);
		return rule;
	}

	/**
	 * Returns the configuration's own map, so it needs open to have set m_config.
	 */
	protected HashMap<String, OdxJDBCRouterServer> getServerList() {
		return m_config.getServerList();
	}

	protected OdxJDBCRouterServer getServer(String serverName) {

		return m_config.getServer(serverName);
	}

    /**
     * Checks run in order: server present, driver class named, driver class loadable, connection
     * string present. Each failure maps to its own error code before any pool is touched.
     */
    protected Connection getConnection(OdxJDBCRouterServer server)
            throws java.sql.SQLException {

        if (server == null)
            throw OdxCLJException.error(25551);

        String jdbcDriver = server.getJdbcDriver();
        if (jdbcDriver == null)
            throw OdxCLJException.error(25549);

        trace("Loading driver: " + jdbcDriver);

        try {

            // Loading the class runs the driver's static initialisation, which for classic JDBC
            // drivers registers it with DriverManager, and DriverManagerConnectionFactory relies
            // on that.
            Class.forName(jdbcDriver);

        } catch (ClassNotFoundException e) {

            throw OdxCLJException.error(25552, jdbcDriver);
        }

        String connectString = server.getConnectionString();
        if (connectString == null)
            throw OdxCLJException.error(25550);

        trace("Connection string: " + connectString);

        // The pooled connection is returned to the caller, not kept here, so the calling statement
        // closes it, also when this router's close() closes its statements.
        Connection conn = getConnectionFromPool(OdxJDBCDriver.translatePath(connectString), server);
        
        // The router's strict check is forwarded only to the driver's own connection type, found
        // inside the pool's wrapper; other JDBC connections ignore it.
        Connection inner = ((DelegatingConnection) conn).getInnermostDelegate();
        if (inner instanceof OdxJDBCConnection) {
            // Set the strict check (for buffered/standard result set) based on what was passed in.
            ((OdxJDBCConnection) inner).setCheck(m_strictCheck);
        }


        // If the following connection properties are set, apply them on the underlying
        // connection object. If one is refused, the connection goes back to its pool.
        try {
            if (m_typeMap != null)
                conn.setTypeMap(m_typeMap);

            if (m_autoCommit != null)
                conn.setAutoCommit(m_autoCommit);

            if (m_readOnly != null)
                conn.setReadOnly(m_readOnly);

            if (m_catalog != null)
                conn.setCatalog(m_catalog);

            if (m_level != null)
                conn.setTransactionIsolation(m_level);

            if (m_holdability != null)
                conn.setHoldability(m_holdability);
        } catch (SQLException e) {
            conn.close();
            throw e;
        }

        // The caller owns this connection and returns it to its pool by closing it.
        return conn;
    }


	/**
	 * Static and synchronized, so lazy creation of the map and the lookup-then-put of a new pool
	 * are atomic across every thread and instance.
	 */
	private static synchronized Connection getConnectionFromPool(String url, OdxJDBCRouterServer server)
			throws java.sql.SQLException {
		GenericObjectPool connectionPool = null;
		if (m_connectionPoolList == null)
			m_connectionPoolList = new HashMap<String, GenericObjectPool>();
		else
			connectionPool = m_connectionPoolList.get(url);
		if (connectionPool == null) {
			OdxCLJTrace.print("New connection pool created");
			// Created without a factory. The PoolableConnectionFactory below supplies one, so the
			// pool cannot produce connections before that constructor runs.
			connectionPool = new GenericObjectPool(null);
			m_connectionPoolList.put(url, connectionPool);
			// Passes null properties, so any user or password must already be inside the URL.
			DriverManagerConnectionFactory connectionFactory = new DriverManagerConnectionFactory(
					url, null);
			// The factory registers itself with the pool on construction
			@SuppressWarnings("unused")
			PoolableConnectionFactory poolableConnectionFactory = new PoolableConnectionFactory(
					connectionFactory, connectionPool, null, null, false, true);
		}

		// Update the pool properties
		connectionPool.setMaxActive(server.getMaxActive());
		// Reapplied on every call, so when two servers share a connection string and therefore a
		// pool, the limits of the most recent caller's server win.
		connectionPool.setWhenExhaustedAction(server.getWhenExhaustedAction());
		connectionPool.setMaxWait(server.getMaxWait());
		connectionPool.setMaxIdle(server.getMaxIdle());

		// Create connection from pool
		PoolingDataSource dataSource = new PoolingDataSource(connectionPool);
		dataSource.setAccessToUnderlyingConnectionAllowed(true);
		return dataSource.getConnection();
	}

	private void addStatement(Statement stmt) {
		synchronized (m_statements) {
			m_statements.add(stmt);
        }
    }

	@Override
	public Statement createStatement() throws SQLException {
		// Registered on creation so close() can close it, even if the caller never does.
		OdxJDBCRouterStatement stmt = new OdxJDBCRouterStatement(this);
		addStatement(stmt);
		return stmt;
	}

	@Override
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		OdxJDBCRouterPreparedStatement p = new OdxJDBCRouterPreparedStatement(
				this);
		// Registered before initialize, so a statement whose initialize throws is still closed by
		// close().
		addStatement(p);

		p.initialize(sql);
		return p;
	}

	@Override
	public CallableStatement prepareCall(String sql) throws SQLException {
		throw OdxCLJException.error(25507);
	}

	@Override
	public String nativeSQL(String sql) throws SQLException {
		// Returns the SQL unchanged.
		return sql;
	}

	@Override
	public void setAutoCommit(boolean autoCommit) throws SQLException {
		// Only recorded: it reaches back-end connections obtained afterwards through
		// getConnection, not ones already handed out.
		this.m_autoCommit = autoCommit;
	}

	@Override
	public boolean getAutoCommit() throws SQLException {
		// Defaults to true when unset, matching the auto-commit default the pool factory gives new
		// connections.
		return m_autoCommit == null ? true : m_autoCommit;
	}

	@Override
	public void commit() {
		return;
	}

	@Override
	public void rollback() throws SQLException {
		throw OdxCLJException.error(25508);
	}

	@Override
	public void close() throws SQLException {
		// If a statement's close throws, the loop stops and the list, configuration and rule are
		// left as they were. A second close finds an empty list and nulls fields that are already
		// null.
		synchronized (m_statements) {
			for (Statement s : m_statements)
				s.close();
            m_statements.clear();
        }
		// Clearing these two fields is what makes isClosed report true.
		m_config = null;
		m_rule = null;
	}

	@Override
	public boolean isClosed() throws SQLException {
		return (m_config == null || m_rule == null);
	}

	@Override
	public DatabaseMetaData getMetaData() throws SQLException {
		throw OdxCLJException.error(25500);
	}

	@Override
	public void setReadOnly(boolean readOnly) throws SQLException {
		this.m_readOnly = readOnly;

	}

	@Override
	public boolean isReadOnly() throws SQLException {
		// Defaults to false when unset, as does the pool factory's read-only default.
		return m_readOnly == null ? false : m_readOnly;
	}

	@Override
	public void setCatalog(String catalog) throws SQLException {
		this.m_catalog = catalog;
	}

	@Override
	public String getCatalog() throws SQLException {
		return m_catalog;
	}

	@Override
	public void setTransactionIsolation(int level) throws SQLException {
		this.m_level = level;
	}

	@Override
	public int getTransactionIsolation() throws SQLException {
		// Reports TRANSACTION_NONE until a level is set, since no isolation is applied on the back
		// end until then.
		return m_level == null ? Connection.TRANSACTION_NONE : m_level;
	}

	@Override
	public SQLWarning getWarnings() {
		return null;
	}

	@Override
	public void clearWarnings() {

	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency)
			throws SQLException {
		OdxJDBCRouterStatement s = new OdxJDBCRouterStatement(this);
		// Initialized before registration, so a statement whose initialize throws is not tracked,
		// unlike in prepareStatement.
		s.initialize(resultSetType, resultSetConcurrency);
		addStatement(s);
		return s;
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType,
			int resultSetConcurrency) throws SQLException {
		OdxJDBCRouterPreparedStatement p = new OdxJDBCRouterPreparedStatement(
				this);
		addStatement(p);

		p.initialize(sql, resultSetType, resultSetConcurrency);
		return p;
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType,
			int resultSetConcurrency) throws SQLException {
		throw OdxCLJException.error(25507);
	}

	@Override
	public Map<String, Class<?>> getTypeMap() throws SQLException {
		// Null until setTypeMap is called.
		return m_typeMap;
	}

	@Override
	public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
		this.m_typeMap = map;
	}

	@Override
	public void setHoldability(int holdability) throws SQLException {
		this.m_holdability = holdability;
	}

	@Override
	public int getHoldability() throws SQLException {
		// Reports CLOSE_CURSORS_AT_COMMIT when unset, though nothing is pushed to the back end in
		// that case.
		return m_holdability == null ? ResultSet.CLOSE_CURSORS_AT_COMMIT
				: m_holdability;
	}

	@Override
	public Savepoint setSavepoint() throws SQLException {
		// Savepoints are refused because rollback itself is unsupported.
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public Savepoint setSavepoint(String name) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void rollback(Savepoint savepoint) throws SQLException {
		throw new SQLFeatureNotSupportedException();

	}

	@Override
	public void releaseSavepoint(Savepoint savepoint) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public Statement createStatement(int resultSetType,
			int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		OdxJDBCRouterStatement s = new OdxJDBCRouterStatement(this);
		// Holdability is passed to the statement itself, separate from the connection-level
		// m_holdability.
		s.initialize(resultSetType, resultSetConcurrency, resultSetHoldability);
		addStatement(s);
		return s;

	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType,
			int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		OdxJDBCRouterPreparedStatement p = new OdxJDBCRouterPreparedStatement(
				this);
		addStatement(p);

		p.initialize(sql, resultSetType, resultSetConcurrency,
				resultSetHoldability);
		return p;
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType,
			int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		// Unlike the shorter prepareCall overloads, this one reports
		// SQLFeatureNotSupportedException rather than error 25507.
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys)
			throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int[] columnIndexes)
			throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public PreparedStatement prepareStatement(String sql, String[] columnNames)
			throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public Clob createClob() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public Blob createBlob() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public NClob createNClob() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public SQLXML createSQLXML() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public boolean isValid(int timeout) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setClientInfo(String name, String value)
			throws SQLClientInfoException {
		// setClientInfo may only declare SQLClientInfoException, so that type is thrown instead of
		// SQLFeatureNotSupportedException.
		throw new SQLClientInfoException();
	}

	@Override
	public void setClientInfo(Properties properties)
			throws SQLClientInfoException {
		throw new SQLClientInfoException();
	}

	@Override
	public String getClientInfo(String name) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public Properties getClientInfo() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public Array createArrayOf(String typeName, Object[] elements)
			throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public Struct createStruct(String typeName, Object[] attributes)
			throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		// Returns false for every interface, in keeping with unwrap always throwing.
		return false;
	}

	/**
	 * Silently accepted, while getSchema still throws.
	 */
	@Override
	public void setSchema(String schema) throws SQLException {
		// Do nothing.
	}

	@Override
	public String getSchema() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void abort(Executor executor) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setNetworkTimeout(Executor executor, int milliseconds)
			throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public int getNetworkTimeout() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}
}
