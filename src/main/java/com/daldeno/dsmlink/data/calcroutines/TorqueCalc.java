/*
 * Estimates engine torque from successive rpm and speed samples. Each sample's rpm/mph ratio
 * guesses the gear, rpm and tyre size give road speed, and the change in speed since the previous
 * call gives acceleration. Mass, air drag and rolling drag then turn that acceleration into force
 * and torque. The result is clamped, smoothed and averaged over six samples, so calls must arrive
 * in time order; the previous-call fields carry state from one call to the next.
 */
package com.daldeno.dsmlink.data.calcroutines;

import com.daldeno.dsmlink.data.CalcProps;
import com.daldeno.dsmlink.data.CalcRoutine;
import com.daldeno.dsmlink.data.DisplayDesc;
import com.daldeno.dsmlink.data.FloatPropertyDesc;
import com.daldeno.dsmlink.data.IntPropertyDesc;
import com.daldeno.dsmlink.data.PropertyDesc;
import com.daldeno.dsmlink.data.SimplePropertyEditPanel;
import com.daldeno.dsmlink.data.TOC;

import java.util.ArrayList;

public class TorqueCalc extends CalcRoutine
{
	/**
	 * The rpm and speed routines are reused; setInfo and doPreloopReset forward to both.
	 */
	RPMCalc revCalc = new RPMCalc();
	VehicleSpeedCalc mphCalc = new VehicleSpeedCalc();
	/**
	 * Depth six matches the six-row offset used by nextLookAhead.
	 */
	RunningAverage runAvg = new RunningAverage(6);
	
	float vehicleMassKg = 1550;
	/**
	 * Holds the tyre circumference in metres once doPreloopReset has run; the initial value is
	 * replaced there.
	 */
	float tireCircCM = 2;
	float drivetrainLoss = 0.2f;

	float airDensity = 1.24f;
	float finalDrive = 4.929f;
	
	float rollingResistance = 0.015f;
	float frontalArea = 1.48f;
	float dragCoefficient = 0.29f;
	float gravity = 9.81f;

	float prevTime = 0;
	float prevVelocity = 0;
	float prevTorque = 0;
	/**
	 * Each output keeps five sixths of the previous torque and takes one sixth of the new
	 * estimate.
	 */
	float decay = 5f / 6f;

	float minTorque;
	float maxTorque;
	
	float firstRatio = 3.083f;
	float secondRatio = 1.684f;
	float thirdRatio = 1.115f;
	float fourthRatio = 0.833f;
	float fifthRatio = 0.666f;
	
	/**
	 * These are rpm/mph thresholds for the gear guess; second gear has no cutoff and takes the 90
	 * to 170 band.
	 */
	float firstMphCutoff = 170;
	
	float thirdMphCutoff = 90;
	float fourthMphCutoff = 65;
	float fifthMphCutoff = 51;
	
	float torque;
	
	public void setInfo(TOC toc, DisplayDesc desc)
	{
		revCalc.setInfo(toc, desc);
		mphCalc.setInfo(toc, desc);
	}

	protected void doPreloopReset()
	{
		revCalc.reset();
		mphCalc.reset();
		runAvg.reset();
		
		minTorque = CalcProps.getIntProperty("Torque.min", -500);
		maxTorque = CalcProps.getIntProperty("Torque.max", 1000);

		// For 205 mm width at aspect 55 the sidewall is 11.275 cm. Twice that plus 16 in (40.64
		// cm) is 63.19 cm across, and times pi that is 198.5 cm, which is stored as 1.985 m.
		tireCircCM = CalcProps.getIntProperty("Tire.width.mm", 205) / 10f;
		tireCircCM = tireCircCM * CalcProps.getIntProperty("Tire.aspect", 55) / 100f;
		tireCircCM *= 2;
		tireCircCM += (float)CalcProps.getIntProperty("Rim.diameter.inches", 16) * 2.54f;
		tireCircCM *= 3.14159f;
		tireCircCM /= 100f;
		
		vehicleMassKg = (float)CalcProps.getIntProperty("Vehicle.mass.pounds", 3200) / 2.20462f;
		drivetrainLoss = CalcProps.getFloatProperty("Drivetrain.loss", 0.15f);
		
		// Gear ratios, final drive and cutoffs are reset to fixed values; none of them are read
		// from properties.
		firstRatio = 3.083f;
		secondRatio = 1.684f;
		thirdRatio = 1.115f;
		fourthRatio = 0.833f;
		fifthRatio = 0.666f;
		finalDrive = 4.929f;
		
		firstMphCutoff = 170f;
		thirdMphCutoff = 90f;
		fourthMphCutoff = 65f;
		fifthMphCutoff = 51f;
	}
	
