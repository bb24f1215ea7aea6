/*
 * Reports total open-loop fuel trim as the sum of a stock and a manual enrichment byte, both
 * centered on 128. Each TOC column falls back to 0 when it is missing.
 */
package com.daldeno.dsmlink.data.calcroutines;

import com.daldeno.dsmlink.data.CalcRoutine;
import com.daldeno.dsmlink.data.DisplayDesc;
import com.daldeno.dsmlink.data.TOC;

public class OLFTCalc
  extends CalcRoutine {

  static final String[] reqLocs =
    new String[]{"OpenLoopEnrichment", "ManualOLFT"};
  int stockOLFTind;
  int manualOLFTind;

  public void setInfo(TOC toc, DisplayDesc desc) {
    stockOLFTind = toc.indexOf("OpenLoopEnrichment");
    manualOLFTind = toc.indexOf("ManualOLFT");
    if (stockOLFTind == -1) {
      System.err.println("Stock OLFT not present!");
      stockOLFTind = 0;
    }
    if (manualOLFTind == -1) {
      System.err.println("Manual OLFT not present!");
      manualOLFTind = 0;
    }
  }

  protected void doPreloopReset() {}

  public float next(float[] vals) {
    // The manual step is half the stock step. Stock 160 with manual 128 gives 25. Stock 128 with
    // manual 160 gives 12.5. Both at 128 give 0.
    return 0.78125f * (vals[stockOLFTind] - 128) +
      0.390625f * (vals[manualOLFTind] - 128);
  }

  public String[] getReqLocs(int ecuid) {
    return reqLocs;
  }
}
