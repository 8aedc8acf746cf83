/*
 * JAXB binding for a rules element: a list of rule entries followed by a default rule name, in the
 * order propOrder fixes. Each nested Rule holds a required name and type, plus an optional
 * description, default server, class name, conditions, and the names of the rules used on error
 * and on timeout. Elements inside a Rule are unordered because its propOrder is empty.
 */
package belretix.xml.OdxJDBCIR;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "rulesType", propOrder = {
    "rule",
    "defaultRule"
})
public class RulesType {
  @XmlElement(required = true)
  protected List<Rule> rule;
  @XmlElement(required = true)
  protected String defaultRule;

  // Returns the live list, created on first use; there is no setter, so callers add and remove
  // entries through the returned list.
  public List<Rule> getRule() {
    if (rule == null) {
      rule = new ArrayList<Rule>();
    }
    return this.rule;
  }

  public String getDefaultRule() {
    return defaultRule;
  }

  public void setDefaultRule(String value) {
    this.defaultRule = value;
  }

  // The empty type name makes this an anonymous type local to the rule element.
  @XmlAccessorType(XmlAccessType.FIELD)
  @XmlType(name = "", propOrder = {

  })
  public static class Rule {
    @XmlElement(required = true)
    protected String name;
    protected String description;
    @XmlElement(required = true)
    @XmlSchemaType(name = "token")
    protected RuleTypeType type;
    protected String defaultServer;
    protected String className;
    protected ConditionsType conditions;
    // CollapsedStringAdapter trims the value and collapses runs of whitespace, so "  a   b "
    // unmarshals as "a b"; onTimeoutRule below is handled the same way.
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "token")
    protected String onErrorRule;
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "token")
    protected String onTimeoutRule;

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

    public RuleTypeType getType() {
      return type;
    }

    public void setType(RuleTypeType value) {
      this.type = value;
    }

    public String getDefaultServer() {
      return defaultServer;
    }

    public void setDefaultServer(String value) {
      this.defaultServer = value;
    }

    public String getClassName() {
      return className;
    }

    public void setClassName(String value) {
      this.className = value;
    }

    public ConditionsType getConditions() {
      return conditions;
    }

    public void setConditions(ConditionsType value) {
      this.conditions = value;
    }

    public String getOnErrorRule() {
      return onErrorRule;
    }

    public void setOnErrorRule(String value) {
      this.onErrorRule = value;
    }

    public String getOnTimeoutRule() {
      return onTimeoutRule;
    }

    public void setOnTimeoutRule(String value) {
      this.onTimeoutRule = value;
    }
  }
}
