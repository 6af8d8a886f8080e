package org.evlelin.variability.transfer;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * One allowed variant: a value for each variation point, in the order of the points.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class CV {

  @XmlElement(name = "v")
  private List<String> values = new ArrayList<>();
  /**
   * Not part of the XML. VarSpec.afterUnmarshal fills it with the spec's points, so values[i]
   * belongs to vps[i]. A CV made any other way keeps the empty list.
   */
  @XmlTransient
  private List<VarSpec.Vp> vps = new ArrayList<>();

  public List<String> getValues() {
    return values;
  }

  public List<VarSpec.Vp> getVps() {
    return vps;
  }

  /**
   * Package-private, so that only VarSpec links a variant to its points.
   */
  void setVps(List<VarSpec.Vp> vps) {
    this.vps = vps;
  }
}
