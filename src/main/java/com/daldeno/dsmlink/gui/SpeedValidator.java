/*
 * Snaps a typed speed to the nearest 1.25 step and clamps it to min–max (0–999 by default).
 */
package com.daldeno.dsmlink.gui;

import javax.swing.JTextField;

public class SpeedValidator extends TextFieldValidator {
	public SpeedValidator(JTextField field) {
		this(field, 0, 999);
	}

	public SpeedValidator(JTextField field, int min, int max) {
		super(field);
		this.min = min;
		this.max = max;
	}

	public String validateText(String oldVal, String val) {
		int ival;

		try {
			ival = Integer.parseInt(val);
		} catch (Exception e) {
			return oldVal;
		}

		// Force ourselves to an even multiple of 1.25mph
		ival = (int) (ival / 1.25f + 0.5f);
		// For example, 12 is 9.6 steps, rounded to 10, giving 12.5 and then 13. 11 is 8.8 steps,
		// rounded to 9, giving 11.25 and then 11. Unparsable text returns oldVal.
		ival = (int) (ival * 1.25f + 0.5f);

		if (ival < this.min) {
			ival = this.min;
		} else if (ival > max) {
			ival = this.max;
		}

		return Integer.toString(ival);
	}

	int min;
	int max;
}
