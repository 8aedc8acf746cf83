/*
 * Holds connection pool settings bound by JAXB directly to its fields: maxActive,
 * whenExhaustedAction, maxWait and maxIdle. An empty propOrder leaves the order of the elements
 * unspecified. Every field is a boxed or enum type, so null marks an element that was absent.
 */
package belretix.xml.OdxJDBCIR;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "connectionPoolingType", propOrder = {

})
public class ConnectionPoolingType {
  protected Integer maxActive;
  // The xs:token value is bound to the WhenExhaustedActionType enum.
  @XmlSchemaType(name = "token")
  protected WhenExhaustedActionType whenExhaustedAction;
  protected Long maxWait;
  protected Integer maxIdle;

  public Integer getMaxActive() {
    return maxActive;
  }

  public void setMaxActive(Integer value) {
    this.maxActive = value;
  }

  public WhenExhaustedActionType getWhenExhaustedAction() {
    return whenExhaustedAction;
  }

  public void setWhenExhaustedAction(WhenExhaustedActionType value) {
    this.whenExhaustedAction = value;
  }

  public Long getMaxWait() {
    return maxWait;
  }

  public void setMaxWait(Long value) {
    this.maxWait = value;
  }

  public Integer getMaxIdle() {
    return maxIdle;
  }

  public void setMaxIdle(Integer value) {
    this.maxIdle = value;
  }
}
