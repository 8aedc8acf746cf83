package belretix.xml.OdxJDBCIR;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * A value that names no constant unmarshals as null, which the router reports as an unknown rule
 * type.
 */
@XmlType(name = "ruleTypeType")
@XmlEnum
public enum RuleTypeType {
  /**
   * XML values must match these names exactly, in upper case.
   */
  JAVA,
  REGEXP,
  DEFAULTSERVER;
}
