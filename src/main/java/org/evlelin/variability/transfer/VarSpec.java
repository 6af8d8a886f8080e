package org.evlelin.variability.transfer;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

/**
 * Variability specification of a task template, read from its var-spec.xml: the variation points
 * and the variants allowed for them.
 */
@XmlRootElement(name = "var-spec")
@XmlAccessorType(XmlAccessType.FIELD)
public class VarSpec {

  /**
   * The order of the vp elements sets the column order and the index of each value inside a cv.
   */
  @XmlElement(name = "vp")
  private List<Vp> vps = new ArrayList<>();
  @XmlElement(name = "cv")
  private List<CV> cvs = new ArrayList<>();

  public List<Vp> getVps() {
    return vps;
  }

  public List<CV> getCvs() {
    return cvs;
  }

  /**
   * Called by JAXB once the document is read: each variant learns the variation points its values
   * belong to.
   */
  void afterUnmarshal(Unmarshaller u, Object parent) {
    // Every variant gets the same list instance, so a change to vps shows in all of them.
    cvs.forEach(cv -> cv.setVps(vps));
  }

  /**
   * A variation point by name; as part of a chosen variant it also carries its value.
   */
  @XmlAccessorType(XmlAccessType.FIELD)
  public static class Vp {

    /**
     * In var-spec.xml a point carries only its name, so value stays null. Only the two-argument
     * constructor fills it, for CVVp.
     */
    @XmlAttribute
    private String name;
    @XmlValue
    private String value;

    /**
     * JAXB needs a no-argument constructor to create points while reading.
     */
    Vp() {
    }

    Vp(String name, String value) {
      this.name = name;
      this.value = value;
    }

    public String getName() {
      return name;
    }
  }
}
