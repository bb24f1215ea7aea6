/*
 * Shared unit handling for pressure routines. Subclasses compute a gauge or absolute psi value and
 * pass it through convertPSIGToUnits or convertPSIAToUnits, which read flags that doPreloopReset
 * sets from the Pressure.units property. Absolute routines also get an altitude correction that
 * lowers the assumed ambient pressure. Gauge routines (doGauge set) skip that correction and hide
 * the altitude field in the property panel. Display range and precision follow the selected unit.
 */
package com.daldeno.dsmlink.data.calcroutines;

import com.daldeno.dsmlink.data.CalcProps;
import com.daldeno.dsmlink.data.CalcRoutine;
import com.daldeno.dsmlink.data.ComboPropertyDesc;
import com.daldeno.dsmlink.data.IntPropertyDesc;
import com.daldeno.dsmlink.data.SimplePropertyEditPanel;

import java.util.ArrayList;

public abstract class BasePressureCalc extends CalcRoutine {
	boolean doGauge;
	void setDoGauge(boolean value)
	{
		doGauge = value;
	}
	boolean doPSI = true;
	boolean doPSIA = false;
	boolean doKGCM = false;
	boolean doBar = false;
	float altitudeFeet = 0;
	float altitudeCorrection = 1;
	protected void doPreloopReset() {
		String unitsProp = CalcProps.getProperty("Pressure.units", "psi");
		// A known value sets exactly one flag. An unknown value clears all four, and the
		// conversions then fall back to psi with inHg for vacuum.
		doPSI = unitsProp.equals("psi");
		doPSIA = unitsProp.equals("psia");
		doKGCM = unitsProp.equals("kg/cm2");
		doBar = unitsProp.equals("bar");
		
		if (!doGauge)
		{
			altitudeFeet = CalcProps.getFloatProperty("Altitude.feet", 0);
			// Barometric ratio that is 1 at 0 ft and about 0.83 at 5000 ft, so the 14.696 psi
			// ambient becomes about 12.2 psi there.
			altitudeCorrection = (float) Math.pow(1.0 - 0.00000688 * altitudeFeet, 5.26);
		}
	}

	public float convertPSIAToUnits(float psia)
	{
		// Subtracts the altitude-corrected ambient pressure to get gauge pressure. For psia
		// output, convertPSIGToUnits adds the same amount back, so the input comes back unchanged.
		float pressure = psia - 14.696f * altitudeCorrection;
		return convertPSIGToUnits(pressure);
	}
	
	public float convertPSIGToUnits(float psig)
	{
		float pressure = psig;
		if (doKGCM)
		{
			pressure /= 14.22f;
		}
		else if (doBar)
		{
			pressure /= 14.504f;
		}
		else if (doPSIA)
		{
			pressure += 14.696f * altitudeCorrection;
		}
		else if (pressure < 0)
		{
			// Vacuum is shown in inches of mercury, so -14.696 psi becomes -29.921; positive
			// values stay in psi.
			pressure = pressure * 29.921f / 14.696f;
			//do inhg
		}
		return pressure;
	}
	
	public String getUnits() {
		if (doKGCM)
			return "kg/cm2";
		else if (doBar)
			return "bar";
		else if (doPSIA)
			return "psia";
		else
			return "-inHg/+psi";
	}

	public boolean hasPropertyEditPanels()
	{
		return true;
	}

	public ArrayList getPropertyEditPanels()
	{
		ArrayList propDescsList = new ArrayList();
		if (!doGauge)
		{
			IntPropertyDesc intDesc = new IntPropertyDesc("Altitude (feet)", "Altitude.feet");
			intDesc.setUnits("ft");
			intDesc.setDefaultValue(0);
			intDesc.setMaxLength(4);
			intDesc.setMaxValue(8000);
			intDesc.setMinValue(0);
			propDescsList.add(intDesc);
		}
		propDescsList.add(getPressureUnitsDesc());
		ArrayList retList = new ArrayList();
		retList.add(new SimplePropertyEditPanel(propDescsList));
		return retList;
	}

	public static ComboPropertyDesc getPressureUnitsDesc()
	{
		ComboPropertyDesc comboDesc = new ComboPropertyDesc("Pressure units", "Pressure.units");
		comboDesc.addOption("psi");
		comboDesc.addOption("psia");
		comboDesc.addOption("kg/cm2");
		comboDesc.addOption("bar");
		comboDesc.setDefaultSelectValue("psi");
		return comboDesc;
	}

	public int getPreferredMax()
	{
		if (doKGCM || doBar)
			return 3;
		else if (doPSIA)
			return 55;
		else
			return 40;
	}

	public int getPreferredMin()
	{
		if (doKGCM || doBar)
			return -1;
		else if (doPSIA)
			return 0;
		else
			return -30;
	}

	public int getPreferredPrec()
	{
		if (doKGCM || doBar)
			return 2;
		else
			return 1;
	}

}
