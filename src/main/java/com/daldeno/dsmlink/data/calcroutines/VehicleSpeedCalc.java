/*
 * Turns the raw "LatestSpeed" sample into a smoothed road speed in mph or kph. setInfo finds the
 * sample's column once, and doPreloopReset clears the running average and reads the Distance.units
 * property, so it must run before each pass of next or nextLookAhead calls. Each sample is scaled
 * to miles per hour, averaged, and multiplied by 1.609 when the units are not miles. The same
 * combo descriptor backs the property edit panel that sets those units.
 */
package com.daldeno.dsmlink.data.calcroutines;

import com.daldeno.dsmlink.data.CalcProps;
import com.daldeno.dsmlink.data.CalcRoutine;
import com.daldeno.dsmlink.data.ComboPropertyDesc;
import com.daldeno.dsmlink.data.DisplayDesc;
import com.daldeno.dsmlink.data.SimplePropertyEditPanel;
import com.daldeno.dsmlink.data.TOC;

import java.util.ArrayList;

public class VehicleSpeedCalc extends CalcRoutine {

  /**
   * One three-sample average is shared by next and nextLookAhead, so mixing both calls in one pass
   * feeds the same average.
   */
  RunningAverage avg = new RunningAverage(3);
    
  public VehicleSpeedCalc() {
  }

  public void setInfo(TOC info, DisplayDesc desc) {
    ind = info.indexOf("LatestSpeed");
    if (ind == -1) {
      System.err.println("LatestSpeed not present!");
      // Falling back to column 0 keeps next from indexing with -1.
      ind = 0;
    }
  }
  
  protected void doPreloopReset() {
    avg.reset();
    String unitsPropValue = CalcProps.getProperty("Distance.units","Miles");
    // Any value other than exactly "Miles" selects kilometers.
    doMiles = "Miles".equals(unitsPropValue);
  }

  boolean doMiles = false;

  int ind;

  public float next(float[] vals) {
    return convertMilesToUnits(nextMiles(vals));
  }

  public float nextMiles(float[] vals) {
    // Example: a raw value of 30 becomes 30*2*0.62125 = 37.275 mph before averaging.
    return avg.next(vals[ind]*2*0.62125F);
  }



  public float nextLookAhead(int index) {
    return convertMilesToUnits(nextMilesLookAhead(index));
  }
  public float nextMilesLookAhead(int index) {
    // Reads two samples ahead and clamps at the end: with 10 samples, index 7 reads sample 9, and
    // index 8 also reads sample 9.
    if(index+2 >= allVals.length) {
      return avg.next(allVals[allVals.length-1][ind]*2*0.62125F);
    } else {
      return avg.next(allVals[index+2][ind]*2*0.62125F);
    }
  }
  private final float convertMilesToUnits(float miles) {
    if (!doMiles) {
      // Example: 37.275 mph becomes about 59.98 kph.
      miles *=1.609F;
    }
    return miles;
  }

  public String getUnits() {
    return doMiles?"mph":"kph";
  }  

  public String[] getReqLocs(int ecuid) {
    return reqLocs;
  }

  static final String[] reqLocs = {
    "LatestSpeed"
  };

  public boolean hasPropertyEditPanels() {
    return true;
  }

  public ArrayList getPropertyEditPanels() {
    ArrayList propDescsList = new ArrayList();
    propDescsList.add(getDistanceUnitsDesc());
    ArrayList retList = new ArrayList();
    retList.add(new SimplePropertyEditPanel(propDescsList));
    return retList;
  }

  public static ComboPropertyDesc getDistanceUnitsDesc() {
    ComboPropertyDesc comboDesc = new ComboPropertyDesc("Distance units","Distance.units");
    comboDesc.addOption("Miles");
    comboDesc.addOption("Kilometer");
    comboDesc.setDefaultSelectValue("Miles");
    return comboDesc;
  }

  public int getPreferredMax() {
    // Rounds to the nearest whole unit: 200 in miles, 321.8 rounded up to 322 in kilometers.
    return (int)(convertMilesToUnits(200)+0.5F);
  }
  
  public int getPreferredMin() {
    return 0;
  }


}
