/*
 * Scales the KnockRetard byte linearly onto 0 to 90. setInfo locates its column and falls back to
 * 0 when it is missing.
 */
package com.daldeno.dsmlink.data.calcroutines;

import com.daldeno.dsmlink.data.CalcRoutine;
import com.daldeno.dsmlink.data.DisplayDesc;
import com.daldeno.dsmlink.data.TOC;

public class KnockRetardCalc
  extends CalcRoutine {

  static final String[] reqLocs = new String[]{"KnockRetard"};
  int ind;

  public void setInfo(TOC toc, DisplayDesc desc) {
    ind = toc.indexOf("KnockRetard");
    if (ind == -1) {
      System.err.println("KnockRetard not present!");
      ind = 0;
    }
  }

  protected void doPreloopReset() {}

  /**
   * For example, raw 255 gives 90 and raw 128 gives about 45.2.
   */
  public float next(float[] vals) {
    //scale raw 0-255 to 0-90
    return (vals[ind] / 255f) * 90;
  }

  public String[] getReqLocs(int ecuid) {
    return reqLocs;
  }
}
