/*
 * Maps the RawLambda ADC reading onto a user-configured straight line. The line is set by the min
 * and max volt and value points held in CalcProps. doPreloopReset reads those points and
 * precomputes slope m and intercept b, and next applies them to each sample. The descriptors built
 * in the static getters use the same property keys that doPreloopReset reads. The preferred
 * display range is taken from the configured values.
 */
package com.daldeno.dsmlink.data.calcroutines;

import com.daldeno.dsmlink.data.CalcProps;
import com.daldeno.dsmlink.data.CalcRoutine;
import com.daldeno.dsmlink.data.DisplayDesc;
import com.daldeno.dsmlink.data.FloatPropertyDesc;
import com.daldeno.dsmlink.data.PropertyDesc;
import com.daldeno.dsmlink.data.SimplePropertyEditPanel;
import com.daldeno.dsmlink.data.TOC;

import java.util.ArrayList;

public class LambdaCalc
  extends CalcRoutine {

  /**
   * The calibration points and the m and b derived from them are set only in doPreloopReset, so
   * they stay 0 until it runs.
   */
  float minVolts;
  float minValue;
  float maxVolts;
  float maxValue;
  float m;
  float b;
  int injInd;
  int lambdaInd;

  public void setInfo(TOC toc, DisplayDesc desc) {
    lambdaInd = toc.indexOf("RawLambda");
    if (lambdaInd == -1) {
      System.err.println("LambdaCalc: RawLambda not present!");
      lambdaInd = 0;
    }
  }

  protected void doPreloopReset() {
    minVolts = CalcProps.getFloatProperty("Lambda.minvolts", 0.0f);
    minValue = CalcProps.getFloatProperty("Lambda.minvalue", 0.0f);
    maxVolts = CalcProps.getFloatProperty("Lambda.maxvolts", 5.0f);
    maxValue = CalcProps.getFloatProperty("Lambda.maxvalue", 2.0f);

    // Equal min and max volts would divide by zero, so m and b are set to 1E08 and outputs become
    // huge.
    if ((maxVolts - minVolts) == 0) {
      m = b = 1E08f;
    } else {
      // With the defaults (0 V to 0, 5 V to 2), m is 0.4 and b is 0. Raw 102 (2 V) gives 0.8, and
      // raw 255 (5 V) gives 2.0.
      m = (maxValue - minValue) / (maxVolts - minVolts);
      b = minValue - m * minVolts;
    }
  }

  public float next(float[] vals) {
    float volts = vals[lambdaInd] / 51f;

    return m * volts + b;
  }

  public String[] getReqLocs(int ecuid) {
    return reqLocs;
  }

  static final String[] reqLocs = new String[]{"RawLambda"};

  /**
   * With the default minimum of 0 this gives -1, leaving a margin below the lowest value.
   */
  public int getPreferredMin() {
    return (int) Math.ceil(minValue) - 1;
  }

  /**
   * With the default maximum of 2 this gives 3.
   */
  public int getPreferredMax() {
    return (int) Math.floor(maxValue) + 1;
  }

  public int getPreferredPrec() {
    return 2;
  }

  public boolean hasPropertyEditPanels() {
    return true;
  }

  /**
   * Builds two panels: one pairs min volts with min value, and the other pairs max volts with max
   * value.
   */
  public ArrayList getPropertyEditPanels() {
    ArrayList propDescsList = new ArrayList();
    ArrayList retList = new ArrayList();

    propDescsList.add(getMinVoltsDesc());
    propDescsList.add(getMinValueDesc());
    retList.add(new SimplePropertyEditPanel(propDescsList));

    propDescsList = new ArrayList();
    propDescsList.add(getMaxVoltsDesc());
    propDescsList.add(getMaxValueDesc());
    retList.add(new SimplePropertyEditPanel(propDescsList));

    return retList;
  }

  /**
   * The default of 0 matches the fallback used in doPreloopReset.
   */
  public static PropertyDesc getMinVoltsDesc() {
    FloatPropertyDesc desc = new FloatPropertyDesc("Min volts (0-5)",
      "Lambda.minvolts");
    desc.setDefaultValue(0f);
    desc.setMaxLength(3);
    desc.setMinValue(0f);
    desc.setMaxValue(5f);
    desc.setUnits("volts");
    return desc;
  }

  public static PropertyDesc getMinValueDesc() {
    FloatPropertyDesc desc = new FloatPropertyDesc("Min value (0-10)",
      "Lambda.minvalue");
    desc.setDefaultValue(0f);
    desc.setMaxLength(3);
    desc.setMinValue(0f);
    desc.setMaxValue(10f);
    desc.setUnits("-");
    return desc;
  }

  /**
   * The default of 5 matches the fallback used in doPreloopReset.
   */
  public static PropertyDesc getMaxVoltsDesc() {
    FloatPropertyDesc desc = new FloatPropertyDesc("Max volts (0-5)",
      "Lambda.maxvolts");
    desc.setDefaultValue(5f);
    desc.setMaxLength(3);
    desc.setMinValue(0f);
    desc.setMaxValue(5f);
    desc.setUnits("volts");
    return desc;
  }

  /**
   * The default of 2 matches the fallback used in doPreloopReset.
   */
  public static PropertyDesc getMaxValueDesc() {
    FloatPropertyDesc desc = new FloatPropertyDesc("Max value (0-10)",
      "Lambda.maxvalue");
    desc.setDefaultValue(2f);
    desc.setMaxLength(3);
    desc.setMinValue(0f);
    desc.setMaxValue(10f);
    desc.setUnits("-");
    return desc;
  }
}
