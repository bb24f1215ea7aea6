package com.daldeno.dsmlink.data.calcroutines;

import com.daldeno.dsmlink.data.DisplayDesc;
import com.daldeno.dsmlink.data.TOC;

public class GM33BarCalc
  extends BasePressureCalc {

  static final String[] reqLocs = new String[]{"GM333kPaSensor"};
  int ind;

  public void setInfo(TOC toc, DisplayDesc desc) {
    ind = toc.indexOf("GM333kPaSensor");
    if (ind == -1) {
      System.err.println("GM333kPaSensor not present!");
      // A missing sensor falls back to slot 0 instead of failing.
      ind = 0;
    }
  }

  public float next(float[] vals) {
    //1/51 is the scale for all ADC readings
    float volts = vals[ind] / 51f;

    //psia linear INSIDE of range
    volts = volts / 0.015f;
    //convert kPa to psia
    float psia = 0.145040f * (volts + 33.33333f);

    // Example: raw 51 is 1 V, 1 / 0.015 gives 66.67, plus 33.33 is 100 kPa, about 14.50 psia.
    return convertPSIAToUnits(psia);
  }

  public String[] getReqLocs(int ecuid) {
    return reqLocs;
  }
}
