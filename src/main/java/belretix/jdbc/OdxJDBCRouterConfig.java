package belretix.jdbc;

import java.io.File;
import java.sql.SQLException;
import java.util.HashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;

import belretix.client.OdxCLJException;
import belretix.client.OdxCLJTrace;
import belretix.xml.OdxJDBCIR.ConfigType;
import belretix.xml.OdxJDBCIR.ConnectionPoolingType;
import belretix.xml.OdxJDBCIR.ObjectFactory;
import belretix.xml.OdxJDBCIR.RulesType;
import belretix.xml.OdxJDBCIR.ServersType;

/**
 * The router configuration read from an XML file: the rules, and the servers by name.
 */
public final class OdxJDBCRouterConfig {

	private ConfigType m_config;
	private HashMap<String, OdxJDBCRouterServer> m_serverList;

	private OdxJDBCRouterConfig(ConfigType config) {
		m_config = config;
		m_serverList = new HashMap<String, OdxJDBCRouterServer>();

		// The global pool settings are handed to every server, which uses them for the settings
		// its own connectionPooling leaves out.
		ConnectionPoolingType global = (config.getGlobal() == null) ? null
				: config.getGlobal().getConnectionPooling();
		// The unmarshaller checks no schema, so a file without servers gives an empty map. Servers
		// are put in document order, so a later server replaces an earlier one of the same name.
		if (config.getServers() != null)
			for (ServersType.Server s : config.getServers().getServer())
				m_serverList.put(s.getName(), new OdxJDBCRouterServer(s, global));
	}

	/**
	 * Reads the file anew on each call. A file that cannot be read, is not XML or has another root
	 * element than config in the OdxJDBCIR namespace raises 25543.
	 */
	public static OdxJDBCRouterConfig getConfig(String path) throws SQLException {
		// A new JAXBContext and unmarshaller are made on every call, so a later call sees edits to
		// the file.
		OdxCLJTrace.print("Reading router configuration: " + path);
		try {
			JAXBContext context = JAXBContext.newInstance(ObjectFactory.class);
			JAXBElement<?> root = (JAXBElement<?>) context.createUnmarshaller().unmarshal(new File(path));
			return new OdxJDBCRouterConfig((ConfigType) root.getValue());
		} catch (JAXBException | IllegalArgumentException e) {
			OdxCLJTrace.print(e);
			throw OdxCLJException.error(25543);
		}
	}

	public RulesType getRules() {
		return m_config.getRules();
	}

	/**
	 * This is the live map, not a copy, so changes made through it show in getServer.
	 */
	public HashMap<String, OdxJDBCRouterServer> getServerList() {
		return m_serverList;
	}

	/**
	 * Returns null for a name no server has.
	 */
	public OdxJDBCRouterServer getServer(String name) {
		return m_serverList.get(name);
	}
}
