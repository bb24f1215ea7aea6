package com.daldeno.dsmlink.data;

import java.util.ArrayList;

/**
 * <p>Is an abstract data routine for calculating data with the option to
 * use other available data.
 * </p>
 *
 * <p>
 * Inputs and outputs are handled as float values (float[] for the
 * requested inputs).
 * </p>
 */
public abstract class CalcRoutine implements Cloneable{

  /**
    * Holds all the values for use with the generic "next"
    * and "nextLookAhead" routines.
    * It is set via "reset(float[][])" and cleared via "reset()".
    */
  protected  float[][] allVals = null;

  /**
   * Sets the table data and time-based index.
   * @param toc the table of contents
   * @param displayDesc the display desc that uses this routine
   */
  public abstract void setInfo(TOC toc, DisplayDesc displayDesc);

  /**
   * Reset any state necessary (e.g. prev value) prior to
   * indexed calculating.
   * If called more than once a routine will have to
   * either reload any cache that it needs and/or
   * reset/clear out any previous data.
   */
  protected abstract void doPreloopReset();

  /**
   * Reset any state necessary (e.g. prev value) prior to
   * indexed calculating.
   * If implementing this routine, override the
   * doPreloopReset() and leave this one calling it!
   */
  public final void reset(){
    // Cleared before doPreloopReset so the subclass sees the new state; nextLookAhead throws until
    // reset(float[][]) is called.
    allVals = null;
    doPreloopReset();
  }

  /**
   * Sets allVals and resets any state necessary
   * (e.g. prev value) prior to
   * indexed calculating.
   * If implementing this routine, override the
   * doPreloopReset() and leave this one calling it!
   * @param _allVals  the table of obtained values
   */
  public final void reset(float[][] _allVals){
    // Stored by reference, not copied, and set before doPreloopReset so a subclass can read it
    // there.
    allVals = _allVals;
    doPreloopReset();
  }

  /**
   * Returns the next value (also sets prev values for next calculation).
   * The values that are needed are retrieved via the getReqLocs() method.
   *
   * @param reqValues table of values necessary for calculation (see
   * getReqLocs()
   * @return the next value
   */
  public abstract float next(float[] reqValues);

  /**
   * Returns the next value for the row of allVals at the specified index.
   * @param indexValue the index to use
   * @return the next value
   * @see getReqLocs(int)
   */
  public float nextLookAhead(int indexValue){
    // Needs allVals from reset(float[][]) and an index within its rows. It goes through next, so
    // it advances the same prev-value state as a normal call.
    return next(allVals[indexValue]);
  }

  /**
   * Returns the list of values that are necessary to calculate a value
   * whenever using the next routine.
   * If another calc value within a list is needed then make sure
   * to request the value.
   *
   * @param index the index
   * @return a list of values that are necessary to calculate new value
   */
  public abstract String[] getReqLocs(int index);

  /**
   * Returns the suggested minimum value for a graph (default:
   * Integer.MIN_VALUE). Simply ignore for value calculation.
   * @return the suggested minimum value for a graph
   */
  public int getPreferredMin(){
     // Integer.MIN_VALUE means no preferred minimum.
     return Integer.MIN_VALUE;
  }

  /**
   * Returns the suggested maximum value for a graph (default:
   * Integer.MAX_VALUE). Simply ignore for value calculation.
   * @return the suggested maximum value for a graph
   */
  public int getPreferredMax(){
     // Integer.MAX_VALUE means no preferred maximum.
     return Integer.MAX_VALUE;
  }

  /**
   * Returns the suggested precision value for a graph (default:
   * -1). Simply ignore for value calculation.
   * @return the suggested precision value for a graph
   */
  public int getPreferredPrec(){
     // -1 means no preferred precision.
     return -1;
  }

  /**
   * Returns the units of measurement for this calculation (default: null).
   * Simply ignore for value calculation.
   * @return the units that the calculations in this rountine represent
   */
  public String getUnits(){
     return null;
  }

  /**
   * Are the property edit panels provided for this calculation?
   * @return true if property edit panels are provided
   * @see getPropertyEditPanels
   */
  public boolean hasPropertyEditPanels(){
    return false;
  }

  /**
   * Get a list of property edit panels for this calculation
   * (default: null).
   * @return a list of panels to edit a property package
   * @see hasPropertyEditPanels
   */
  public ArrayList getPropertyEditPanels(){
    return null;
  }

  /**
   * Looks up the index of the named value in the toc; if it is missing,
   * prints an error message to System.err and returns 0.
   * @param toc the table of contents
   * @param name the val name
   * @return the index
   */
  protected int getTOCIndex(TOC toc, String name){
    int index = toc.indexOf(name);
    // A missing name falls back to index 0, so the routine goes on reading whatever value sits at
    // that position instead of failing.
    if(index == -1){
      System.err.println(name + " not present!");
      index = 0;
    }
    return index;
  }

  /**
   * Gets a clone of this object.
   * @return a clone of this object.
   * @throws CloneNotSupportedException if the object can't be cloned
   */
  public Object clone() throws CloneNotSupportedException{
    // Object.clone is shallow, so the clone shares allVals and any array fields with the original.
    // The exception is not thrown here, since the class implements Cloneable.
    return super.clone();
  }

}
