/*
 * Turns the raw GMIATSensor reading into a temperature. next first converts ADC counts to volts.
 * It then solves a pull-up and pull-down divider for the sensor's resistance. Last, it
 * interpolates linearly in a resistance-to-Celsius table that falls from 99326 ohms at -40 to 46.7
 * ohms at 150. doPreloopReset must run before next: voltLimit starts at 0, so until then every
 * reading counts as at or above the limit and reports -40.
 */
package com.daldeno.dsmlink.data.calcroutines;

import com.daldeno.dsmlink.data.DisplayDesc;
import com.daldeno.dsmlink.data.TOC;

public class GMIATCalc
  extends BasicTempCalc {

  static final float pullupOhms = 2200f;
  static final float pulldownOhms = 33000f;

  public void setInfo(TOC toc, DisplayDesc desc) {
    ind = toc.indexOf("GMIATSensor");
    if (ind == -1) {
      System.err.println("GMIATSensor not present!");
      ind = 0;
    }
  }

  protected void doPreloopReset() {
    super.doPreloopReset();
    // The ratio is below 5, so the clamp below leaves it unchanged.
    voltLimit = 225f / 48f;
    if (voltLimit > 5f) {
      voltLimit = 5f;
    }
  }

  public float next(float[] vals) {
    //voltage divider network
    //voltage is read and compared to 5V

    //1/51 is the scale for all ADC readings
    float volts = vals[ind] / 51f;
    float ohms;

    // At or above the limit the divider math would blow up near 5 V, so the highest-resistance
    // entry is used, giving -40.
    if (volts >= voltLimit) {
      ohms = ohms_table[0];
    } else {
      //by voltage division pullup
      float X = (pullupOhms * volts) / (5f - volts);
      //by parallel
      ohms = (pulldownOhms * X) / (pulldownOhms - X);
    }

    // The table is in descending ohms, so the loop stops at the first entry smaller than the
    // reading. For example, 2.5 V gives X = 2200 and ohms ≈ 2357. That stops at 2205 (30 C) after
    // 2752 (25 C), and interpolates to about 28.6 C.
    int len = ohms_table.length;
    int index = 0;
    for (index = 0; index < len; index++) {
      if (ohms == ohms_table[index]) {
        return convertToUnitsFromC(temp_table[index]);
      } else if (ohms > ohms_table[index]) {
        break;
      }
    }
    // Readings above the first entry clamp to -40, and readings below the last entry clamp to 150.
    if (index == 0) {
      return convertToUnitsFromC(temp_table[0]);
    } else if (index == len) {
      return convertToUnitsFromC(temp_table[len - 1]);
    }

    float slope = (temp_table[index] - temp_table[index - 1]) / (ohms_table[
      index] - ohms_table[index - 1]);
    return convertToUnitsFromC(temp_table[index - 1] +
                               (ohms - ohms_table[index - 1]) * slope);
  }

  public String[] getReqLocs(int ecuid) {
    return reqLocs;
  }

  static final String[] reqLocs = new String[]{"GMIATSensor"};
  static final float[] full_table = {99326, -40, 71332, -35, 51791, -30, 37994,
    -25, 28146, -20,
    21044, -15, 15873, -10, 12073, -5, 9256, 0, 7153, 5, 5572, 10, 4373, 15,
    3457, 20, 2752, 25,
    2205, 30, 1778, 35, 1443, 40, 1177, 45, 965, 50, 796, 55, 660, 60, 551, 65,
    462, 70, 389,
    75, 329, 80, 279, 85, 238.1f, 90, 203.9f, 95, 175.3f, 100, 151.3f, 105,
    131.0f,
    110, 113.9f, 115, 99.4f, 120, 87.0f, 125, 76.4f, 130, 67.3f, 135, 59.4f,
    140, 52.6f,
    145, 46.7f, 150};

  /**
   * full_table interleaves ohms and Celsius pairs. The static block splits them into two parallel
   * arrays of equal length.
   */
  static final float[] ohms_table = new float[full_table.length / 2];
  static final float[] temp_table = new float[full_table.length / 2];
  static {
    for (int i = 0; i < ohms_table.length; i++) {
      ohms_table[i] = full_table[2 * i];
      temp_table[i] = full_table[2 * i + 1];
    }
  }
  float voltLimit;
  int ind;
}
