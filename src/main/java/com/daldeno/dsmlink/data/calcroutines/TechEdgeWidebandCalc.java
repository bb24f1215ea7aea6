/*
 * Turns the raw TechEdge-WBO2 sample into volts and reads the air/fuel ratio from the ratio table,
 * interpolating linearly between neighbouring entries.
 */
package com.daldeno.dsmlink.data.calcroutines;

import com.daldeno.dsmlink.data.CalcRoutine;
import com.daldeno.dsmlink.data.DisplayDesc;
import com.daldeno.dsmlink.data.TOC;

// AFR is interpolated from a table with one entry per 0.1 V of sensor output.

public class TechEdgeWidebandCalc extends CalcRoutine
{
	public void setInfo(TOC toc, DisplayDesc desc)
	{
		ind = toc.indexOf("TechEdge-WBO2");
		if(ind == -1)
		{
			System.err.println("TechEdge-WBO2 not present!");
			ind = 0;
		}
	}

	protected void doPreloopReset()
	{
	}
	
	public float next(float[] vals)
	{
		float volts = (vals[ind] + 0.5f) / 51;
		
		// Truncating to whole tenths of a volt picks the lower of the two table entries.
		int index = (int)(volts * 10);
		float remain = volts - ((float)index / 10f);
		// Raw 130 gives 2.559 V, so index is 25 and remain is 0.059, and the result is 14.70 +
		// 1.14 * 0.59 ≈ 15.37.
		return ratio[index] + ((ratio[index+1] - ratio[index]) * remain / 0.1f);
	}

	public String[] getReqLocs(int ecuid)
	{
		return reqLocs;
	}
	
	static final String[] reqLocs = {"TechEdge-WBO2"};
	
	int ind;
	
	/**
	 * The entries run from 0.0 V to 5.1 V. Raw 255 gives 5.01 V and index 50, so index+1 stays in
	 * range for every raw value up to 255.
	 */
	static final float[] ratio =
	{
		 5.90f,  6.20f,  6.50f,  6.80f,  7.10f,
		 7.40f,  7.70f,  8.00f,  8.30f,  8.60f,
		 8.90f,  9.20f,  9.50f,  9.80f, 10.08f,
		10.38f, 10.69f, 11.03f, 11.38f, 11.76f,
		12.17f, 12.60f, 13.07f, 13.57f, 14.11f,
		14.70f, 15.84f, 17.18f, 18.76f, 20.66f,
		21.70f, 23.15f, 24.60f, 26.05f, 27.50f,
		28.95f, 30.40f, 31.85f, 33.30f, 34.75f,
		36.20f, 37.65f, 39.10f, 40.55f, 42.00f,
		43.45f, 44.90f, 46.35f, 47.80f, 49.25f,
		50.70f, 52.15f,
	};
}
