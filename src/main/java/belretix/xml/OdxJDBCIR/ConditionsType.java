package belretix.xml.OdxJDBCIR;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The conditions of a REGEXP rule, tried in document order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "conditionsType", propOrder = {
    "condition"
})
public class ConditionsType {
  @XmlElement(required = true)
  protected List<Condition> condition;

  // Created on first use and returned live; there is no setter.
  public List<Condition> getCondition() {
    // Without condition elements the field stays null. The getter then returns an empty list,
    // never null.
    if (condition == null) {
      condition = new ArrayList<Condition>();
    }
    return this.condition;
  }

  // Its regexp and server may appear in either order.
  @XmlAccessorType(XmlAccessType.FIELD)
  @XmlType(name = "", propOrder = {

  })
  public static class Condition {
    // The expression is kept as written, whitespace included, since it is part of the pattern.
    @XmlElement(required = true)
    protected String regexp;
    @XmlElement(required = true)
    protected String server;

    public String getRegexp() {
      return regexp;
    }

    public void setRegexp(String value) {
      this.regexp = value;
    }

    public String getServer() {
      return server;
    }

    public void setServer(String value) {
      this.server = value;
    }
  }
}