	private float calculateTorque(float mph, float rpm, float curTime)
	{
		// Guess the gear from the rpm / mph ratio
		float gearMult;
		// Higher rpm per mph means a lower gear. An mph of 0 with nonzero rpm gives infinity and
		// selects first.
		if(rpm / mph > firstMphCutoff)
		{
			gearMult = firstRatio;
		}
		else if(rpm / mph < fifthMphCutoff)
		{
			gearMult = fifthRatio;
		}
		else if(rpm / mph < fourthMphCutoff)
		{
			gearMult = fourthRatio;
		}
		else if(rpm / mph < thirdMphCutoff)
		{
			gearMult = thirdRatio;
		}
		else
		{
			gearMult = secondRatio;
		}
		
		float finalDriveInGear = finalDrive * gearMult;
		
		// Road speed in m/s comes from rpm: at 3000 rpm in third (overall ratio 5.496) on the
		// default tyre it is about 18.1 m/s.
		float velocity = rpm * tireCircCM / finalDriveInGear / 60f;
		float timeDiff = curTime - prevTime;
		// Equal timestamps would divide by zero, so a 0.1 s step is assumed instead.
		if(timeDiff == 0.0f) timeDiff = 0.100f;// 10 HZ
		float accel = (velocity - prevVelocity) / timeDiff;
		float airDrag = 0.5f * dragCoefficient * frontalArea * velocity * velocity * airDensity;
		// Rolling drag does not depend on speed, so a steady cruise still yields positive torque.
		float rollDrag = gravity * rollingResistance * vehicleMassKg;
		
		float force = (vehicleMassKg * accel) + airDrag + rollDrag;
		// Force times radius (circumference / 6.28) gives wheel torque, and 0.73756 converts N·m
		// to lb·ft. Dividing by the overall ratio refers it to the engine, and the loss factor
		// scales it up.
		torque =  ((1f + drivetrainLoss) * (0.73756f * force * tireCircCM / 6.28f) / finalDriveInGear);
		
		// Clamping comes before smoothing, so one outlier moves the output by a sixth of its
		// clamped difference from the previous value.
		if(torque < minTorque) torque = minTorque;
		if(torque > maxTorque) torque = maxTorque;

		torque = (prevTorque * decay) + (torque * (1f - decay));

		prevTorque = torque;
		prevVelocity = velocity;
		prevTime = curTime;
		
		// The running average returns 0 for the first six calls after a reset.
		return runAvg.next(torque);
	}
	
	public float next(float[] vals)
	{
		float mph = mphCalc.nextMiles(vals);
		float rpm = revCalc.next(vals);
		// Column 0 divided by 1e6 gives the time in seconds used for the acceleration step.
		float curTime = (float)vals[0] / 1e6f;

		return calculateTorque(mph, rpm, curTime);
	}
	
	/**
	 * Uses the row six past index in allVals, or the last row near the end. Repeated calls near
	 * the end therefore see a zero time step and fall back to 0.1 s.
	 */
	public float nextLookAhead(int index)
	{
		float mph;
		float rpm;
		float curTime;

		if(index + 6 >= allVals.length)
		{
			mph = mphCalc.nextMiles(allVals[allVals.length - 1]);
			rpm = revCalc.next(allVals[allVals.length - 1]);
			curTime = (float)allVals[allVals.length - 1][0] / 1e6f;
		}
		else
		{
			mph = mphCalc.nextMiles(allVals[index + 6]);
			rpm = revCalc.next(allVals[index + 6]);
			curTime = (float)allVals[index + 6][0] / 1e6f;
		}


		return calculateTorque(mph, rpm, curTime);
	}
	
