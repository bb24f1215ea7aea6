/*
 * Converts the RawThrotPos byte, located once by setInfo, into volts.
 */
package com.daldeno.dsmlink.data.calcroutines;

import com.daldeno.dsmlink.data.CalcRoutine;
import com.daldeno.dsmlink.data.DisplayDesc;
import com.daldeno.dsmlink.data.TOC;

public class TPSVoltsCalc extends CalcRoutine
{
	public void setInfo(TOC toc, DisplayDesc desc)
	{
		ind = toc.indexOf("RawThrotPos");
		if(ind == -1)
		{
			System.err.println("TPSVoltsCalc: RawThrotPos not present!");
			ind = 0;
		}
	}

	protected void doPreloopReset()
	{
	}
	
	public float next(float[] vals)
	{
		// Maps the 0–255 count range onto 0–5 V, so raw 51 gives 1.0 V and raw 255 gives 5.0 V.
		float val = vals[ind] * 5f / 255f;
		
		return val;
	}

	public String[] getReqLocs(int ecuid)
	{
		return reqLocs;
	}
	
	static final String[] reqLocs = {"RawThrotPos"};
	
	int ind;
}
