/*
 * Derives horsepower by delegating to a TorqueCalc and an RPMCalc it owns. Setup, reset and each
 * sample are forwarded to both, and their outputs are combined as torque times rpm over 5252.
 * Required locations and property panels come from the torque calc.
 */
package com.daldeno.dsmlink.data.calcroutines;

import com.daldeno.dsmlink.data.CalcRoutine;
import com.daldeno.dsmlink.data.DisplayDesc;
import com.daldeno.dsmlink.data.TOC;

import java.util.ArrayList;

public class HorsepowerCalc
  extends CalcRoutine {

  TorqueCalc TQCalc = new TorqueCalc();
  RPMCalc revCalc = new RPMCalc();

  public void setInfo(TOC toc, DisplayDesc desc) {
    revCalc.setInfo(toc, desc);
    TQCalc.setInfo(toc, desc);
  }

  //reset the wrapped calcs with the full data set
  protected void doPreloopReset() {
    // Passes the inherited allVals to both wrapped calcs so their look-ahead reads the same data
    // set.
    revCalc.reset(allVals);
    TQCalc.reset(allVals);
  }

  //HP=lb ft.*RPM/5252
  public float next(float[] vals) {
    float rpm = revCalc.next(vals);
    // For example, 300 lb ft at 5252 rpm gives exactly 300 hp.
    return (TQCalc.next(vals) * rpm) / 5252.0f;
  }

  /**
   * Same formula as next, but both inputs come from the wrapped calcs' look-ahead at the given
   * index.
   */
  public float nextLookAhead(int index) {
    float rpm = revCalc.nextLookAhead(index);
    return (TQCalc.nextLookAhead(index) * rpm) / 5252.0f;
  }

  public String[] getReqLocs(int ecuid) {
    // The torque locations include the RPM ones.
    return TQCalc.getReqLocs(ecuid);
  }

  public boolean hasPropertyEditPanels() {
    return true;
  }

  public ArrayList getPropertyEditPanels() {
    return TQCalc.getPropertyEditPanels();
  }
}
