/*
 * Maps the servers element to a list of Server entries, each carrying a name, an optional
 * description, a driver class, a connection string and pool settings. OdxJDBCRouterConfig walks
 * getServer() and files each entry under its name.
 */
package belretix.xml.OdxJDBCIR;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "serversType", propOrder = {
    "server"
})
public class ServersType {
  @XmlElement(required = true)
  protected List<Server> server;

  // Created on first use and returned live; there is no setter.
  public List<Server> getServer() {
    // Lazy creation means a servers element with no server children yields an empty list, so the
    // config's loop adds nothing.
    if (server == null) {
      server = new ArrayList<Server>();
    }
    return this.server;
  }

  // The child elements of a server may appear in any order; all but name may be left out and then
  // stay null.
  @XmlAccessorType(XmlAccessType.FIELD)
  @XmlType(name = "", propOrder = {

  })
  public static class Server {
    // The key of the router's server map; when two servers share a name, the later one in the
    // document replaces the earlier.
    @XmlElement(required = true)
    protected String name;
    protected String description;
    protected String jdbcDriver;
    protected String connectionString;
    // Left null when absent; OdxJDBCRouterServer then takes each setting from the global pooling
    // or the pool default.
    protected ConnectionPoolingType connectionPooling;

    public String getName() {
      return name;
    }

    public void setName(String value) {
      this.name = value;
    }

    public String getDescription() {
      return description;
    }

    public void setDescription(String value) {
      this.description = value;
    }

    public String getJdbcDriver() {
      return jdbcDriver;
    }

    public void setJdbcDriver(String value) {
      this.jdbcDriver = value;
    }

    public String getConnectionString() {
      return connectionString;
    }

    public void setConnectionString(String value) {
      this.connectionString = value;
    }

    public ConnectionPoolingType getConnectionPooling() {
      return connectionPooling;
    }

    public void setConnectionPooling(ConnectionPoolingType value) {
      this.connectionPooling = value;
    }
  }
}
