/*
 * JAXB registry that builds each bound type of the OdxJDBCIR schema, including the nested Server,
 * Rule and Condition classes, as JAXB needs them. createConfig wraps a ConfigType in a JAXBElement
 * named config in the OdxJDBCIR namespace, which lets a ConfigType be marshalled as a top-level
 * element.
 */
package belretix.xml.OdxJDBCIR;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {
  /**
   * Element name used by createConfig; its namespace and local part match the XmlElementDecl on
   * that method.
   */
  private static final QName _Config_QNAME = new QName("OdxJDBCIR",
      "config");

  public ObjectFactory() {
  }

  public ServersType createServersType() {
    return new ServersType();
  }

  public RulesType createRulesType() {
    return new RulesType();
  }

  public ConditionsType createConditionsType() {
    return new ConditionsType();
  }

  public ConfigType createConfigType() {
    return new ConfigType();
  }

  public GlobalType createGlobalType() {
    return new GlobalType();
  }

  public ConnectionPoolingType createConnectionPoolingType() {
    return new ConnectionPoolingType();
  }

  public ServersType.Server createServersTypeServer() {
    return new ServersType.Server();
  }

  public RulesType.Rule createRulesTypeRule() {
    return new RulesType.Rule();
  }

  public ConditionsType.Condition createConditionsTypeCondition() {
    return new ConditionsType.Condition();
  }

  @XmlElementDecl(namespace = "OdxJDBCIR", name = "config")
  public JAXBElement<ConfigType> createConfig(ConfigType value) {
    // The null scope marks config as a global element rather than one local to a type.
    return new JAXBElement<ConfigType>(_Config_QNAME, ConfigType.class, null,
        value);
  }

}
