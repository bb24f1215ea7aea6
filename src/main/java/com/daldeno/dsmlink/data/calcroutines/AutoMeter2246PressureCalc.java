/*
 * Turns one raw sample into gauge pressure in the configured units. The constructor names the
 * location, setInfo maps it to an array index (falling back to 0 when missing), and next scales
 * the sample linearly.
 */
package com.daldeno.dsmlink.data.calcroutines;

import com.daldeno.dsmlink.data.DisplayDesc;
import com.daldeno.dsmlink.data.TOC;

public class AutoMeter2246PressureCalc extends BasePressureCalc {
	String[] reqLocs = new String[1];
	int ind;

	public AutoMeter2246PressureCalc(String sourceLoc)
	{
		reqLocs[0] = sourceLoc;
		// Marks this routine as gauge, so the base class skips the altitude lookup and hides the
		// altitude field.
		setDoGauge(true);
	}

	public void setInfo(TOC toc, DisplayDesc desc) {
		ind = toc.indexOf(reqLocs[0]);
		if (ind == -1)
		{
			System.err.println(reqLocs[0] + " not present!");
			ind = 0;
		}
	}

	public float next(float[] vals) {
		float volts = vals[ind] / 51;
		// Linear scale that starts at -12.5 psig at 0 volts. For example, raw 102 gives 2 volts
		// and 37.5 psig.
		float psig = volts * 25 - 12.5f;
		return convertPSIGToUnits(psig);
	}

	public int getPreferredMax() {
		if (doKGCM || doBar)
			return 7;
		else
			return 100;
	}

	public int getPreferredMin() {
		return 0;
	}

	public String[] getReqLocs(int ecuid) {
		return reqLocs;
	}

}
