/*
 * Converts the GreddyBoost60 reading to volts, then linearly to gauge pressure, passed through
 * convertPSIGToUnits rather than the psia path.
 */
package com.daldeno.dsmlink.data.calcroutines;

import com.daldeno.dsmlink.data.DisplayDesc;
import com.daldeno.dsmlink.data.TOC;

public class Greddy60mmBoostCalc
  extends BasePressureCalc {

  static final String[] reqLocs = new String[]{"GreddyBoost60"};
  int ind;

  public void setInfo(TOC toc, DisplayDesc desc) {
    ind = toc.indexOf("GreddyBoost60");
    if (ind == -1) {
      System.err.println("GreddyBoost60 not present!");
      ind = 0;
    }
  }

  public float next(float[] vals) {
    //convert volts linearly to psig
    float volts = vals[ind] / 51f;
    // For example, raw 102 is 2 V, giving (2 - 1.4945) / 0.0679 ≈ 7.44 psig.
    float psig = (volts - 1.4945f) / 0.0679f;

    return convertPSIGToUnits(psig);
  }

  public String[] getReqLocs(int ecuid) {
    return reqLocs;
  }
}
