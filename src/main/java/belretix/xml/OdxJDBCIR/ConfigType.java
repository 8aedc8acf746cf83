package belretix.xml.OdxJDBCIR;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Content of the root element "config" (see ObjectFactory.createConfig). Its child elements carry
 * no namespace; only the root is in the OdxJDBCIR namespace.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "configType", propOrder = {
    "global",
    "servers",
    "rules"
})
public class ConfigType {
  // global may be left out; every pool setting then comes from the server or the pool's default.
  protected GlobalType global;
  // required is not enforced when unmarshalling without a schema, so servers can still be null.
  // The router config checks for that.
  @XmlElement(required = true)
  protected ServersType servers;
  // Likewise rules may be null, and getRules passes that null on.
  @XmlElement(required = true)
  protected RulesType rules;

  public GlobalType getGlobal() {
    return global;
  }

  public void setGlobal(GlobalType value) {
    this.global = value;
  }

  public ServersType getServers() {
    return servers;
  }

  public void setServers(ServersType value) {
    this.servers = value;
  }

  public RulesType getRules() {
    return rules;
  }

  public void setRules(RulesType value) {
    this.rules = value;
  }
}
