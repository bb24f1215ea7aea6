/*
 * Turns an ignition-delay reading into a timing advance. setInfo picks the source column from the
 * ECU id, and for non-2G ECUs next also adds an rpm-proportional correction taken from RawMPR.
 */
package com.daldeno.dsmlink.data.calcroutines;

import com.daldeno.dsmlink.data.CalcRoutine;
import com.daldeno.dsmlink.data.DisplayDesc;
import com.daldeno.dsmlink.data.TOC;
import com.daldeno.dsmlink.ecucomm.ECUMap;

public class TimingAdvCalc extends CalcRoutine
{
	public void setInfo(TOC toc, DisplayDesc desc)
	{
		// 2G ECU id bits select the 2G locations
		if((toc.getECUID() & ECUMap.ALL_2G_ECU_IDS) != 0)
		{
			doPropagationDelayCompensation = false;
			ignDelayInd = getTOCIndex(toc, "AdjToolIgnDelay");
		}
		else
		{
			doPropagationDelayCompensation = true;
			ignDelayInd = getTOCIndex(toc, "ToolIgnDelay");
			mprInd = getTOCIndex(toc, "RawMPR");
		}
	}

	protected void doPreloopReset()
	{
	}
	
	/**
	 * Set by setInfo. When it is true, mprInd has also been set, and next adds the rpm correction.
	 */
	boolean doPropagationDelayCompensation = false;
	int ignDelayInd;
	int mprInd;
	
	public float next(float[] vals)
	{
		float value = vals[ignDelayInd];
		
		if(doPropagationDelayCompensation)
		{
			float rpm = 0f;
			// Uses the same rpm formula as RPMCalc; readings of 32767 or more leave rpm at 0.
			if(vals[mprInd] < 32767) rpm = 3750000 / vals[mprInd];
			float conversionFactor = 0.00125f;
			// At 4000 rpm this adds 4000 * 0.00125 = 5 raw counts.
			value += rpm * conversionFactor;
		}
		
		
		// Raw 0 maps to 61.5, and each 256 counts subtract 90, so a value of 128 gives 61.5 - 45 =
		// 16.5.
		return 61.5f - ((value / 256f) * 90.0f);
	}

	public String[] getReqLocs(int ecuid)
	{
		// This must use the same 2G test as setInfo, so the locations requested are the ones
		// indexed.
		if((ecuid & ECUMap.ALL_2G_ECU_IDS) != 0) return reqLocs2G;
		return reqLocs1G;
	}
	
	static final String[] reqLocs2G = {"AdjToolIgnDelay"};
	static final String[] reqLocs1G = {"ToolIgnDelay", "RawMPR"};
}
