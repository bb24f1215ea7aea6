/*
 * Converts the raw GM3BarSensor reading to pressure. setInfo finds its column in the TOC, and next
 * divides the raw value by 5.58 to get psia before unit conversion.
 */
package com.daldeno.dsmlink.data.calcroutines;

import com.daldeno.dsmlink.data.DisplayDesc;
import com.daldeno.dsmlink.data.TOC;

public class GM3BarCalc
  extends BasePressureCalc {

  static final String[] reqLocs = new String[]{"GM3BarSensor"};
  int ind;

  public void setInfo(TOC toc, DisplayDesc desc) {
    ind = toc.indexOf("GM3BarSensor");
    if (ind == -1) {
      System.err.println("GM3BarSensor not present!");
      // Falls back to column 0 instead of keeping -1, which next would use as an array index.
      ind = 0;
    }
  }

  public float next(float[] vals) {
    //raw reading scales linearly to psia
    float psia = vals[ind] / 5.58f;

    return convertPSIAToUnits(psia);
  }

  public String[] getReqLocs(int ecuid) {
    return reqLocs;
  }
}
