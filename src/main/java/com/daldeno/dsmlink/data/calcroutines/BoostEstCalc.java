/*
 * Estimates boost from airflow per revolution instead of a pressure sensor. Location lookup and
 * sampling are delegated to an owned AirflowPerRevCalc. The result is scaled to absolute psi for
 * the configured engine displacement and converted through the altitude-aware absolute path. Its
 * panel list puts a displacement chooser ahead of the inherited pressure settings.
 */
package com.daldeno.dsmlink.data.calcroutines;

import com.daldeno.dsmlink.data.CalcProps;
import com.daldeno.dsmlink.data.ComboPropertyDesc;
import com.daldeno.dsmlink.data.DisplayDesc;
import com.daldeno.dsmlink.data.SimplePropertyEditPanel;
import com.daldeno.dsmlink.data.TOC;

import java.util.ArrayList;

public class BoostEstCalc extends BasePressureCalc {
	AirflowPerRevCalc aprCalc = new AirflowPerRevCalc();
	public void setInfo(TOC toc, DisplayDesc desc) {
		aprCalc.setInfo(toc, desc);
	}

	float displacement = 2f;
	protected void doPreloopReset() {
		super.doPreloopReset();
		displacement = CalcProps.getFloatProperty("Displacement.liter", 2);
		// The inner routine belongs to this object alone, so its reset is chained from this one.
		aprCalc.reset();
	}

	public float next(float[] vals) {
		float apr = aprCalc.next(vals);
		float psia = apr * 13f;
		// Normalised to 2 litres. APR 1 gives 13 psia at 2.0 L and about 11.3 psia at 2.3 L.
		psia = psia * 2f / displacement;
		return convertPSIAToUnits(psia);
	}

	public String[] getReqLocs(int ecuid)
	{
		return aprCalc.getReqLocs(ecuid);
	}

	public ArrayList getPropertyEditPanels()
	{
		ArrayList list = super.getPropertyEditPanels();
		ArrayList propDescsList = new ArrayList();
		ComboPropertyDesc comboDesc = new ComboPropertyDesc("Displacement", "Displacement.liter");
		comboDesc.addOption("2.0");
		comboDesc.addOption("2.3");
		comboDesc.addOption("2.4");
		comboDesc.setDefaultSelectValue("2.0");
		propDescsList.add(comboDesc);
		// Index 0 places the displacement panel first, above the units panel.
		list.add(0, new SimplePropertyEditPanel(propDescsList));
		return list;
	}

}
