/*
 * Rounds a typed RPM value to the nearest multiple of 31.25 and clamps it to configurable bounds,
 * all measured relative to an offset.
 */
package com.daldeno.dsmlink.gui;

import javax.swing.JTextField;

public class RPM32Validator extends TextFieldValidator {
	int minRPM;
	int maxRPM;
	int offsetRPM;

	public RPM32Validator(JTextField field) {
		this(field, 0, 7969); // Set limits, if unspecified
	}
	
	public RPM32Validator(JTextField field, int _minRPM, int _maxRPM) {
		this(field, _minRPM, _maxRPM, 0); // Set no offset, if unspecified
	}
	
		
	public RPM32Validator(JTextField field, int _minRPM, int _maxRPM, int _offsetRPM) {
		super(field);
		minRPM = _minRPM;
		maxRPM = _maxRPM;
		offsetRPM = _offsetRPM;
	}
	
	public String validateText(String origText, String newText) {
		int val;
		try {
			val = Integer.parseInt(newText);
		}
		catch (Exception e) {
			// Non-numeric input returns the previous text.
			return origText;
		}
		
		// Calc nearest
		//   Adjust for offset
		val -= offsetRPM;
		// Divides into steps, rounds, and multiplies back: 1010 gives 32.32 steps, rounded to 32,
		// then 1000. An offset of 500 turns an input of 1510 into 1500.
		val = (int)(val / 31.25f + 0.5f);
		val = (int)(val * 31.25f + 0.5f);
		
		//   Check bounds
		if(val < minRPM) {
			val = minRPM;
		} else if(val > maxRPM) {
			val = maxRPM;
		}
		
		// Add offset
		val += offsetRPM;
		
		return Integer.toString(val);
	}

	public void setOffsetRPM(int _offsetRPM) {
		offsetRPM = _offsetRPM;
	}

	public void setMaxRPM(int _maxRPM) {
		maxRPM = _maxRPM;
	}
	
	public void setMinRPM(int _minRPM) {
		minRPM = _minRPM;
	}

}
