/*
 * Describes one plotted series: the column of a sample row it reads, its vertical value range, its
 * color, its precision and whether it is drawn.
 */
package com.daldeno.dsmlink.gui.graph;

import java.awt.Color;

public class FuncDesc {
	public FuncDesc(int _ind)
	{
		ind = _ind;
	}

	public void setColor(Color preferredColor) {
		this.preferredColor = preferredColor;
	}

	public void setMin(float _min)
	{
		min = _min;
	}

	public void setMax(float _max)
	{
		max = _max;
	}

	public void setPrec(int _prec)
	{
		prec = _prec;
	}

	public boolean isDisplayed()
	{
		return displayed;
	}

	public void setDisplayed(boolean _val)
	{
		displayed = _val;
	}

	int ind;
	/**
	 * When this is null, Graph picks a color from its default palette by the series' position.
	 */
	Color preferredColor;
	float min = 0,
		max = 1; //default values
	int prec = 0; //digits after the decimal point
	boolean displayed = true;
}
