/*
 * Wraps one parsed server element together with the global pooling element, so the router can read
 * a server's driver, connection string and pool limits. OdxJDBCRouterConfig builds one of these
 * per server through the package-private constructor. Nothing is cached: each getter reads the XML
 * objects again, so a change made through their setters shows in the next call.
 */
package belretix.jdbc;

import belretix.xml.OdxJDBCIR.ConnectionPoolingType;
import belretix.xml.OdxJDBCIR.ServersType;
import belretix.xml.OdxJDBCIR.WhenExhaustedActionType;

import org.apache.commons.pool.impl.GenericObjectPool;

/**
 * A server of the router configuration. Each pool setting comes from the server's own
 * connectionPooling, else from the global one, else it is GenericObjectPool's default.
 */
public final class OdxJDBCRouterServer {

	private ServersType.Server m_server;
	/**
	 * Null when the server element has no connectionPooling, and m_globalPooling is null when the
	 * config has no global pooling, so every getter checks both before use.
	 */
	private ConnectionPoolingType m_pooling;
	private ConnectionPoolingType m_globalPooling;

	OdxJDBCRouterServer(ServersType.Server server, ConnectionPoolingType globalPooling) {
		m_server = server;
		m_pooling = server.getConnectionPooling();
		m_globalPooling = globalPooling;
	}

	public String getName() {
		return m_server.getName();
	}

	public String getJdbcDriver() {
		return m_server.getJdbcDriver();
	}

	public String getConnectionString() {
		return m_server.getConnectionString();
	}

	public int getMaxActive() {
		// A setting counts only when it is non-null, which also keeps the unboxing from failing;
		// for example, a server with no maxActive under a global maxActive of 20 gets 20.
		if (m_pooling != null && m_pooling.getMaxActive() != null)
			return m_pooling.getMaxActive();
		if (m_globalPooling != null && m_globalPooling.getMaxActive() != null)
			return m_globalPooling.getMaxActive();
		return GenericObjectPool.DEFAULT_MAX_ACTIVE;
	}

	public byte getWhenExhaustedAction() {
		WhenExhaustedActionType action = null;
		if (m_pooling != null)
			action = m_pooling.getWhenExhaustedAction();
		// Falls back only while action is still null, so a server's own value always wins; for
		// example, a server that sets nothing under a global GROW gets WHEN_EXHAUSTED_GROW.
		if (action == null && m_globalPooling != null)
			action = m_globalPooling.getWhenExhaustedAction();
		if (action == WhenExhaustedActionType.FAIL)
			return GenericObjectPool.WHEN_EXHAUSTED_FAIL;
		if (action == WhenExhaustedActionType.BLOCK)
			return GenericObjectPool.WHEN_EXHAUSTED_BLOCK;
		if (action == WhenExhaustedActionType.GROW)
			return GenericObjectPool.WHEN_EXHAUSTED_GROW;
		return GenericObjectPool.DEFAULT_WHEN_EXHAUSTED_ACTION;
	}

	public long getMaxWait() {
		if (m_pooling != null && m_pooling.getMaxWait() != null)
			return m_pooling.getMaxWait();
		if (m_globalPooling != null && m_globalPooling.getMaxWait() != null)
			return m_globalPooling.getMaxWait();
		return GenericObjectPool.DEFAULT_MAX_WAIT;
	}

	public int getMaxIdle() {
		if (m_pooling != null && m_pooling.getMaxIdle() != null)
			return m_pooling.getMaxIdle();
		if (m_globalPooling != null && m_globalPooling.getMaxIdle() != null)
			return m_globalPooling.getMaxIdle();
		return GenericObjectPool.DEFAULT_MAX_IDLE;
	}
}
