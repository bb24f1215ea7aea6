/*
 * Converts OffsetCoolantTemp by interpolating in CoolantTempCalc's table. It subtracts 80 instead
 * of that table's usual offset, then converts to display units.
 */
package com.daldeno.dsmlink.data.calcroutines;

import com.daldeno.dsmlink.data.DisplayDesc;
import com.daldeno.dsmlink.data.TOC;

public class OffsetCoolantTempCalc
  extends BasicTempCalc {

  static final String[] reqLocs = new String[]{"OffsetCoolantTemp"};

  public void setInfo(TOC toc, DisplayDesc desc) {
    ind = toc.indexOf("OffsetCoolantTemp");
    if (ind == -1) {
      System.err.println("OffsetCoolantTemp not present!");
      ind = 0;
    }
  }

  //interpolate in the coolant table between entries spaced every 16 raw counts
  public float next(float[] vals) {
    // The table is shared by reference, so any change to CoolantTempCalc.interp alters both calcs.
    int[] interp = CoolantTempCalc.interp;
    int RIT16 = (int) vals[ind] / 16;
    // Interpolates between entries RIT16 and RIT16 + 1 using the remainder out of 16. The raw
    // value must keep RIT16 + 1 inside the table.
    float retVal = interp[RIT16] - vals[ind] % 16 *
      (interp[RIT16] - interp[RIT16 + 1]) / 16 - 80;
    return convertToUnitsFromC(retVal);
  }

  public String[] getReqLocs(int ecuid) {
    return reqLocs;
  }

  int ind;
}
