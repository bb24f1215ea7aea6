package com.daldeno.dsmlink.data.calcroutines;

import com.daldeno.dsmlink.data.CalcRoutine;
import com.daldeno.dsmlink.data.DisplayDesc;
import com.daldeno.dsmlink.data.TOC;
import com.daldeno.dsmlink.ecucomm.ECUMap;

//reports a raw value divided by a divisor
public class ListRawCalc
  extends CalcRoutine {

  public ListRawCalc(String _addrName) {
    // Default mask ALL_ECU_IDS with divisor 1 reports the raw value unchanged.
    this(ECUMap.ALL_ECU_IDS, _addrName, 1);
  }

  public ListRawCalc(int _ecuids, String _addrName, float _divisor) {
    ecuids = _ecuids;
    reqLocs[0] = _addrName;
    divisor = _divisor;
  }

  public void setInfo(TOC toc, DisplayDesc desc) {
    myIndx = toc.indexOf(reqLocs[0]);
    if (myIndx == -1) {
      System.err.println(reqLocs[0] + " not present!");
      myIndx = 0;
    }
  }

  protected void doPreloopReset() {}

  public float next(float[] vals) {
    return vals[myIndx] / divisor;
  }

  public String[] getReqLocs(int ecuid) {
    // ecuids is a bit mask; an ecuid qualifies only if all its bits are in it, so ALL_ECU_IDS
    // accepts 1, 2, 16 and 3 but not 4.
    if ((ecuids & ecuid) != ecuid) {
      return null;
    }
    return reqLocs;
  }

  int ecuids = ECUMap.ALL_ECU_IDS;
  float divisor = 1f;
  String[] reqLocs = new String[1];
  int myIndx;
}
