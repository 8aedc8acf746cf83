package belretix.xml.OdxJDBCIR;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * What a server's connection pool does when all its connections are in use: the constants match
 * GenericObjectPool's WHEN_EXHAUSTED_FAIL, WHEN_EXHAUSTED_BLOCK and WHEN_EXHAUSTED_GROW.
 */
@XmlType(name = "whenExhaustedActionType")
@XmlEnum
public enum WhenExhaustedActionType {
  /**
   * A constant without a match in getWhenExhaustedAction gives the pool default.
   */
  FAIL,
  BLOCK,
  GROW;
}
