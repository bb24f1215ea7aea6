/*
 * Computes injector duty from InjOnTime and RawMPR. setInfo resolves both indices, logging each
 * missing one and falling back to index 0.
 */
package com.daldeno.dsmlink.data.calcroutines;

import com.daldeno.dsmlink.data.CalcRoutine;
import com.daldeno.dsmlink.data.DisplayDesc;
import com.daldeno.dsmlink.data.TOC;

public class DutyCycleCalc extends CalcRoutine
{
	public void setInfo(TOC toc, DisplayDesc desc)
	{
		injInd = toc.indexOf("InjOnTime");
		mprInd = toc.indexOf("RawMPR");
		if (injInd == -1)
		{
			System.err.println("DutyCycleCalc: InjOnTime not present!");
			injInd = 0;
		}
		if (mprInd == -1)
		{
			System.err.println("DutyCycleCalc: RawMPR not present!");
			mprInd = 0;
		}
	}

	protected void doPreloopReset()
	{
	}
	public float next(float[] vals)
	{
		/* injector on-time as a percentage of the MPR period */
		if (vals[mprInd] == 0)
			return 0;
		// Example: on-time 64 and MPR 10 give 64 * 3.125 / 10 = 20 percent. A zero MPR returns 0
		// above, before this division.
		return vals[injInd]*3.125f/vals[mprInd];
	}
	public String[] getReqLocs(int ecuid)
	{
		return reqLocs;
	}
	int injInd;
	int mprInd;
	static final String[] reqLocs = new String[2];
	static
	{
		reqLocs[0] = "InjOnTime";
		reqLocs[1] = "RawMPR";
	}
}
