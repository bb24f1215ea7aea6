/*
 * Reports long-term fuel trim for a location name given at construction. The name is stored per
 * instance, so several trims can be tracked at once.
 */
package com.daldeno.dsmlink.data.calcroutines;

import com.daldeno.dsmlink.data.CalcRoutine;
import com.daldeno.dsmlink.data.DisplayDesc;
import com.daldeno.dsmlink.data.TOC;

//long term fuel trim in percent, centered on 128
public class LTFTCalc
  extends CalcRoutine {

  public LTFTCalc(String _addrName) {
    // The array is an instance field, so each instance keeps its own name.
    reqLocs[0] = _addrName;
  }

  public void setInfo(TOC toc, DisplayDesc desc) {
    LTFTind = toc.indexOf(reqLocs[0]);
    if (LTFTind == -1) {
      System.err.println(reqLocs[0] + " not present!");
      LTFTind = 0;
    }
  }

  protected void doPreloopReset() {}

  public float next(float[] vals) {
    // The factor is 25/128, so raw 128 gives 0, raw 0 gives -25, and raw 255 gives about 24.8.
    return 0.1953125f * (vals[LTFTind] - 128);
  }

  public String[] getReqLocs(int ecuid) {
    return reqLocs;
  }

  final String[] reqLocs = new String[1];
  int LTFTind;
}
