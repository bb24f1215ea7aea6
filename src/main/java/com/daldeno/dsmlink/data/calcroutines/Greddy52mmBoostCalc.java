/*
 * Converts the GreddyBoost52 ADC reading linearly to psia, then to display units through
 * BasePressureCalc.
 */
package com.daldeno.dsmlink.data.calcroutines;

import com.daldeno.dsmlink.data.DisplayDesc;
import com.daldeno.dsmlink.data.TOC;

public class Greddy52mmBoostCalc
  extends BasePressureCalc {

  static final String[] reqLocs = new String[]{"GreddyBoost52"};
  int ind;

  public void setInfo(TOC toc, DisplayDesc desc) {
    ind = toc.indexOf("GreddyBoost52");
    if (ind == -1) {
      System.err.println("GreddyBoost52 not present!");
      ind = 0;
    }
  }

  public float next(float[] vals) {
    //convert ADC reading linearly to psia
    float psia = vals[ind] * 0.22139196f - 6.507f;

    // For example, raw 100 gives 22.139 - 6.507 ≈ 15.63 psia.
    return convertPSIAToUnits(psia);
  }

  public String[] getReqLocs(int ecuid) {
    return reqLocs;
  }
}
