/*
 * Converts the RawThrotPos byte, located once by setInfo, into a throttle percentage.
 */
package com.daldeno.dsmlink.data.calcroutines;

import com.daldeno.dsmlink.data.CalcRoutine;
import com.daldeno.dsmlink.data.DisplayDesc;
import com.daldeno.dsmlink.data.TOC;

public class ThrotPosCalc extends CalcRoutine
{
	public void setInfo(TOC toc, DisplayDesc desc)
	{
		ind = toc.indexOf("RawThrotPos");
		if(ind == -1)
		{
			System.err.println("ThrotPosCalc: RawThrotPos not present!");
			ind = 0;
		}
	}

	protected void doPreloopReset()
	{
	}
	
	public float next(float[] vals)
	{
		// Raw 32 is 0% and raw 255 is 100%; raw 143 gives 111 * 100 / 223 ≈ 49.8.
		float val = (vals[ind] - 32) * 100f / (255f - 32f);
		
		// Readings below 32 would otherwise come out negative, so the result is clamped to the
		// 0–100 range.
		if(val < 0) val = 0;
		if(val > 100) val = 100;
		
		return val;
	}

	public String[] getReqLocs(int ecuid)
	{
		return reqLocs;
	}
	
	static final String[] reqLocs = {"RawThrotPos"};
	
	int ind;
}
