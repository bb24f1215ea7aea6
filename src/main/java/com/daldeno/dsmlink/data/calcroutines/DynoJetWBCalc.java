/*
 * Maps one raw wideband reading linearly onto an air-fuel ratio, going through an intermediate
 * scale of raw divided by 51.
 */
package com.daldeno.dsmlink.data.calcroutines;

import com.daldeno.dsmlink.data.CalcRoutine;
import com.daldeno.dsmlink.data.DisplayDesc;
import com.daldeno.dsmlink.data.TOC;

public class DynoJetWBCalc extends CalcRoutine
{
	public void setInfo(TOC toc, DisplayDesc desc)
	{
		ind = toc.indexOf("DynoJet-WBO2");
		if (ind == -1)
		{
			System.err.println("DynoJet-WBO2 not present!");
			ind = 0;
		}
	}

	protected void doPreloopReset()
	{
	}
	public float next(float[] vals)
	{
		float volts = vals[ind] / (51);
		// Raw 0 gives 10.0, and raw 255 gives 5 * 1.6 + 10 = 18.0.
		return (float) (volts * 1.6f + 10.0f);
	}
	public String[] getReqLocs(int ecuid)
	{
		return reqLocs;
	}
	int ind;
	static final String[] reqLocs = new String[1];
	static
	{
		reqLocs[0] = "DynoJet-WBO2";
	}
}
