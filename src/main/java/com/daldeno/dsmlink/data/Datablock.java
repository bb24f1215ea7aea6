package com.daldeno.dsmlink.data;

/**
* Container class that encapsulates a datablock or mark.
*
**/
public class Datablock {

    /**
    * Value returned by {@link #getType} indicating that the object
    * is a data set to be calculated using the {@link #getValues} method.
    *
    **/
    public static final int DATA = 1;

    /**
    * Value returned by {@link #getType} indicating that the object
    * is a mark to be retrieved using the {@link #getMarkText} method.
    *
    **/
    public static final int MARK = 2;

    /**
    * Describes what kind of data this collection of data holds.
    *
    **/
    int type;
    
    /**
    * If this object is a mark (<code>type = MARK</code>), then
    * the markText contains a string that corresponds to that mark.
    *
    **/
    String markText;
    
    /**
    * The time stamp associated with this collection of data.
    *
    **/
    float timeStamp;
    
    /**
    * An array of floating-point values; the first one is the time stamp.
    *
    **/
    float[] vals;



    /**
     * The array is kept as given, not copied; element 0 is the timestamp.
     */
    public Datablock(float[] _vals) {

        this.vals = _vals;
        this.type = DATA;

    }

    public int getType() {

        return type;

    }


    /**
     * Mark blocks have no values array, so getTimestamp and getValues are only meaningful for DATA
     * blocks.
     */
    public Datablock(String _text) {
        
        this.markText = _text;
        this.type = MARK;
        
    }
    
    public float getTimestamp() {

        return vals[0];

    }

    
    void setTimestamp(float value) {

        vals[0] = value;

    }


    public float[] getValues() {

        return vals;

    }

    public String getMarkText() {

        return markText;

    }
    
}
