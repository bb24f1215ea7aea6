/*
 * Rounds a typed percentage to the nearest step of a raw 0–255 scale where 128 means 100%, then
 * clamps it to min–max (0–199 by default).
 */
package com.daldeno.dsmlink.gui;

import javax.swing.JTextField;

public class ScaleValidator extends TextFieldValidator {
	public ScaleValidator(JTextField field) {
		this(field, 0, 199);
	}

	public ScaleValidator(JTextField field, int min, int max) {
		super(field);
		this.min = min;
		this.max = max;
	}

	/**
	 * Unparsable text returns oldVal. For example, 33 gives raw 42, which gives 32.8 and rounds to
	 * 33. 250 gives 320, capped at 255, which gives 199.2 and so 199.
	 */
	public String validateText(String oldVal, String val) {
		int ival;

		try {
			ival = Integer.parseInt(val);
		} catch (Exception e) {
			return oldVal;
		}

		// Convert the percentage to a raw 0-255 value and back again
		float rawValue = (ival / 100.0f) * 128;

		if (rawValue < 0) {
			rawValue = 0;
		} else {
			rawValue += 0.5f;
		}

		ival = (int) rawValue;

		if (ival > 255) {
			ival = 255;
		}

		if (ival < 0) {
			ival = 0;
		}

		float rawPercent = (ival / 128.0f) * 100.0f;

		if (rawPercent < 0) {
			rawPercent = 0;
		} else {
			rawPercent += 0.5f;
		}

		ival = (int) rawPercent;

		if (ival < this.min) {
			ival = this.min;
		}

		if (ival > this.max) {
			ival = this.max;
		}

		return Integer.toString(ival);
	}

	int min;
	int max;
}
