/*
 * Keeps a shared list of display descriptors with a parallel array of calculation routines, and
 * turns each raw Dataset block into a derived block holding the timestamp plus one computed value
 * per routine. The constructor subscribes to the Dataset. A TOC reset reloads the default
 * descriptor names for the current ECU id, a data reset recomputes every stored block, and each
 * received block is converted on its own and broadcast. Name-based edits rebuild both arrays,
 * store the comma-joined names as the default string when a TOC exists, then recompute all blocks
 * and notify listeners with DESCS_RESET followed by DATA_UPDATE.
 */
package com.daldeno.dsmlink.data;

import com.daldeno.dsmlink.data.calcroutines.DummyCalc;
import com.daldeno.dsmlink.event.CalcsetEvent;
import com.daldeno.dsmlink.event.CalcsetListener;
import com.daldeno.dsmlink.event.DatasetEvent;
import com.daldeno.dsmlink.event.DatasetListener;

import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.event.EventListenerList;

/**
* A wrapper for a set of {@link com.daldeno.dsmlink.data.DisplayDesc} instances
* to be used for display.  This class additionally calculates all of the values
* for all listed <code>DisplayDesc</code> instances.
*
* @see DisplayDesc
*
**/
public class Calcset implements DatasetListener {

    /**
     * Set on the first call to getInstance and returned by every later call.
     */
    static Calcset instance = null;

    /**
     * Index-aligned with calcs: descs[i] is the descriptor whose routine calcs[i] fills column i+1
     * of each derived block, so the two arrays are always replaced together.
     */
    private DisplayDesc[] descs = null;

    /**
     * Routines run in array order for every block; an entry that cannot be computed from the TOC
     * holds a DummyCalc rather than null.
     */
    private CalcRoutine[] calcs = null;

    /**
     * ECU id used for every name lookup; stays 0 until a TOC is seen in a TOC reset or in
     * useDefaultDescs.
     */
    private int ecuid = 0;
    
    /**
     * One event object is reused for every received block, so its datablock is overwritten by the
     * next block and listeners must read it during the callback.
     */
    private CalcsetEvent blockEvent = new CalcsetEvent(this, null);
    
    /**
     * Derived blocks in arrival order, parallel to the Dataset's own block list; capacity starts
     * at 4096 and grows in steps of 4096.
     */
    Vector dataBlocks = new Vector(4096, 4096);
    /**
     * Mirrors the registered listeners so duplicates can be rejected, since EventListenerList.add
     * itself accepts the same listener twice.
     */
    Vector cloneList = new Vector();
    EventListenerList listenerList = new EventListenerList();

    /**
    * Retrieves the only instance that can handle the <code>Calcset</code> logistics.
    *
    **/
    public static Calcset getInstance() {

        if( instance != null ) {
            
            return instance;
            
        }

        return (instance = new Calcset());
        
    }


    /**
     * Starting with empty arrays lets lookups and conversions loop zero times before any TOC
     * arrives; registering here means creating the instance also subscribes it to the Dataset.
     */
    protected Calcset() {

        this.descs = new DisplayDesc[0];
        this.calcs = new CalcRoutine[0];

        Dataset.getInstance().addDatasetListener(this);

    }
    
    public boolean hasData() {
        
        return !dataBlocks.isEmpty();
        
    }

    public void addCalcsetListener(CalcsetListener l) {

        if( !cloneList.contains(l) ) {
            
            cloneList.addElement(l);
            
            listenerList.add(CalcsetListener.class, l);
                             
        }

    }


    public void removeCalcsetListener(CalcsetListener l) {
        
        cloneList.removeElement(l);
        
        listenerList.remove(CalcsetListener.class, l);
        
    }


    /**
    * Returns a list of all the <code>DisplayDesc</code> that the calcset
    * can handle.
    *
    **/
    public DisplayDesc[] getDisplayDescs() {

        // Returns the internal array itself, so a caller that writes into it changes the calcset
        // without any event being fired.
        return descs;

    }


    /**
    * Returns <code>true</code> if the specified name exists
    * in the calcset, <code>false</code> if not.
    *
    **/
    public boolean hasDisplayDesc(String name) {

        return (indexOfDisplayDesc(name) != -1);

    }

    
    /**
    * Returns index value of the specified <code>DisplayDesc</code>
    * according to its name.
    * Otherwise, returns <code>-1</code>.
    *
    **/
    public int indexOfDisplayDesc(String name) {

        DisplayDesc[] currDescs = getDisplayDescs();
        int index = -1;

        // The loop stops at the first match, so with duplicate names the lowest index is returned.
        for( int i=0; index==-1 && i<currDescs.length; i++ ) {

            if( currDescs[i].getName().equals(name) ) {

                index = i;

            }

        }

        return index;

    }


