/*
 * Maps RawIntakeTemp to a temperature by linear interpolation in a 17-entry table, then subtracts
 * 60 and converts to display units.
 */
package com.daldeno.dsmlink.data.calcroutines;

import com.daldeno.dsmlink.data.DisplayDesc;
import com.daldeno.dsmlink.data.TOC;

public class IntakeTempCalc
  extends BasicTempCalc {

  static final int[] interp = new int[]{244, 176, 145, 128, 116, 106, 98, 90,
    83, 76, 69, 62,
    53, 43, 29, 1, 1};
  static final String[] reqLocs = new String[]{"RawIntakeTemp"};

  public void setInfo(TOC toc, DisplayDesc desc) {
    ind = toc.indexOf("RawIntakeTemp");
    if (ind == -1) {
      System.err.println("RawIntakeTemp not present!");
      ind = 0;
    }
  }

  //interpolate between table entries spaced every 16 raw counts
  public float next(float[] vals) {
    // The cast happens before the integer division, so raw 40 gives RIT16 = 2. Raw values must
    // stay below 256 so that RIT16 + 1 stays within the table.
    int RIT16 = (int) vals[ind] / 16;
    // For raw 40, entries 145 and 128 with remainder 8 give 145 - 8 × 17 / 16 - 60 = 76.5 C.
    float retVal = interp[RIT16] - vals[ind] % 16 *
      (interp[RIT16] - interp[RIT16 + 1]) / 16 - 60;
    return convertToUnitsFromC(retVal);
  }

  public String[] getReqLocs(int ecuid) {
    return reqLocs;
  }

  int ind;
}
