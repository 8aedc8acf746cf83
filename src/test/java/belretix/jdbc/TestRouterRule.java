package belretix.jdbc;

import java.util.HashMap;

/**
 * The JAVA rule of OdxJDBCRouterTest: sends every statement to server "two", with the table name
 * ANY rewritten to T.
 */
public class TestRouterRule implements OdxJDBCRouterRule {

	private String m_sql;
	private HashMap<String, OdxJDBCRouterServer> m_serverList;

	public void setSql(String sql) {
		m_sql = sql;
	}

	public void setServerList(HashMap<String, OdxJDBCRouterServer> serverList) {
		m_serverList = serverList;
	}

	public OdxJDBCRouterServer process() {
		m_sql = m_sql.replace("ANY", "T");
		return m_serverList.get("two");
	}

	public String getSql() {
		return m_sql;
	}
}
