package com.daldeno.dsmlink.gui;

import javax.swing.JTextField;

/**
 * Class for easy validating of integer values within a range in textfields.
 */
public class IntRangeValidator extends TextFieldValidator
{
	int min;
	int max;
	
	public IntRangeValidator (JTextField field,int _min,int _max)
	{
		super(field);
		min=_min;
		max=_max;
	}
	
	/**
	 * Input that is not an integer keeps the previous text. Out-of-range input is clamped; with
	 * 0..100, "150" becomes "100".
	 */
	public String validateText(String origText,String newText)
	{
		int val;
		try { val=Integer.parseInt(newText); }
		catch (Exception e) { return origText; }

		if (val<min)
			val=min;
		if (val>max)
			val=max;
			
		return Integer.toString(val);
	}
}