    /**
    * Adds a new <code>DisplayDesc</code> to the calcset
    * specified by a name.
    * If the <code>DisplayDesc</code> already exists in the
    * calcset, it does nothing.
    *
    **/
    public void addDisplayDescByName(String name) {
        
        if( hasDisplayDesc(name) ) {

            return;

        }

        _addDisplayDescByName(name);

    }


    /**
     * Does not check for an existing entry; callers check first, or, as toggle does, only reach
     * here when the index lookup returned -1.
     */
    protected void _addDisplayDescByName(String name) {

        DisplayDesc[] currDescs = getDisplayDescs();
        DisplayDesc newDesc = DisplayDesc.getDisplayDescByName(this.ecuid, name);
        // A name with no DisplayDesc for this ecuid is not added.
        if( newDesc == null ) {

            return;

        }
        DisplayDesc[] newDescs = new DisplayDesc[currDescs.length + 1];

        // Existing entries are fetched again by name for the current ecuid instead of reused, so
        // the new array holds fresh descriptors; setDisplayDescs then copies them and rebuilds
        // their routines.
        for( int i=0; i<currDescs.length; i++ ) {

            newDescs[i] = DisplayDesc.getDisplayDescByName(this.ecuid,
                currDescs[i].getName());

        }

        newDescs[currDescs.length] = newDesc;

        setDisplayDescs(newDescs);

    }


    /**
    * Removes a <code>DisplayDesc</code> from the calcset
    * based on a name.
    * If the name is not in the <code>Calcset</code>, it
    * does nothing.
    *
    **/
    public void removeDisplayDescByName(String name) {

        int index = indexOfDisplayDesc(name);

        if( index == -1 ) {

            return;

        }

        _removeDisplayDescByIndex(index);

    }



    protected void _removeDisplayDescByIndex(int index) {

        DisplayDesc[] currDescs = getDisplayDescs();
        // The index must lie in 0..length-1, because the new array is exactly one shorter and
        // every other entry is copied into it in order.
        DisplayDesc[] newDescs = new DisplayDesc[currDescs.length - 1];
        int j=0;

        for( int i=0; i<currDescs.length; i++ ) {

            if( i != index ) {

                newDescs[j] = DisplayDesc.getDisplayDescByName(this.ecuid,
                                currDescs[i].getName());
                ++j;

            }

        }

        setDisplayDescs(newDescs);
        
    }


    /**
    * If the specified name in not in the calcset, it is added.
    * Otherwise, it is removed.
    *
    **/
    public void toggleDisplayDescByName(String name) {

        int index = indexOfDisplayDesc(name);

        if( index == -1 ) {

            _addDisplayDescByName(name);

        } else {

            _removeDisplayDescByIndex(index);

        }

    }


    /**
    * Clears the calcset and adds all names specified.
    *
    **/
    public void setDisplayDescsByName(String[] _names) {

        setDisplayDescs(getDisplayDescsByName(_names));

    }

    
    /**
     * Unknown names are dropped and the order is kept; for {"A","X","B"} with no descriptor for X
     * the result holds two entries, A then B.
     */
    public DisplayDesc[] getDisplayDescsByName(String[] _names) {
        
        Vector descs = new Vector();
        DisplayDesc[] newDescs = null;

        for( int i=0; i<_names.length; i++ ) {

            DisplayDesc desc = DisplayDesc.getDisplayDescByName(
                    this.ecuid, _names[i]);

            if( desc != null ) {

                descs.addElement(desc);

            }

        }

        newDescs = new DisplayDesc[descs.size()];
        descs.copyInto(newDescs);

        return newDescs;
        
    }

    /**
    * Clears the calcset and sets the argument as the new
    * calcset.
    *
    **/
    public void setDisplayDescs(DisplayDesc[] _descs) {

        // A null argument keeps the current arrays, but the blocks are still recomputed and both
        // events still fire.
        if( _descs != null ) {

            freeDescs();
            _setDisplayDescs(_descs, true);

        }
        
        updateAllDataBlocks();
        
    }
    
    public void updateAllDataBlocks() {
        
        // Every block is recomputed from the Dataset so its columns match the current calcs, then
        // listeners get DESCS_RESET and DATA_UPDATE.
        dataBlocks.setSize(0);
        copyDatasetBlocks();
        
        fireCalcsetEvent(CalcsetEvent.DESCS_RESET);
        fireCalcsetEvent(CalcsetEvent.DATA_UPDATE);
        
    }


