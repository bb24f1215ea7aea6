/*
 * Converts the "ZT2-WBO2" sample to an air/fuel ratio. The raw value divided by 51 gives volts,
 * which are looked up in the ascending volt_table; the parallel ratio array gives the result, with
 * linear interpolation between entries and clamping outside the table.
 */
package com.daldeno.dsmlink.data.calcroutines;

import com.daldeno.dsmlink.data.CalcRoutine;
import com.daldeno.dsmlink.data.DisplayDesc;
import com.daldeno.dsmlink.data.TOC;

public class ZeitronixZT2WBCalc extends CalcRoutine {
  int ind;

  public ZeitronixZT2WBCalc() {
  }

  public void setInfo(TOC info, DisplayDesc desc) {
    ind = info.indexOf("ZT2-WBO2");
    if (ind == -1) {
      System.err.println("ZT2-WBO2 not present!");
      ind = 0;
    }
  }

  protected void doPreloopReset() {}

  public float next(float[] vals) {
    float volts = vals[ind] / 51.0F;
    int len = volt_table.length;
    int i;
    for (i = 0; i < len; i++) {
      if (volts == volt_table[i]) {
        // An exact table voltage returns its ratio with no interpolation.
        return ratio[i];
      } else if (volts < volt_table[i]) {
        break;
      }
    }
    // Voltages below the first entry or above the last clamp to the end ratios.
    if (i == 0) {
      return ratio[0];
    } else if (i == len) {
      return ratio[len-1];
    } else {
      // Example: raw 20 gives 0.392 V, so the loop stops at 0.46 and the result is 9.9 +
      // (0.392-0.31) * (0.2/0.15), about 10.01.
      float slope = (ratio[i] - ratio[i-1]) / (volt_table[i] - volt_table[i-1]);
      return ratio[i-1] + (volts - volt_table[i-1]) * slope;
    }
  }




  public String[] getReqLocs(int ecuid) {
    return reqLocs;
  }

  static final String[] reqLocs = {
    "ZT2-WBO2"
  };

  /**
   * Must stay ascending and the same length as ratio for the search and interpolation to hold.
   */
  static final float[] volt_table = {
    0.15F,0.31F,0.46F,0.62F,0.78F,0.93F,1.09F,1.24F,1.4F,1.56F,1.71F,1.87F,2.02F,2.18F,2.34F,2.5F,2.65F,2.8F,2.96F,3.0F,3.12F,3.27F,
  };

  static final float[] ratio = {
    9.7F,9.9F,10.1F,10.3F,10.5F,10.7F,11.0F,11.4F,11.7F,12.1F,12.4F,12.8F,13.2F,13.7F,14.2F,14.7F,15.6F,16.9F,18.5F,18.8F,19.9F,21.2F,
  };





}
