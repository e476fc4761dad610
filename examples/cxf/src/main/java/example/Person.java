/*
 * JAXB-bound argument of greet, bound by field access so the private field maps to the name
 * element without a setter.
 */
package example;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class Person {

  @XmlElement(name = "name")
  private String name;

  public String getName() {
    return name;
  }
}