    /**
     * Each descriptor is copied, not shared. One that cannot be computed from the TOC is disabled
     * and paired with a DummyCalc, and any other gets its routine bound to the TOC and reset. With
     * no TOC both arrays end up empty and the default string is left alone.
     */
    private void _setDisplayDescs(DisplayDesc[] _descs, boolean setDefault) {

        TOC toc = Dataset.getInstance().getTOCnull();

        if( toc == null ) {

            this.descs = new DisplayDesc[0];
            this.calcs = new CalcRoutine[0];
            return;

        }

        Vector newDescs = new Vector(_descs.length);
        Vector newCalcs = new Vector(_descs.length);
        StringBuffer buff = new StringBuffer();

        // The joined names include disabled descriptors; names A and B give "A,B".
        for( int i=0; i<_descs.length; i++ ) {

            if( i>0 ) {

                buff.append(',');

            }

            buff.append(_descs[i].getName());

            DisplayDesc tmpDesc = new DisplayDesc(_descs[i]);
            CalcRoutine tmpCalc = null;

            if( !_descs[i].canCalculate(toc) ) {

                tmpCalc = new DummyCalc();
                tmpDesc.setEnabled(false);

            } else {

                tmpCalc = tmpDesc.getCalcRoutine();
                
                if( toc != null ) {
                    
                    tmpCalc.setInfo(toc, tmpDesc);
                    tmpCalc.reset();
                    
                }

            }

            newDescs.addElement(tmpDesc);
            newCalcs.addElement(tmpCalc);

        }

        this.descs = new DisplayDesc[newDescs.size()];
        this.calcs = new CalcRoutine[newCalcs.size()];

        newDescs.copyInto(this.descs);
        newCalcs.copyInto(this.calcs);

        newDescs.setSize(0);
        newCalcs.setSize(0);

        // Only name-based edits through setDisplayDescs store the default; reloading the default
        // in useDefaultDescs passes false so it does not write back what it just read.
        if( setDefault ) {

          Environment.setDefaultCalcsetString(buff.toString());

        }

    }


    /**
     * Leaves both fields null, so it must be followed by _setDisplayDescs, which always reassigns
     * them; clearing calcs by the descs index relies on the two arrays being the same length.
     */
    private void freeDescs() {

        if( this.descs == null ) {

            return;

        }

        for( int i=0; i<this.descs.length; i++ ) {

            this.descs[i] = null;
            this.calcs[i] = null;

        }

        this.descs = null;
        this.calcs = null;

    }


    /**
     * Status events are relayed as-is; TOC, data reset and data received events change state
     * first, and any other id is ignored.
     */
    public void datasetChanged(DatasetEvent evnt) {

        switch( evnt.getID() ) {
            
            // status events are passed on with the same id
            case DatasetEvent.CAPTURE_START:
                fireCalcsetEvent(CalcsetEvent.CAPTURE_START);
                break;
                
            case DatasetEvent.CAPTURE_STOP:
                fireCalcsetEvent(CalcsetEvent.CAPTURE_STOP);
                break;
                
            case DatasetEvent.STREAM_ON:
                fireCalcsetEvent(CalcsetEvent.STREAM_ON);
                break;
            
            case DatasetEvent.STREAM_OFF:
                fireCalcsetEvent(CalcsetEvent.STREAM_OFF);
                break;
                
            case DatasetEvent.TOC_RESET:
                handleTOCReset(evnt);
                break;

            case DatasetEvent.DATA_RESET:
                handleDataReset(evnt);
                break;

            case DatasetEvent.DATA_RECEIVED:
                handleDataReceived(evnt);
                break;

        }

    }


    /**
     * Returns null when the stored string has no tokens; StringTokenizer skips empty tokens, so
     * ",," gives no names and "A,,B" gives two.
     */
    DisplayDesc[] getDefaultDescs() {

        DisplayDesc[] retVal = null;
        String defaultStr = Environment.getDefaultCalcsetString();
        StringTokenizer tokens = new StringTokenizer(defaultStr, ",");

        if( tokens.countTokens() > 0 ) {

            String[] names = new String[tokens.countTokens()];
            int index = 0;

            while( tokens.hasMoreTokens() ) {

                names[index++] = tokens.nextToken();

            }

            retVal = getDisplayDescsByName(names);

        }

        return retVal;

    }


    /**
     * Refreshes the ECU id before the lookup so names resolve for the current TOC. A null result
     * leaves the current arrays untouched.
     */
    public void useDefaultDescs() {

        DisplayDesc[] tmpDescs;
        TOC toc = Dataset.getInstance().getTOCnull();

        if( toc != null ) {

            this.ecuid = toc.getECUID();

        }

        tmpDescs = getDefaultDescs();

        if( tmpDescs != null ) {

            freeDescs();
            _setDisplayDescs(tmpDescs, false);

        }

    }


