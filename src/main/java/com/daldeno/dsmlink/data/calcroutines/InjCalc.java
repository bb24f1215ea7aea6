/*
 * Reports InjOnTime divided by 1000. setInfo locates the column and falls back to 0 if it is
 * absent. No per-run setup is needed.
 */
package com.daldeno.dsmlink.data.calcroutines;

import com.daldeno.dsmlink.data.CalcRoutine;
import com.daldeno.dsmlink.data.DisplayDesc;
import com.daldeno.dsmlink.data.TOC;

public class InjCalc
  extends CalcRoutine {

  public void setInfo(TOC toc, DisplayDesc desc) {
    InjOnTimeind = toc.indexOf("InjOnTime");
    if (InjOnTimeind == -1) {
      System.err.println("InjOnTime not present!");
      InjOnTimeind = 0;
    }
  }

  protected void doPreloopReset() {}

  public float next(float[] vals) {
    // For example, a raw 2500 reports 2.5.
    return vals[InjOnTimeind] / 1000.0f;
  }

  public String[] getReqLocs(int ecuid) {
    return reqLocs;
  }

  static final String[] reqLocs = new String[]{"InjOnTime"};
  int InjOnTimeind;
}
