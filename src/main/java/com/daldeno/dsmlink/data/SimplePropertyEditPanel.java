/*
 * A settings panel with one grid-bag row per PropertyDesc, in list order. initialize lays out the
 * rows, and persistValues passes the retainLocally flag to each descriptor in the same order.
 * initialize must come first, since descriptors create their input fields there.
 */
package com.daldeno.dsmlink.data;

import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Iterator;

public class SimplePropertyEditPanel extends PropertyEditPanel {

    public SimplePropertyEditPanel(ArrayList _propertyDescs) {
        propertyDescs = _propertyDescs;
    }

    /**
     * Expected to hold only PropertyDesc objects. Any other element makes the casts below throw
     * ClassCastException.
     */
    ArrayList propertyDescs;

    @Override
    public void initialize() {
        setLayout(new GridBagLayout());
        Iterator itr = propertyDescs.iterator();
        // The row index grows by one per descriptor, so the first descriptor gets row 0.
        int curry = 0;
        while (itr.hasNext()) {
            PropertyDesc desc = (PropertyDesc)itr.next();
            desc.initialize(this, curry++);
        }
    }

    @Override
    public void persistValues(boolean retainLocally) {
        Iterator itr = propertyDescs.iterator();
        while (itr.hasNext()) {
            PropertyDesc desc = (PropertyDesc)itr.next();
            desc.persistValues(retainLocally);
        }
    }

}
