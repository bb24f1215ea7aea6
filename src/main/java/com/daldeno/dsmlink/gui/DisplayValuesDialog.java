package com.daldeno.dsmlink.gui;

import com.daldeno.dsmlink.data.Calcset;
import com.daldeno.dsmlink.data.Dataset;
import com.daldeno.dsmlink.data.DisplayDesc;
import com.daldeno.dsmlink.data.Environment;
import com.daldeno.dsmlink.data.TOC;
import com.daldeno.dsmlink.ecucomm.AliasGroup;
import com.daldeno.dsmlink.ecucomm.ECU;
import com.daldeno.dsmlink.ecucomm.ECUMap;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.ListIterator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * <P>This class constitutes an interface that allows the user to
 *    specify which values should be displayed when the user switches to
 *    either the ECU gauge or log panels.  Note that this is different
 *    from running a sequence on specific locations and then logging
 *    data for this set of locations.
 */

public class DisplayValuesDialog extends JDialog {

    /** <P>Create a new DisplayValuesDialog.
     */
    public DisplayValuesDialog(Frame f) {
        // Modal, so showing the dialog blocks the caller until a button or the window close hides
        // it.
        super(f, "Display values selection", true);
        parentFrame = f;
        dataset = Dataset.getInstance();

        // Build display panel
        if (Environment.rtfmOn()) {
            this.getContentPane().add(buildNPanel(), BorderLayout.NORTH);
        }
        this.getContentPane().add(buildCPanel(), BorderLayout.CENTER);
        this.getContentPane().add(buildSPanel(), BorderLayout.SOUTH);

        // Leave room for possible information panels
        pack();

        // Pick the default size
        Point fp = f.getLocation();
        Dimension fd = f.getSize();
        Dimension md = this.getSize();
        // Extra vertical room over the packed size; a packed height of 400 becomes 500.
        md.height = md.height * 5 / 4;
        this.setSize(md);

        // We position ourself at the center of the parent frame
        this.setLocation(fp.x+(fd.width-md.width)/2,
                         fp.y+(fd.height-md.height)/2);

        // Closing from the title bar reports -1, so callers can tell it apart from OK (0) and
        // Cancel (2).
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                returnValue = JOptionPane.CLOSED_OPTION;
                setVisible(false);
            }
        });

    }

    /**
     * This method is called by the user of this dialog to
     * activate and prepare the dialog's data for display.
     * Gathers details of current dataset and refreshes GUI.
     */
    public void initialize() throws Exception{
        // Save local refs to the calcset, etc
        calcset = Calcset.getInstance();
        ecu = Environment.getECU();

        // These objects are used to prevent name change conflicts between
        // the base and dataset displaydescs after a rename.
        datasetTOC = dataset.getTOC().getTOCCopy();
        // When the ECU is online, the merged TOC also counts base and extra ECU values when
        // deciding which descs can be computed. If it is offline or any merge throws, validity is
        // judged on the dataset TOC alone.
        if (ecu.isOnline()) {
            try {
                combinedTOC = dataset.getTOC().getTOCCopy();
                combinedTOC.merge(dataset.getECUBaseTOC(true));
                combinedTOC.merge(dataset.getECUExtraTOC(true));
            } catch (Exception e) {
                combinedTOC = datasetTOC;
            }
        } else {
            combinedTOC = datasetTOC;
        }

        ecuid = datasetTOC.getECUID();

        // Reset local variables and display
        renameDone = false;
        propsUpdateDone = false;
        // allDescs is re-read for the current ECU id on every initialize, so descs from a
        // different ECU never appear.
        allDescs = DisplayDesc.getDisplayDescs(ecuid);
        subInit();

        // Clear local selections
        leftList.clearSelection();
        rightList.clearSelection();
    }

    TOC datasetTOC = null;
    TOC combinedTOC = null;
    boolean renameDone = false;
    boolean propsUpdateDone = false;

    protected DisplayDesc[] allDescs;
    protected boolean[] validDescs;

    final private static String RAW_SEP_STRING = "*** RAW ECU VALUES FOLLOW ***";

    private void subInit() {
        leftListModel.removeAllElements();
        rightListModel.removeAllElements();

        // validDescs is indexed in step with allDescs below, so it must have the same length and
        // order.
        validDescs = DisplayDesc.getValidDisplayDescs(combinedTOC);

        // Iterate over the calcset contents and place the elements
        // in the right side box.
        DisplayDesc[] calcsetDescs = calcset.getDisplayDescs();
        for (int j=0; j<calcsetDescs.length; j++) {
            rightListModel.addElement(calcsetDescs[j].getName());
        }

        // Iterate over the displaydesc list and put everything that's
        // not selected for display in the left list box.  Sure,
        // it's an O(n^2) algorithm -- but n is small...
        Vector rawElements = new Vector();
        for (int i=0; i<allDescs.length; i++) {
            if (!validDescs[i]) {
                // Ignore descs that can't be computed w/values in current dataset
                continue;
            }
            boolean found = false;
            for (int j=0; j<calcsetDescs.length; j++) {
                // Matching uses equals on the desc objects, not on names.
                if (allDescs[i].equals(calcsetDescs[j])) {
                    found = true;
                    break;
                }
            }
            // Left list order here follows allDescs. After any remove it becomes alphabetical,
            // with raw names still kept below the separator.
            if (!found) {
                // Raw elements have to be grouped together at the bottom
                if (allDescs[i].isRaw()) {
                    rawElements.addElement(allDescs[i].getName());
                } else {
                    leftListModel.addElement(allDescs[i].getName());
                }
            }
        }

        // Add in separator string and the raw descs
        leftListModel.addElement(RAW_SEP_STRING);
        for (int i=0; i<rawElements.size(); i++) {
            leftListModel.addElement(rawElements.elementAt(i));
        }
    }

    /**
     * <P>Update the calcset based on the contents of this object.
     */
    public void doOKUpdate() {
        // The right list holds names only, so each one is mapped back to a desc by name for the
        // current ECU id. Order in the right list becomes display order.
        DisplayDesc[] selectedDescs = new DisplayDesc[rightListModel.size()];
        for (int i=0; i<selectedDescs.length; i++) {
            selectedDescs[i] = DisplayDesc.getDisplayDescByName(ecuid,  (String)rightListModel.elementAt(i));
        }

        calcset.setDisplayDescs(selectedDescs);

        if (renameDone) {
            // Set dataset TOC to the new value with the edits
            renameDone = false;
            dataset.forceNewTOC(datasetTOC);
        }
    }

    /**
     * <P>Update the Calcset's display descs on cancelation.
     */
    public void doCancelUpdate() {
        // Property edits are not undone here. Cancel only recomputes the calcset's data blocks
        // when a property dialog was accepted during this session. Pending renames are dropped
        // simply because datasetTOC is never pushed.
        if (propsUpdateDone) {
            propsUpdateDone = false;
            calcset.updateAllDataBlocks();
        }
    }

    protected int ecuid = 0;

    Dataset dataset;

    private JPanel buildNPanel() {
        JPanel nPanel = new JPanel();
        nPanel.setBorder(BorderFactory.createEtchedBorder());
        JLabel nLbl = new JLabel("If desired value not listed, add to ECU with \"ECU->Captured values\" menu item.");
        nPanel.add(nLbl);
        return nPanel;
    }


    private JPanel buildSPanel() {
        JPanel btnPanel = new JPanel();

        okBtn = new JButton("OK");
        cancelBtn = new JButton("Cancel");
        btnPanel.add(okBtn);
        btnPanel.add(cancelBtn);
        btnPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));

        okBtn.addActionListener(btnHandler);
        cancelBtn.addActionListener(btnHandler);
        return btnPanel;
    }

    private JPanel buildCPanel() {
        panel = new DoubleListPanel("Available:", "Selected:");

        addBtn = new JButton("-->");
        Insets oldInsets = addBtn.getMargin();
        // Halves the side margins to keep the button column narrow; a left inset of 14 becomes 7.
        // Top and bottom are kept.
        Insets newInsets = new Insets(oldInsets.top, oldInsets.left/2,
                oldInsets.bottom, oldInsets.right/2);
        addBtn.setMargin(newInsets);
        removeBtn = new JButton("<--");
        removeBtn.setMargin(newInsets);
        upBtn = new JButton("Up");
        upBtn.setMargin(newInsets);
        downBtn = new JButton("Down");
        downBtn.setMargin(newInsets);
        renameBtn = new JButton("Rename");
        renameBtn.setMargin(newInsets);
        propsBtn = new JButton("Props");
        propsBtn.setMargin(newInsets);

        panel.addButtonComponent(addBtn);
        panel.addButtonComponent(removeBtn);
        panel.addButtonComponent(Box.createVerticalStrut(5));
        panel.addButtonComponent(upBtn);
        panel.addButtonComponent(downBtn);
        panel.addButtonComponent(Box.createVerticalStrut(5));
        panel.addButtonComponent(renameBtn);
        panel.addButtonComponent(propsBtn);

        addBtn.addActionListener(btnHandler);
        removeBtn.addActionListener(btnHandler);
        upBtn.addActionListener(btnHandler);
        downBtn.addActionListener(btnHandler);
        renameBtn.addActionListener(btnHandler);
        propsBtn.addActionListener(btnHandler);
        // All move buttons start disabled; the selection listeners enable them once an entry is
        // chosen.
        addBtn.setEnabled(false);
        removeBtn.setEnabled(false);
        upBtn.setEnabled(false);
        downBtn.setEnabled(false);
        renameBtn.setEnabled(false);
        propsBtn.setEnabled(false);

        leftList = panel.getLeftList();
        rightList = panel.getRightList();
        leftListModel = panel.getLeftListModel();
        rightListModel = panel.getRightListModel();

        leftList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        rightList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        leftList.setCellRenderer(new CalcsetListCellRenderer(leftList.getCellRenderer()));
        // This must run after the left renderer is set, since it shares that exact instance.
        rightList.setCellRenderer(leftList.getCellRenderer());
        leftList.addListSelectionListener(new LeftListSelectionListener(RAW_SEP_STRING));
        rightList.addListSelectionListener(new RightListSelectionListener());
        leftList.addMouseListener(mouseHandler);
        rightList.addMouseListener(mouseHandler);

        return panel;
    }

    void addBtnPressed() {
        int leftInd = leftList.getSelectedIndex();
        if (leftInd == -1) {
            addBtn.setEnabled(false);
            return;
        }
        // The separator entry can't be moved
        if (leftList.getSelectedValue().equals(RAW_SEP_STRING))
            return;

        String value = (String)leftListModel.remove(leftInd);
        rightListModel.addElement(value);
        // Selecting the moved entry fires the right listener, which clears the left selection and
        // enables the right-side buttons.
        rightList.setSelectedIndex(rightListModel.getSize() - 1);
        rightList.ensureIndexIsVisible(rightListModel.getSize() - 1);
    }

    void removeBtnPressed() {
        int rightInd = rightList.getSelectedIndex();
        if (rightInd == -1) {
            removeBtn.setEnabled(false);
            return;
        }
        String value = (String)rightListModel.remove(rightInd);
        leftListModel.addElement(value);

        // Move the element to the correct position
        String[] arry = new String[leftListModel.size()];
        leftListModel.copyInto(arry);
        Arrays.sort(arry);
        leftListModel.removeAllElements();
        Vector rawElements = new Vector();
        for (int i=0; i<arry.length; i++) {
            if (arry[i].equals(RAW_SEP_STRING)) {
                // Do nothing here
            } else if (DisplayDesc.isRawDesc(ecuid, arry[i])) {
                // Save the raw element names until later
                rawElements.addElement(arry[i]);
            } else {
                leftListModel.addElement(arry[i]);
            }
        }
        leftListModel.addElement(RAW_SEP_STRING);
        for (int i=0; i<rawElements.size(); i++) {
            leftListModel.addElement(rawElements.elementAt(i));
        }
        // Selecting on the left fires the left listener, which clears the right selection and
        // resets the buttons.
        leftList.setSelectedValue(value, true);
    }

    void upBtnPressed() {
        // Uses remove and insert to move element up 1
        int rightInd = rightList.getSelectedIndex();
        // Index -1 (no selection) and 0 (already at the top) both have nowhere to go.
        if (rightInd < 1) {
            upBtn.setEnabled(false);
            return;
        }
        Object obj = rightListModel.remove(rightInd);
        rightListModel.insertElementAt(obj, rightInd-1);
        rightList.setSelectedIndex( rightInd-1);
    }

    void downBtnPressed() {
        // Like the above except we're moving list elements down
        int rightInd = rightList.getSelectedIndex();
        if (rightInd == -1 || rightInd > rightListModel.size()-1) {
            downBtn.setEnabled(false);
            return;
        }
        Object obj = rightListModel.remove(rightInd);
        if (rightInd == rightListModel.size()-1) {
            rightListModel.addElement(obj);
        } else {
            rightListModel.insertElementAt(obj, rightInd+1);
        }
        rightList.setSelectedIndex( rightInd+1);
    }

    /**
     * Returns an AliasGroup when the name itself belongs to one. Returns the single required loc
     * name, as a String, when the desc needs exactly one loc and that loc has a group. Returns
     * null for no selection, the separator, or a desc that needs several locs.
     */
    private final Object getSelectedGroupOrValue(String selectedValue) {

        Object tmpObj;
        if( selectedValue != null && !selectedValue.equals( RAW_SEP_STRING)) {
            // Figure out if the display desc is associated with an
            // alias group or with an individual value.  If it's an
            // alias group we'll use the alias group name even if the
            // display desc only links to one value.  This approach
            // is fine because we shouldn't be renaming a display desc
            // that's only linked to a single value -- it's always safer
            // to rename a single value.  If we don't get an alias group
            // and we don't have a display desc that's only mapped to a single
            // value, we return null which indicates that we would have an
            // esoteric rename with multiple values.

            tmpObj = ECUMap.getAssociatedAliasGroup( ecuid, selectedValue);
            if( tmpObj == null) {
                DisplayDesc desc = DisplayDesc.getDisplayDescByName( ecuid, selectedValue);
                if( desc != null) {
                    String[] reqLocs = desc.getReqLocs( ecuid);
                    if( reqLocs.length == 1) {
                        tmpObj = ECUMap.getAssociatedAliasGroup( ecuid, reqLocs[ 0]);
                        if( tmpObj != null) {
                            tmpObj = reqLocs[ 0];
                        }
                    }
                }
            }
        } else {
            tmpObj = null;
        }
        return tmpObj;
    }

    void propsBtnPressed() {
        // At most one list holds a selection, because each selection listener clears the other
        // list. The left list is checked first.
        String selectedValue = (String)leftList.getSelectedValue();
        if( selectedValue == null) {
            selectedValue = (String)rightList.getSelectedValue();
            if( selectedValue == null) return;
        }
        DisplayDesc desc = DisplayDesc.getDisplayDescByName( ecuid, selectedValue);
        if( desc == null) {
            // Should never happen -- the props btn should be disabled
            // in this case.
            return;
        }

        PropertyDialog dialog = new PropertyDialog( parentFrame, desc.getName());
        dialog.setPropertyPanels( desc.getPropertyEditPanels());
        dialog.show();
        // Any close value other than Cancel counts as an accepted edit, which Cancel later uses to
        // refresh data blocks.
        if( dialog.getCloseValue() != JOptionPane.CANCEL_OPTION) {
            propsUpdateDone = true;
        }
    }

    void renameBtnPressed() {
        // Only the left list is consulted; the rename button is enabled from the left listener
        // only.
        String selectedValue = (String)leftList.getSelectedValue();

        // Figure out if we're doing a display desc rename or just a loc rename.
        // If the desc maps to a single loc, look up that loc's group instead.
        Object tmpObj = getSelectedGroupOrValue( selectedValue);
        if( tmpObj instanceof String) {
            selectedValue = (String)tmpObj;
            tmpObj = getSelectedGroupOrValue( selectedValue);
        }

        AliasGroup grp = (AliasGroup)tmpObj;
        if( grp == null) {
            renameBtn.setEnabled( false);
            return;
        }

        // Get a copy of the original here so we can avoid name conflicts
        int workingTOCIndx = datasetTOC.indexOf( selectedValue);
        if( workingTOCIndx == -1) {
            // This value is not contained in the dataset.
            JOptionPane.showMessageDialog( parentFrame,
                    selectedValue+" is not contained in the current dataset.\n"+
                    "It's only listed here as one of your default display items.",
                    "FAILED",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }

        ArrayList options = ECUMap.getAllAssociatedLocNames( ecuid, grp);
        Collections.sort( options);
        ListIterator optionsIterator = options.listIterator();
        while (optionsIterator.hasNext()) {
            String currentValue = (String) optionsIterator.next();
            // Drop names already used in the dataset TOC
            if (datasetTOC.indexOf( currentValue) != -1) {
                optionsIterator.remove();
            }
        }

        // Created once and reused, so repeated renames share the same dialog instance.
        if (aliasDialog == null) {
            aliasDialog = new AliasSelectDialog( parentFrame);
        }
        aliasDialog.setTitle("Rename: "+selectedValue);
        aliasDialog.setHeaderLabel("Select new item name");
        aliasDialog.setListOptions(options);
        aliasDialog.show();
        if (aliasDialog.getCloseValue() != JOptionPane.OK_OPTION) return;
        int indx = aliasDialog.getSelectedIndex();
        if (indx == -1) return;  // Cancelled

        String newValue = (String)options.get( indx);

        datasetTOC.setValueAt( workingTOCIndx - 1,  newValue);
        renameDone = true;

        // Rebuilding the lists re-evaluates validity and names after the TOC change.
        subInit();
    }

    private AliasSelectDialog aliasDialog = null;

    ListCellRenderer listRenderer;

    protected JButton addBtn, removeBtn, upBtn, downBtn, renameBtn, propsBtn;
    private Frame parentFrame;
    protected DoubleListPanel panel;
    protected JList leftList, rightList;
    protected DefaultListModel leftListModel, rightListModel;
    Calcset calcset;
    ECU ecu;

    private JButton okBtn, cancelBtn;

    /**
     * Returns how the dialog was closed: OK_OPTION for OK, CANCEL_OPTION for Cancel,
     * CLOSED_OPTION when the window was closed.
     * @return the event that caused the dialog to close.
     */
    public int getCloseValue() {
        return returnValue;
    }

    protected int returnValue = JOptionPane.CLOSED_OPTION;

    private final class RightListSelectionListener implements ListSelectionListener{
        public void valueChanged(ListSelectionEvent evt) {
            // Intermediate events during a drag are skipped; buttons update only on the final
            // selection.
            if (evt.getValueIsAdjusting()) return;
            int ind = rightList.getSelectedIndex();
            // Keeps the two selections exclusive, so the add and remove paths never act on a stale
            // selection in the other list.
            if (ind != -1 && leftList.getSelectedIndex() != -1) {
                leftList.clearSelection();
            }
            removeBtn.setEnabled(ind != -1);
            upBtn.setEnabled(ind > 0);
            // Down is enabled only above the last entry. With 3 entries it is enabled for indexes
            // 0 and 1.
            downBtn.setEnabled(ind > -1 && ind < rightListModel.size()-1);
            if (ind != -1) {
                rightList.ensureIndexIsVisible( ind);
            }

            String selectedValue = (String)rightList.getSelectedValue();
            if( selectedValue != null) {
                DisplayDesc desc = DisplayDesc.getDisplayDescByName( ecuid, selectedValue);
                if( desc != null) {
                    propsBtn.setEnabled( desc.hasPropertyEditPanels());
                } else {
                    propsBtn.setEnabled( false);
                }
            } else {
                propsBtn.setEnabled( false);
            }
        }
    }

    private final class LeftListSelectionListener implements ListSelectionListener{
        private final String RAW_SEP_STRING;

        private LeftListSelectionListener(String RAW_SEP_STRING) {
            this.RAW_SEP_STRING = RAW_SEP_STRING;
        }

        public void valueChanged(ListSelectionEvent evt) {
            if (evt.getValueIsAdjusting()) return;
            String selectedValue = (String)leftList.getSelectedValue();
            if (selectedValue != null && rightList.getSelectedIndex() != -1) {
                rightList.clearSelection();
            }
            // The separator and an empty selection disable add, rename and props together.
            if( selectedValue != null && !selectedValue.equals( RAW_SEP_STRING)) {
                DisplayDesc desc = DisplayDesc.getDisplayDescByName( ecuid, selectedValue);
                if( desc != null) {
                    propsBtn.setEnabled( desc.hasPropertyEditPanels());
                } else {
                    propsBtn.setEnabled( false);
                }
                int ind = leftList.getSelectedIndex() ;
                addBtn.setEnabled( ind != -1);
                Object tmpObj = getSelectedGroupOrValue( selectedValue);
                // Rename is offered only when a group or single loc can be resolved.
                renameBtn.setEnabled( tmpObj != null);
            } else {
                // Disable everything
                addBtn.setEnabled( false);
                renameBtn.setEnabled( false);
                propsBtn.setEnabled( false);
            }
            leftList.ensureIndexIsVisible( leftList.getSelectedIndex());
        }
    }

    private final class CalcsetListCellRenderer implements ListCellRenderer {
        ListCellRenderer origRenderer;
        public CalcsetListCellRenderer(ListCellRenderer _origRenderer) {
            origRenderer = _origRenderer;
        }

        /**
         * Shared by both lists, since the right list reuses this renderer. Raw descs are shown
         * plain and all other entries bold. Descs that cannot be calculated from the dataset TOC
         * are switched to plain italic, overriding both.
         */
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            Component comp = origRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            DisplayDesc desc = DisplayDesc.getDisplayDescByName(ecuid, (String)value);
            if (desc != null && desc.isRaw()) {
                comp.setFont(getNonBoldFont(comp.getFont()));
            } else {
                comp.setFont(getBoldFont(comp.getFont()));
            }
            if (desc != null && !desc.canCalculate(datasetTOC)) {
                // Descs that can't be calculated from the dataset are shown in italics
                comp.setFont(getNonBoldItalicFont(comp.getFont()));
            }
            return comp;
        }

        /**
         * Each derived font is built once from the first font passed in and reused for all later
         * cells.
         */
        Font getNonBoldFont(Font tmpFont) {
            if (nonboldFont == null) {
                nonboldFont = new Font(tmpFont.getName(), tmpFont.getStyle() & (~Font.BOLD), tmpFont.getSize());
            }
            return nonboldFont;
        }

        Font getBoldFont(Font tmpFont) {
            if (boldFont == null) {
                boldFont = new Font(tmpFont.getName(), tmpFont.getStyle() | (Font.BOLD), tmpFont.getSize());
            }
            return boldFont;
        }

        Font getNonBoldItalicFont(Font tmpFont) {
            if (italicFont == null) {
                italicFont = new Font(tmpFont.getName(), (tmpFont.getStyle() & (~Font.BOLD)) | (Font.ITALIC), tmpFont.getSize());
            }
            return italicFont;
        }

        Font boldFont = null;
        Font nonboldFont = null;
        Font italicFont = null;
    }

    MouseListener mouseHandler = new MouseAdapter(){
        public void mouseClicked(MouseEvent e) {
            // Only even click counts act, so a double click moves the entry once. A triple click
            // does nothing more, and a fourth click moves it again.
            if (e.getClickCount() > 0 && (e.getClickCount() & 1) == 0) {
                Object source = e.getSource();
                if (source == leftList) {
                    addBtnPressed();
                } else if (source == rightList) {
                    removeBtnPressed();
                }
                // Consumed so no later listener handles the same double click.
                e.consume();
            }
        }
    };

    ActionListener btnHandler = new ActionListener(){
        public void actionPerformed(ActionEvent e) {
            Object source = e.getSource();
            if (source == okBtn) {
                returnValue = JOptionPane.OK_OPTION;
                setVisible(false);
            } else if (source == cancelBtn) {
                returnValue = JOptionPane.CANCEL_OPTION;
                setVisible(false);
            } else if (source == addBtn) {
                addBtnPressed();
            } else if (source == removeBtn) {
                removeBtnPressed();
            } else if (source == upBtn) {
                upBtnPressed();
            } else if (source == downBtn) {
                downBtnPressed();
            } else if (source == renameBtn) {
                renameBtnPressed();
            } else if (source == propsBtn) {
                propsBtnPressed();
            }
        }
    };

}
