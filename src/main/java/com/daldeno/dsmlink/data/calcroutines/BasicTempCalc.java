/*
 * Base for temperature routines. doPreloopReset reads Temperature.units, and each subclass passes
 * its result through convertToUnitsFromF or convertToUnitsFromC, depending on the scale it
 * computes in. The same flag drives the unit label and the display range, which is fixed at -40 to
 * 420 F and converted when Celsius is chosen.
 */
package com.daldeno.dsmlink.data.calcroutines;

import com.daldeno.dsmlink.data.CalcProps;
import com.daldeno.dsmlink.data.CalcRoutine;
import com.daldeno.dsmlink.data.ComboPropertyDesc;
import com.daldeno.dsmlink.data.SimplePropertyEditPanel;

import java.util.ArrayList;

public abstract class BasicTempCalc extends CalcRoutine {
	protected boolean doFarenheit = true;
	protected void doPreloopReset() {
		String unitsProp = CalcProps.getProperty("Temperature.units", "Farenheit (F)");
		// Any value other than the exact Fahrenheit option string selects Celsius.
		doFarenheit = unitsProp.equals("Farenheit (F)");
	}
	
	protected float convertToUnitsFromF(float temp)
	{
		if (doFarenheit)
			return temp;
		else
			return (temp - 32f) * 5f / 9f;
	}
	
	protected float convertToUnitsFromC(float temp)
	{
		if (!doFarenheit)
			return temp;
		else
			return (temp * 1.8f) + 32f;
	}
	
	public String getUnits() {
		return doFarenheit?"F":"C";
	}

	public boolean hasPropertyEditPanels()
	{
		return true;
	}

	public ArrayList getPropertyEditPanels()
	{
		ArrayList propDescsList = new ArrayList();
		propDescsList.add(getTemperatureUnitsDesc());
		ArrayList retList = new ArrayList();
		retList.add(new SimplePropertyEditPanel(propDescsList));
		return retList;
	}

	public static ComboPropertyDesc getTemperatureUnitsDesc()
	{
		ComboPropertyDesc comboDesc = new ComboPropertyDesc("Temperature units", "Temperature.units");
		comboDesc.addOption("Farenheit (F)");
		comboDesc.addOption("Celcius (C)");
		comboDesc.setDefaultSelectValue("Farenheit (F)");
		return comboDesc;
	}

	public int getPreferredMax()
	{
		// Adding 0.5 before truncation rounds the upper bound up. In Celsius, 420 F is 215.6,
		// which gives 216.
		return (int)(convertToUnitsFromF(420f) + 0.5f);
	}

	public int getPreferredMin()
	{
		// Subtracting 0.5 before truncation toward zero keeps -40 as -40 in both scales, since
		// -40.5 truncates to -40.
		return (int)(convertToUnitsFromF(-40f) - 0.5f);
	}

}