	public String[] getReqLocs(int ecuid)
	{
		return reqLocs;
	}

	static final String[] reqLocs = {"RawMPR", "LatestSpeed"};
	
	public boolean hasPropertyEditPanels()
	{
		return true;
	}

	/**
	 * Builds three panels: tyre size, mass and loss, and the torque limits. Their keys and
	 * defaults match the ones read in doPreloopReset.
	 */
	public ArrayList getPropertyEditPanels()
	{
		ArrayList propDescsList = new ArrayList();
		ArrayList retList = new ArrayList();

		propDescsList.add(getTireWidthDesc());
		propDescsList.add(getTireAspectDesc());
		propDescsList.add(getRimDiamDesc());
		retList.add(new SimplePropertyEditPanel(propDescsList));

		propDescsList = new ArrayList();
		propDescsList.add(getMassDesc());
		propDescsList.add(getLossDesc());
		retList.add(new SimplePropertyEditPanel(propDescsList));

		propDescsList = new ArrayList();
		propDescsList.add(getMinDesc());
		propDescsList.add(getMaxDesc());
		retList.add(new SimplePropertyEditPanel(propDescsList));
	
		return retList;
	}

	public static PropertyDesc getTireWidthDesc()
	{
		IntPropertyDesc intDesc = new IntPropertyDesc("Tire width (e.g. 205)", "Tire.width.mm");
		intDesc.setDefaultValue(205);
		intDesc.setMaxLength(4);
		intDesc.setMaxValue(345);
		intDesc.setMinValue(195);
		intDesc.setUnits("mm");
		
		return intDesc;
	}
	
	public static PropertyDesc getTireAspectDesc()
	{
		IntPropertyDesc intDesc = new IntPropertyDesc("Tire aspect ratio (e.g. 55)", "Tire.aspect");
		intDesc.setDefaultValue(55);
		intDesc.setMaxLength(2);
		intDesc.setMaxValue(75);
		intDesc.setMinValue(15);
		
		return intDesc;
	}
	
	public static PropertyDesc getRimDiamDesc()
	{
		IntPropertyDesc intDesc = new IntPropertyDesc("Rim diameter (e.g. 16)", "Rim.diameter.inches");
		intDesc.setDefaultValue(16);
		intDesc.setMaxLength(2);
		intDesc.setMaxValue(20);
		intDesc.setMinValue(14);
		intDesc.setUnits("in");
		
		return intDesc;
	}
	
	public static PropertyDesc getMassDesc()
	{
		IntPropertyDesc intDesc = new IntPropertyDesc("Vehicle mass", "Vehicle.mass.pounds");
		intDesc.setDefaultValue(3200);
		intDesc.setMaxLength(4);
		intDesc.setMaxValue(6000);
		intDesc.setMinValue(500);
		intDesc.setUnits("lbs");
		
		return intDesc;
	}
	
	public static PropertyDesc getLossDesc()
	{
		FloatPropertyDesc floatDesc = new FloatPropertyDesc("Drivetrain loss", "Drivetrain.loss");
		floatDesc.setDefaultValue(0.15f);
		floatDesc.setMaxLength(4);
		floatDesc.setMaxValue(1f);
		floatDesc.setMinValue(0f);
		
		return floatDesc;
	}
	
	public static PropertyDesc getMinDesc()
	{
		IntPropertyDesc intDesc = new IntPropertyDesc("Min torque", "Torque.min");
		intDesc.setDefaultValue(-500);
		intDesc.setMaxLength(4);
		intDesc.setMaxValue(1000);
		intDesc.setMinValue(-500);
		
		return intDesc;
	}
	
	public static PropertyDesc getMaxDesc()
	{
		IntPropertyDesc intDesc = new IntPropertyDesc("Max torque", "Torque.max");
		intDesc.setDefaultValue(1000);
		intDesc.setMaxLength(4);
		intDesc.setMaxValue(1000);
		intDesc.setMinValue(-500);
		
		return intDesc;
	}
}
