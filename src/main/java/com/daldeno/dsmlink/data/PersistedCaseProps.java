/*
 * Properties store with case-insensitive keys that rewrites its backing file after each change.
 * Entries are stored under lower-cased keys, while lowerKeyLookup remembers the last spelling used
 * for each key. keys() and getCopy() report that spelling, and lookups in any case find the same
 * entry. The overridden load sets isLoading, so puts made while reading the file neither save nor
 * change a recorded spelling. The keyMapped flag makes a nested call back into the getters, during
 * the same lookup, skip mapping the key again.
 */
package com.daldeno.dsmlink.data;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

public class PersistedCaseProps extends Properties {

    /**
     * If the file does not exist, the store starts empty but still saves to that path on the first
     * change.
     */
    public PersistedCaseProps(String _filename) throws IOException {
        construct(_filename);
    }

    public PersistedCaseProps(String _filename, Properties defaults) throws IOException {
        super(defaults);
        construct(_filename);
    }

    @Override
    public void load(InputStream is) throws IOException {
        try {
            // Properties.load adds each entry through the overridden put. With this flag set,
            // safePut stores the entry without rewriting the file it is reading.
            isLoading = true;
            super.load(is);
        } finally {
            isLoading = false;
        }
    }

    /**
     * Sets the backing properties file and loads it if it exists.
     * @param _filename filename of properties file
     * @throws IOException on errors reading properties file
     */
    protected void construct(String _filename) throws IOException {
        propFile = new File(_filename);
        if (propFile.exists()) {
            InputStream is = new BufferedInputStream(new FileInputStream(propFile));
            try {
                load(is);
            } finally {
                is.close();
            }
        }
    }

    boolean keyMapped = false;

    @Override
    public String getProperty(String key) {
        // The flag is restored in finally, so it goes back to its old value even if the lookup
        // throws.
        boolean origKeyMapped = keyMapped;
        try {
            if (keyMapped == false) {
                keyMapped = true;
                key = mapKey(key);
            }
            return super.getProperty(key);
        } finally {
            keyMapped = origKeyMapped;
        }
    }

    @Override
    public String getProperty(String key, String def) {
        boolean origKeyMapped = keyMapped;
        try {
            if (keyMapped == false) {
                keyMapped = true;
                key = mapKey(key);
            }
            return super.getProperty(key, def);
        } finally {
            keyMapped = origKeyMapped;
        }
    }

    @Override
    public Object get(Object key) {
        boolean origKeyMapped = keyMapped;
        try {
            if (keyMapped == false) {
                keyMapped = true;
                // The key is cast to String, so a lookup with a non-String key throws
                // ClassCastException.
                key = mapKey((String)key);
            }
            return super.get(key);
        } finally {
            keyMapped = origKeyMapped;
        }
    }

    @Override
    public synchronized Object remove(Object key) {
        Object retVal = null;
        try {
            // Removing by any spelling drops both the stored entry and its recorded spelling. The
            // file is rewritten only when something was actually removed.
            key = ((String)key).toLowerCase();
            retVal = super.remove(key);
            lowerKeyLookup.remove(key);
            if ((retVal != null) && (isLoading == false)) {
                savePropsToFile();
            }
        } catch (IOException e) {
            // still in memory, just not written to disk
        }
        return retVal;
    }

    /**
     * A lookup in a new spelling of an existing key records that spelling and rewrites the file,
     * ignoring any error. For example, after "Port" is stored, reading "PORT" returns the key
     * "port" and makes keys() report "PORT" from then on. Keys never stored are only lower-cased.
     */
    protected String mapKey(String key) {
        String lowerKey = key.toLowerCase();
        if (isLoading == false) {
            String currentKey = (String)lowerKeyLookup.get(lowerKey);
            if ( (currentKey != null) && (currentKey.equals(key) == false) ) {
                lowerKeyLookup.put(lowerKey, key);
                try {
                    savePropsToFile();
                } catch (Exception e) {
                }
            }
        }
        return lowerKey;
    }

    @Override
    public Object put(Object key, Object value) {
        Object retVal = null;
        try {
            // Any failure, such as a non-String argument or a failed save, is swallowed and
            // reported as a null return.
            retVal = safePut((String)key, (String)value);
        } catch (Throwable e) {
        }
        return retVal;
    }

    /**
     * The copy is a plain Properties keyed by the recorded spellings. get maps each key back to
     * its lower-case entry, so no values are lost.
     */
    public Properties getCopy() {
        Properties retProps = new Properties();

        Enumeration enumeration = keys();
        while (enumeration.hasMoreElements() == true) {
            Object newKey = enumeration.nextElement();
            if (newKey != null) {
                Object newVal = get(newKey);
                if (newVal != null) {
                    retProps.put(newKey, newVal);
                }
            }
        }
        return retProps;
    }

    @Override
    public Enumeration keys() {
        Enumeration tmpKeys = super.keys();
        ArrayList tmpList = new ArrayList();
        while (tmpKeys.hasMoreElements() == true) {
            String propKey = (String)tmpKeys.nextElement();
            String realKey = (String)lowerKeyLookup.get(propKey.toLowerCase() );
            if (realKey == null) {
                realKey = propKey;
            }
            tmpList.add(realKey);
        }
        Collections.sort(tmpList);
        return new ListEnumeration(tmpList);
    }

    class ListEnumeration implements Enumeration {
        ArrayList list;

        ListEnumeration(ArrayList _list) {
            list = _list;
        }
        int index = 0;

        @Override
        public boolean hasMoreElements() {
            return index < list.size();
        }
        @Override
        public Object nextElement() {
            // No bounds check: calling this past the end throws IndexOutOfBoundsException instead
            // of NoSuchElementException.
            return list.get(index++);
        }
    }

    protected Object safePut(String key, String value) throws IOException {
        String origKey = key;
        key = key.toLowerCase();
        // Looking up with the caller's spelling may already record that spelling through mapKey.
        // An unchanged value then returns early, without storing or saving anything.
        String prevVal = (String)get(origKey);
        if ( (prevVal != null) && (value != null) && (prevVal.equals(value)) ) {
            return value;
        }
        Object retVal = super.put(key, value);
        // The latest spelling wins: putting "PORT" after "Port" makes keys() report "PORT".
        lowerKeyLookup.put(key, origKey);

        if (isLoading == false) {
            savePropsToFile();
        }
        return retVal;
    }

    protected void savePropsToFile() throws FileNotFoundException, IOException {
        // The properties are written to memory first, so a failure in store leaves the existing
        // file untouched. The file is truncated only once the bytes are ready.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
            store(baos, "DSMLink properties");
        baos.close();
        OutputStream os = new BufferedOutputStream(new FileOutputStream(propFile));
        try {
            os.write(baos.toByteArray());
        } finally {
            os.close();
        }
    }

    /**
     * Maps each lower-cased key to the spelling it was last put or read with.
     */
    protected Hashtable lowerKeyLookup = new Hashtable();
    protected File propFile;
    boolean isLoading = false;
}
