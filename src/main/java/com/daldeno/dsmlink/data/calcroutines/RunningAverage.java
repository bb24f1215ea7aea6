/*
 * Keeps a ring buffer and a running total, so each next call returns the mean of the last depth
 * values, or the initial value until the buffer has filled once.
 */
package com.daldeno.dsmlink.data.calcroutines;

public class RunningAverage
{
	public RunningAverage(int _depth)
	{
		this(_depth, 0);
	}
	
	public RunningAverage(int _depth, float _initial)
	{
		depth = _depth;
		floatDepth = depth;
		initial = _initial;
		vals = new float[_depth];
		reset();
	}

	public void reset()
	{
		index = 0;
		haveFull = false;
		total = 0;
	}
	
	public float next(float val)
	{
		float retVal = initial;
		if(haveFull) total = total - vals[index];
		vals[index] = val;
		total += val;
		index = (index + 1) % depth;
		
		// With depth 3, the third call wraps index to 0 and sets haveFull but still returns
		// initial; the fourth drops the first value and averages values two to four.
		if(haveFull)
		{
			retVal = total / floatDepth;
		}
		else if(index == 0) haveFull = true;
		
		return retVal;
	}
	
	float total;
	float[] vals;
	int index;
	boolean haveFull;
	int depth;
	float initial;
	float floatDepth;
}
