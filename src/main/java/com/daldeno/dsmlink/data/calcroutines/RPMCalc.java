/*
 * Derives engine speed from the RawMPR column found once by setInfo, as a constant divided by the
 * raw reading.
 */
package com.daldeno.dsmlink.data.calcroutines;

import com.daldeno.dsmlink.data.CalcRoutine;
import com.daldeno.dsmlink.data.DisplayDesc;
import com.daldeno.dsmlink.data.TOC;

public class RPMCalc extends CalcRoutine
{
	public void setInfo(TOC toc, DisplayDesc desc)
	{
		RawMPRind = toc.indexOf("RawMPR");
		if(RawMPRind == -1)
		{
			System.err.println("RawMPR not present!");
			RawMPRind = 0;
		}
	}

	protected void doPreloopReset()
	{
	}
	
	public float next(float[] vals)
	{
		// Readings of 32767 or more report 0 instead of a tiny speed.
		if(vals[RawMPRind] >= 32767) return 0;
		
		// Raw 1500 gives 3750000 / 1500 = 2500.
		return 3750000 / vals[RawMPRind];
	}

	public String[] getReqLocs(int ecuid)
	{
		return reqLocs;
	}
	
	int RawMPRind;

	static final String[] reqLocs = {"RawMPR"};
}
