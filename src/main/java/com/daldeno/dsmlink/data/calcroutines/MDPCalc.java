/*
 * Converts the RawMDPSensor ADC reading linearly to gauge pressure, then to display units.
 */
package com.daldeno.dsmlink.data.calcroutines;

import com.daldeno.dsmlink.data.DisplayDesc;
import com.daldeno.dsmlink.data.TOC;

public class MDPCalc
  extends BasePressureCalc {

  static final String[] reqLocs = new String[]{"RawMDPSensor"};
  int ind;

  public void setInfo(TOC toc, DisplayDesc desc) {
    ind = toc.indexOf("RawMDPSensor");
    if (ind == -1) {
      System.err.println("RawMDPSensor not present!");
      ind = 0;
    }
  }

  public float next(float[] vals) {
    //convert ADC reading linearly to psig
    float psig = 0.069085f * vals[ind] - 2.64222f - 13.8f;

    // For example, raw 200 gives 13.817 - 2.642 - 13.8 ≈ -2.63 psig.
    return convertPSIGToUnits(psig);
  }

  public String[] getReqLocs(int ecuid) {
    return reqLocs;
  }
}