    /**
     * After the defaults are loaded, each descriptor is checked again against the new TOC,
     * possibly null. Computable ones get their routine bound and reset, and the rest are disabled
     * and paired with a DummyCalc. Stored blocks are dropped without recomputation, and only
     * DESCS_RESET is fired.
     */
    private void handleTOCReset(DatasetEvent evnt) {

        TOC toc = Dataset.getInstance().getTOCnull();

        if( toc != null ) {

            this.ecuid = toc.getECUID();

        }

        useDefaultDescs();

        Vector descsList = new Vector();
        Vector calcsList = new Vector();

        for( int i=0; i<this.descs.length; i++ ) {

            if( toc != null && descs[i].canCalculate(toc) ) {

                calcs[i].setInfo(toc, descs[i]);
                calcs[i].reset();

            } else {

                descs[i].setEnabled(false);
                calcs[i] = new DummyCalc();

            }

            descsList.addElement(descs[i]);
            calcsList.addElement(calcs[i]);

        }

        this.descs = new DisplayDesc[descsList.size()];
        descsList.copyInto(descs);
        this.calcs = new CalcRoutine[calcsList.size()];
        calcsList.copyInto(calcs);

        this.dataBlocks.setSize(0);

        fireCalcsetEvent(CalcsetEvent.DESCS_RESET);

    }


    /**
     * Rebuilds every derived block from the Dataset's full history before telling listeners the
     * data was reset.
     */
    private void handleDataReset(DatasetEvent evnt) {

        copyDatasetBlocks();

        fireCalcsetEvent(CalcsetEvent.DATA_RESET);

    }


    /**
     * Live blocks use each routine's next(srcVals) on that block's values, unlike
     * copyDatasetBlocks, which hands routines the whole history first.
     */
    private void handleDataReceived(DatasetEvent evnt) {

        Datablock newBlock = convertDatasetBlock(evnt.getDatablock());

        this.dataBlocks.addElement(newBlock);

        blockEvent.setDatablock(newBlock);

        fireCalcsetChanged(blockEvent);
        
    }


    /**
     * Holds the Dataset's monitor so its block list cannot change between the two passes. The
     * first pass gathers every block's value array, with null for marks, so positions match block
     * indexes. After that each routine is reset with the full history, and the second pass
     * converts block i with index i so the routines use nextLookAhead(i).
     */
    private void copyDatasetBlocks() {

        synchronized(Dataset.getInstance()) {

            Vector setblocks = Dataset.getInstance().getDatablocks();
            int setlen = setblocks.size();
            float[][] setVals = new float[setlen][];

            for( int i=0; i<setlen; i++ ) {

                Datablock block = (Datablock) setblocks.elementAt(i);

                setVals[i] = block.getValues();

            }

            this.dataBlocks.setSize(0);
            this.dataBlocks.ensureCapacity(setlen);

            for( int i=0; i<this.calcs.length; i++ ) {

                this.calcs[i].reset(setVals);

            }

            for( int i=0; i<setlen; i++ ) {

                Datablock block = (Datablock) setblocks.elementAt(i);
                Datablock newBlock;

                newBlock = convertDatasetBlock(block, i);

                this.dataBlocks.addElement(newBlock);

            }

        }

    }


    /**
     * An index of -1 marks a live block computed incrementally.
     */
    private Datablock convertDatasetBlock(Datablock block) {

        return convertDatasetBlock(block, -1);

    }

    /**
     * A data block with 3 routines yields 4 floats: slot 0 copies the source timestamp, slots 1..3
     * come from the routines in order. A mark is rebuilt with the same text and skips the routines
     * entirely.
     */
    private Datablock convertDatasetBlock(Datablock block, int index) {

        Datablock newBlock;

        if( block.getType() == Datablock.DATA ) {

            float[] newVals = new float[this.calcs.length + 1];
            float[] srcVals = block.getValues();

            newVals[0] = srcVals[0];

            for( int i=0; i<this.calcs.length; i++ ) {

                if( index == -1 ) {
                    
                    // new datablock
                    newVals[i+1] = this.calcs[i].next(srcVals);
                    
                } else {
                    
                    // from setVal array
                    newVals[i+1] = this.calcs[i].nextLookAhead(index);
                    
                }

            }

            newBlock = new Datablock(newVals);

        } else {

            newBlock = new Datablock(block.getMarkText());

        }

        return newBlock;

    }



    /**
     * Returns the live Vector, which event handling clears and appends to.
     */
    public Vector getDatablocks() {

        return dataBlocks;

    }

    
    /**
     * A new event is created for each status id, unlike the shared blockEvent used for data
     * blocks.
     */
    protected void fireCalcsetEvent(int id) {
        
        fireCalcsetChanged(new CalcsetEvent(this, id));
        
    }

    protected void fireCalcsetChanged(CalcsetEvent e) {

        // Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListenerList();

        // The listener array holds class/listener pairs, so the loop steps by two from the end,
        // and the most recently added listener is called first.
        for (int i = listeners.length - 2; i >= 0; i-=2) {

            if( listeners[i] == CalcsetListener.class ) {

                ((CalcsetListener) listeners[i+1]).calcsetChanged(e);

            }

        }

    }
    
    
}
