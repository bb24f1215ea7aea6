/*
 * Turns the raw TechEdgeLin-WBO2 sample, located once by setInfo, into an air/fuel ratio using the
 * linear formula above.
 */
package com.daldeno.dsmlink.data.calcroutines;

import com.daldeno.dsmlink.data.CalcRoutine;
import com.daldeno.dsmlink.data.DisplayDesc;
import com.daldeno.dsmlink.data.TOC;

// Linear wideband output: AFR = 2 * volts + 9.

public class TechEdgeLinWBCalc extends CalcRoutine
{
	public void setInfo(TOC toc, DisplayDesc desc)
	{
		ind = toc.indexOf("TechEdgeLin-WBO2");
		if(ind == -1)
		{
			System.err.println("TechEdgeLin-WBO2 not present!");
			ind = 0;
		}
	}

	protected void doPreloopReset()
	{
	}
	
	public float next(float[] vals)
	{
		// Half a count is added before dividing by 51, so raw 102 gives 102.5 / 51 ≈ 2.01 V and a
		// ratio of about 13.02.
		float volts = (vals[ind] + 0.5f) / 51;
		return (volts * 2) + 9;
	}

	public String[] getReqLocs(int ecuid)
	{
		return reqLocs;
	}
	
	static final String[] reqLocs = {"TechEdgeLin-WBO2"};
	
	int ind;

}
