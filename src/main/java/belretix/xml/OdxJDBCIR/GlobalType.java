package belretix.xml.OdxJDBCIR;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Its one child is optional. An empty global element acts like none, since every setting falls
 * through.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "globalType", propOrder = {

})
public class GlobalType {
  // The pool settings every server takes for each setting it leaves out of its own
  // connectionPooling.
  protected ConnectionPoolingType connectionPooling;

  public ConnectionPoolingType getConnectionPooling() {
    return connectionPooling;
  }

  public void setConnectionPooling(ConnectionPoolingType value) {
    this.connectionPooling = value;
  }
}
