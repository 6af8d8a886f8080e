package org.evlelin.variability.transfer;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A chosen variant as the instantiating service reads it: each value under the name of its
 * variation point, as in {@code <cvvp><vp name="n">3</vp></cvvp>}.
 */
@XmlRootElement(name = "cvvp")
@XmlAccessorType(XmlAccessType.FIELD)
public class CVVp {

  @XmlElement(name = "vp")
  private List<VarSpec.Vp> vps = new ArrayList<>();

  public static CVVp create(CV cv) {
    CVVp cvvp = new CVVp();
    // Pairs by index, so vps must be at least as long as values. Example: values [3, plus] with
    // points n and op give <vp name="n">3</vp><vp name="op">plus</vp>.
    for (int i = 0; i < cv.getValues().size(); i++) {
      cvvp.vps.add(new VarSpec.Vp(cv.getVps().get(i).getName(), cv.getValues().get(i)));
    }
    return cvvp;
  }
}
