/*
 * Derives an airflow frequency from a named airflow location and RawMPR, and offers a property
 * panel for the gauge's upper limit. setInfo must run before next so both indices point into the
 * value array. A missing location logs an error and falls back to index 0. The display maximum
 * comes from the Airflow.maxHz property.
 */
package com.daldeno.dsmlink.data.calcroutines;

import com.daldeno.dsmlink.data.CalcProps;
import com.daldeno.dsmlink.data.CalcRoutine;
import com.daldeno.dsmlink.data.DisplayDesc;
import com.daldeno.dsmlink.data.IntPropertyDesc;
import com.daldeno.dsmlink.data.SimplePropertyEditPanel;
import com.daldeno.dsmlink.data.TOC;

import java.util.ArrayList;

public class BaseHzCalc extends CalcRoutine {
	int airInd;
	int mprInd;

	String locName;

	public BaseHzCalc(String _locName)
	{
		locName = _locName;
	}

	public void setInfo(TOC toc, DisplayDesc desc) {
		airInd = toc.indexOf(locName);
		mprInd = toc.indexOf("RawMPR");
		if (airInd == -1)
		{
			System.err.println("RawHzCalc: " + locName + " not present!");
			airInd = 0;
		}
		if (mprInd == -1)
		{
			System.err.println("RawHzCalc: RawMPR not present!");
			mprInd = 0;
		}
	}

	protected void doPreloopReset() {
	}

	public float next(float[] vals) {
		// A zero MPR sample would divide by zero, so it yields 0 instead.
		if (vals[mprInd] == 0)
			return 0;
		// Example: airflow 100 and MPR 804.4 give 100 * 804.4 / 804.4 = 100 Hz.
		return vals[airInd] * 804.4f / vals[mprInd];
	}

	public int getPreferredMax()
	{
		return CalcProps.getIntProperty("Airflow.maxHz", 4000);
	}

	public String[] getReqLocs(int ecuid)
	{
		// Built on the first call and the same array returned afterwards, whatever ecuid is
		// passed.
		if (reqLocs == null)
		{
			reqLocs = new String[2];
			reqLocs[0] = locName;
			reqLocs[1] = "RawMPR";
		}
		return reqLocs;
	}

	String[] reqLocs = null;

	public boolean hasPropertyEditPanels()
	{
		return true;
	}

	public ArrayList getPropertyEditPanels()
	{
		ArrayList propDescsList = new ArrayList();
		propDescsList.add(getMaxHzDesc());
		ArrayList retList = new ArrayList();
		retList.add(new SimplePropertyEditPanel(propDescsList));
		return retList;
	}

	/**
	 * The default here matches the fallback in getPreferredMax, so an unset property reads as 4000
	 * either way.
	 */
	public static IntPropertyDesc getMaxHzDesc()
	{
		IntPropertyDesc intDesc = new IntPropertyDesc("Max Hz value", "Airflow.maxHz");
		intDesc.setDefaultValue(4000);
		intDesc.setMaxLength(4);
		intDesc.setMaxValue(8000);
		intDesc.setMinValue(0);
		return intDesc;
	}
}
