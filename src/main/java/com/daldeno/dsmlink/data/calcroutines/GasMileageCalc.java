/*
 * Estimates fuel economy from vehicle speed, injector on-time and the RawMPR value. setInfo finds
 * the three TOC columns, and doPreloopReset loads injector flow rate and dead time from CalcProps.
 * next then combines them into miles per gallon. The property panel reuses AirFuelRatioCalc's
 * injector descriptors.
 */
package com.daldeno.dsmlink.data.calcroutines;

import com.daldeno.dsmlink.data.CalcProps;
import com.daldeno.dsmlink.data.CalcRoutine;
import com.daldeno.dsmlink.data.DisplayDesc;
import com.daldeno.dsmlink.data.SimplePropertyEditPanel;
import com.daldeno.dsmlink.data.TOC;

import java.util.ArrayList;

public class GasMileageCalc
  extends CalcRoutine {

  static final String[] reqLocs =
    new String[]{"RawMPR", "LatestSpeed", "InjOnTime"};
  float injFlowRate;
  float injDeadTime;
  float injFlowRateAdj;
  int mprInd;
  int injInd;
  int speedInd;

  public void setInfo(TOC toc, DisplayDesc desc) {
    mprInd = toc.indexOf("RawMPR");
    speedInd = toc.indexOf("LatestSpeed");
    injInd = toc.indexOf("InjOnTime");
    if (mprInd == -1) {
      System.err.println("GasMileageCalc: RawMPR not present!");
      mprInd = 0;
    }
    if (speedInd == -1) {
      System.err.println("GasMileageCalc: LatestSpeed not present!");
      speedInd = 0;
    }
    if (injInd == -1) {
      System.err.println("GasMileageCalc: InjOnTime not present!");
      injInd = 0;
    }
  }

  protected void doPreloopReset() {
    // Defaults are 450 cc/min and 0 µs dead time. They are read as ints and stored as floats.
    injFlowRate = CalcProps.getIntProperty("Injector.flowrate.ccmin", 450);
    injDeadTime = CalcProps.getIntProperty("Injector.deadtime.usesc", 0);

    //convert cc/min to cc/sec
    injFlowRateAdj = injFlowRate / 60f;
  }

  public float next(float[] vals) {
    //we want to produce mpg, so convert to miles/hr
    float mph = vals[speedInd] * 2 * 0.62125f;

    //injector on time adjusted for offset and dead time, scaled by 0.03125
    float injWidth = ((0.03125f * (vals[injInd] - 700 - injDeadTime)));
    // With flow 450 (7.5 cc/s), raw injector 1500 and RawMPR 10, injWidth is 25 and fuelBurnccs is
    // 18.75. A speed value of 30 gives 37.275 mph and about 0.315 returned.
    float fuelBurnccs = injFlowRateAdj * (injWidth / vals[mprInd]);
    // A zero or negative burn, such as on-time at or below 700 plus dead time, returns 100 instead
    // of dividing by zero.
    if (fuelBurnccs <= 0) {
      return 100;
    } else {
      return mph / fuelBurnccs / 6.309f;
    } //mpg
  }

  public String[] getReqLocs(int ecuid) {
    return reqLocs;
  }

  public boolean hasPropertyEditPanels() {
    return true;
  }

  public ArrayList getPropertyEditPanels() {
    ArrayList propDescsList = new ArrayList();
    propDescsList.add(AirFuelRatioCalc.getInjFlowRateDesc());
    propDescsList.add(AirFuelRatioCalc.getInjDeadTimeDesc());

    ArrayList retList = new ArrayList();
    retList.add(new SimplePropertyEditPanel(propDescsList));

    return retList;
  }

}
