/*
 * Ordered list of names tied to an integer ecuid. A name may have the form "alias(real)", and the
 * strip methods reduce it to either part. indexOf gives 1-based positions, while setValueAt and
 * isAlias take 0-based indexes. merge appends names this list does not have yet.
 */
package com.daldeno.dsmlink.data;

import java.util.ArrayList;
import java.util.Vector;

public class TOC {

    public TOC(int _ecuid, String[] _vals) {
        ecuid = _ecuid;
        vals = _vals;
    }

    public TOC(TOC _srcTOC) {
        // The copy gets its own array, so setValueAt or the strip methods on the copy leave this
        // TOC unchanged.
        this(_srcTOC.getECUID(), _srcTOC.getValsCopy() );
    }

    public int indexOf(String name) {
        if (vals == null)
            return -1;
        // The result is 1-based: for {"a","b"}, indexOf("b") returns 2, and an absent name returns
        // -1.
        for (int i=0; i < vals.length; i++) {
            if (vals[i].equals(name) )
                return (i + 1);
        }
        return -1;
    }

    /**
     * Keeps the existing order and appends each new name only once: merging {"b","c","c"} into
     * {"a","b"} gives {"a","b","c"}. The argument is not changed, and the array is replaced only
     * if it grew.
     */
    public void merge(TOC newTOC) {
        ArrayList addMe = new ArrayList();
        for (int i=0; i < vals.length; i++) {
            addMe.add(vals[i]);
        }
        for (int i=0; i < newTOC.vals.length; i++) {
            if (addMe.contains(newTOC.vals[i]) == false) {
                addMe.add(newTOC.vals[i]);
            }
        }
        if (addMe.size() != vals.length) {
            vals = new String[addMe.size()];
            addMe.toArray(vals);
        }
    }

    public void setValueAt(int indx, String name) {
        // Zero-based, unlike indexOf.
        vals[indx] = name;
    }

    public TOC getTOCCopy() {
        return new TOC(this);
    }

    public String[] getValsCopy() {
        String []tmpVals=new String[vals.length];
        System.arraycopy(vals,0,tmpVals, 0, vals.length);
        return tmpVals;
    }

    public Vector getValsVector() {
        Vector retVec = new Vector(vals.length);
        for (int i=0; i < vals.length; i++) {
            retVec.add(vals[i]);
        }
        return retVec;
    }

    public String[] getVals() {
        // Returns the live array, so changes made through it change this TOC.
        return vals;
    }

    public void stripToAlias() {
        if ( (vals == null)  || (vals.length == 0) )
            return;
        for (int i=0; i < vals.length; i++) {
            vals[i] = stripToAlias(vals[i]);
        }
    }

    /**
     * Strip complete field (alias+name) to alias only
     * @param value field to strip
     * @return field passed in minus name
     */
    public static String stripToAlias(String value) {
        // Keeps everything before the first "(": "abc(xyz)" becomes "abc". A value without "(" is
        // returned as is.
        int indx = value.indexOf("(");
        if (indx != -1) {
            value = value.substring(0, indx);
        }
        return value;
    }

    public void stripToReal() {
        if ( (vals == null)  || (vals.length == 0) )
            return;
        for (int i=0; i < vals.length; i++) {
            vals[i] = stripToReal(vals[i]);
        }
    }

    public static String stripToReal(String value) {
        int indx = value.indexOf("(");
        if (indx != -1) {
            // Takes the text from after the first "(" up to, but not including, the last
            // character: "abc(xyz)" becomes "xyz".
            value = value.substring(indx+1, value.length()-1);
        }
        return value;
    }

    public boolean isAlias(int index) {
        return (vals[index].indexOf("(") != -1);
    }

    public int getECUID() {
        return ecuid;
    }

    @Override
    public String toString() {
        // For example, ecuid 3 with {"a","b"} gives "TOC ecuid=3 cnt=2 vals={a, b}".
        StringBuffer buff = new StringBuffer();
        buff.append("TOC ecuid=");
        buff.append(Integer.toString(ecuid));
        buff.append(" cnt=");
        buff.append(Integer.toString(vals.length));
        buff.append(" vals={");
        for (int i=0; i < vals.length; i++) {
            if (i > 0)
                buff.append(", ");
            buff.append(vals[i]);
        }
        buff.append("}");
        return buff.toString();
    }

    String []vals;
    int ecuid;
}
