/*
 * Lets the user pick extra ECU locations in two lists built by DoubleListPanel: available
 * locations on the left and captured ones on the right, in the order they will be sent. initialize
 * reads the base and extra TOCs from the Dataset and fills both lists; the four arrow and order
 * buttons then edit only the list models; pushUpdates writes the right list back as a new extra
 * TOC. initialize sets baseTOC and ecuid, which the add, alias and push steps all read, so it must
 * run before the dialog is shown and before pushUpdates. getCloseValue tells the caller how the
 * modal show ended.
 */
package com.daldeno.dsmlink.gui;

import com.daldeno.dsmlink.data.Dataset;
import com.daldeno.dsmlink.data.Environment;
import com.daldeno.dsmlink.data.TOC;
import com.daldeno.dsmlink.ecucomm.AliasGroup;
import com.daldeno.dsmlink.ecucomm.ECULocation;
import com.daldeno.dsmlink.ecucomm.ECULocationAlias;
import com.daldeno.dsmlink.ecucomm.ECUMap;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;

/**
 * <P>Lets the user choose which ECU locations the ECU streams besides its
 *    fixed base set. The right list holds the chosen (captured) locations,
 *    the left list the other locations of the ECU. An alias location is
 *    kept as "Alias(RealLocation)".
 */
public class CapturedValuesDialog extends JDialog {

    /** setTable sends no more than this many addresses */
    static final int MAX_EXTRAS = 16;

    public CapturedValuesDialog(Frame f) {
        super(f, "Captured values selection", true);
        parentFrame = f;

        this.getContentPane().add(buildCPanel(), BorderLayout.CENTER);
        this.getContentPane().add(buildSPanel(), BorderLayout.SOUTH);
        pack();

        // Centre over the parent frame, with a quarter more height than packed
        Point fp = f.getLocation();
        Dimension fd = f.getSize();
        Dimension md = this.getSize();
        // Only the height is scaled: a packed height of 400 becomes 500, and the width stays as
        // packed.
        md.height = md.height * 5 / 4;
        this.setSize(md);
        // Centring uses the scaled size; with the frame at x=100 and 800 wide and the dialog 300
        // wide, x is 100+(800-300)/2 = 350.
        this.setLocation(fp.x+(fd.width-md.width)/2,
                         fp.y+(fd.height-md.height)/2);

        // Closing from the title bar hides the dialog like the buttons do but records
        // CLOSED_OPTION, so the caller can tell it from Cancel.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                returnValue = JOptionPane.CLOSED_OPTION;
                setVisible(false);
            }
        });
    }

    /**
     * Reads the base and extra locations from the ECU and rebuilds both lists.
     */
    public void initialize() throws Exception {
        Dataset dataset = Dataset.getInstance();
        baseTOC = dataset.getECUBaseTOC(false);
        TOC extraTOC = dataset.getECUExtraTOC(false);
        // This ECU id is used for every ECUMap lookup and for the TOC built in pushUpdates.
        ecuid = baseTOC.getECUID();

        // Both models are emptied first so initialize can run again each time the dialog is
        // reopened.
        leftListModel.removeAllElements();
        rightListModel.removeAllElements();
        // An extra that was captured as an alias comes back as "Alias(RealLocation)"
        String[] extras = extraTOC.getVals();
        for (int i=0; i<extras.length; i++) {
            // When the last alias name equals the stored name the entry is shown bare; otherwise
            // it is shown as alias(real).
            String alias = ECUMap.getLastAlias(ECUMap.getLocByName(ecuid, extras[i])).getName();
            rightListModel.addElement(alias.equals(extras[i]) ? extras[i] : alias + "(" + extras[i] + ")");
        }
        // The left list takes each ECU location, in ECUMap order, that is in neither TOC.
        ArrayList locs = ECUMap.getECULocations(ecuid);
        for (int i=0; i<locs.size(); i++) {
            String name = ((ECULocation)locs.get(i)).getName();
            if (baseTOC.indexOf(name) == -1 && extraTOC.indexOf(name) == -1) {
                leftListModel.addElement(name);
            }
        }
        // Selections are cleared because the rebuilt lists no longer match any earlier selected
        // index.
        leftList.clearSelection();
        rightList.clearSelection();
    }

    /**
     * Sends the chosen locations to the ECU. Runs on a worker thread after OK.
     */
    public void pushUpdates() throws Exception {
        String[] extras = new String[rightListModel.size()];
        // The array follows the right list's display order, so the Up and Down order is the order
        // handed to the new TOC.
        rightListModel.copyInto(extras);
        for (int i=0; i<extras.length; i++) {
            if (extras[i].indexOf("(") != -1) {
                // For an alias entry the alias name is recorded in Environment against its real
                // location.
                Environment.setLastAliasName(TOC.stripToReal(extras[i]), TOC.stripToAlias(extras[i]));
            }
        }
        // The entries go into the TOC exactly as shown, alias(real) form included.
        Dataset.getInstance().setECUExtraTOC(baseTOC, new TOC(ecuid, extras));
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
        DoubleListPanel panel = new DoubleListPanel("Available:", "Captured:");

        addBtn = new JButton("-->");
        // Halves the side margins, for example 14 to 7; the one Insets object is shared by all
        // four buttons.
        Insets oldInsets = addBtn.getMargin();
        Insets newInsets = new Insets(oldInsets.top, oldInsets.left/2,
                oldInsets.bottom, oldInsets.right/2);
        addBtn.setMargin(newInsets);
        removeBtn = new JButton("<--");
        removeBtn.setMargin(newInsets);
        upBtn = new JButton("Up");
        upBtn.setMargin(newInsets);
        downBtn = new JButton("Down");
        downBtn.setMargin(newInsets);

        panel.addButtonComponent(addBtn);
        panel.addButtonComponent(removeBtn);
        // The 5 pixel strut separates the move buttons from the order buttons.
        panel.addButtonComponent(Box.createVerticalStrut(5));
        panel.addButtonComponent(upBtn);
        panel.addButtonComponent(downBtn);

        addBtn.addActionListener(btnHandler);
        removeBtn.addActionListener(btnHandler);
        upBtn.addActionListener(btnHandler);
        downBtn.addActionListener(btnHandler);

        leftList = panel.getLeftList();
        rightList = panel.getRightList();
        leftListModel = panel.getLeftListModel();
        rightListModel = panel.getRightListModel();
        // Single selection, because every handler reads only getSelectedIndex.
        leftList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        rightList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        return panel;
    }

    /**
     * An alias location first asks which real location carries it.
     */
    void addBtnPressed() {
        int leftInd = leftList.getSelectedIndex();
        if (leftInd == -1) return;
        // The limit is checked before anything moves, so the add button refuses a seventeenth
        // entry and both lists stay unchanged.
        if (rightListModel.size() >= MAX_EXTRAS) {
            JOptionPane.showMessageDialog(parentFrame, "At most " + MAX_EXTRAS + " values can be captured.",
                    "FAILED", JOptionPane.ERROR_MESSAGE);
            return;
        }
        String value = (String)leftListModel.elementAt(leftInd);
        ECULocation loc = ECUMap.getLocByName(ecuid, value);
        if (loc.isAlias()) {
            value = selectAliasInput(value, ((ECULocationAlias)loc).getAliasGroup());
            // A null from the alias dialog means it was cancelled, and returning here leaves the
            // left entry in place.
            if (value == null) return;
        }
        // The left entry is removed only once the value to add is final.
        leftListModel.remove(leftInd);
        rightListModel.addElement(value);
        // The new entry is selected and scrolled into view so Up and Down act on it at once.
        rightList.setSelectedIndex(rightListModel.getSize() - 1);
        rightList.ensureIndexIsVisible(rightListModel.getSize() - 1);
    }

    /**
     * Returns "alias(real)" for the real location the user picks, or null when cancelled. Real
     * locations in the base set or already captured are not offered.
     */
    private String selectAliasInput(String alias, AliasGroup grp) {
        // Options are collected in order so the index chosen in the dialog maps straight back into
        // this list.
        ArrayList options = new ArrayList();
        ArrayList entries = grp.getEntryList(ecuid);
        // A null entry list gives no options, and the dialog is still shown with an empty list.
        for (int i=0; entries != null && i<entries.size(); i++) {
            String real = ((AliasGroup.Entry)entries.get(i)).getLocName();
            // Excluding reals that are in the base set or already captured stops two captured
            // entries from sharing one real input through this path.
            if (baseTOC.indexOf(real) == -1 && !isCapturedReal(real)) {
                options.add(real);
            }
        }

        // One AliasSelectDialog is created on first use and reused after that.
        if (aliasDialog == null) {
            aliasDialog = new AliasSelectDialog(parentFrame);
        }
        aliasDialog.setTitle("Input: " + alias);
        aliasDialog.setHeaderLabel("Select the input that carries " + alias);
        aliasDialog.setListOptions(options);
        aliasDialog.show();
        // Any close other than OK, or OK with nothing selected, returns null.
        if (aliasDialog.getCloseValue() != JOptionPane.OK_OPTION) return null;
        int indx = aliasDialog.getSelectedIndex();
        if (indx == -1) return null;
        // For alias A and chosen real X the result is "A(X)".
        return alias + "(" + options.get(indx) + ")";
    }

    private boolean isCapturedReal(String real) {
        for (int i=0; i<rightListModel.size(); i++) {
            // Linear scan over every captured entry, comparing the real part of each.
            if (TOC.stripToReal((String)rightListModel.elementAt(i)).equals(real)) return true;
        }
        return false;
    }

    /**
     * A removed entry goes back to the left list by its location name, which is kept sorted.
     */
    void removeBtnPressed() {
        int rightInd = rightList.getSelectedIndex();
        if (rightInd == -1) return;
        // The removed entry goes back under its alias part, so its real input is no longer found
        // by isCapturedReal and can be offered again.
        String value = TOC.stripToAlias((String)rightListModel.remove(rightInd));
        leftListModel.addElement(value);
        String[] arry = new String[leftListModel.size()];
        leftListModel.copyInto(arry);
        // Arrays.sort uses natural String order, which is case-sensitive; after the first removal
        // the left list is sorted even though initialize fills it in ECUMap order.
        Arrays.sort(arry);
        leftListModel.removeAllElements();
        for (int i=0; i<arry.length; i++) {
            leftListModel.addElement(arry[i]);
        }
        // The returned entry is selected and scrolled into view in the re-sorted list.
        leftList.setSelectedValue(value, true);
    }

    void upBtnPressed() {
        int rightInd = rightList.getSelectedIndex();
        // An index below 1 covers both no selection (-1) and the top entry; index 3 moves to 2.
        if (rightInd < 1) return;
        Object obj = rightListModel.remove(rightInd);
        rightListModel.insertElementAt(obj, rightInd-1);
        rightList.setSelectedIndex(rightInd-1);
    }

    void downBtnPressed() {
        int rightInd = rightList.getSelectedIndex();
        // No selection or the last entry does nothing; index 3 of 5 moves to 4.
        if (rightInd == -1 || rightInd >= rightListModel.size()-1) return;
        Object obj = rightListModel.remove(rightInd);
        rightListModel.insertElementAt(obj, rightInd+1);
        rightList.setSelectedIndex(rightInd+1);
    }

    /**
     * Set by initialize and read by the add, alias and push steps.
     */
    TOC baseTOC;
    int ecuid;

    private AliasSelectDialog aliasDialog = null;
    private Frame parentFrame;
    protected JButton addBtn, removeBtn, upBtn, downBtn;
    protected JList leftList, rightList;
    protected DefaultListModel leftListModel, rightListModel;
    private JButton okBtn, cancelBtn;

    /**
     * Returns how the dialog was closed: OK_OPTION for OK, CANCEL_OPTION for Cancel,
     * CLOSED_OPTION when the window was closed.
     */
    public int getCloseValue() {
        return returnValue;
    }

    /**
     * Stays CLOSED_OPTION until one of the buttons or the window close sets it.
     */
    protected int returnValue = JOptionPane.CLOSED_OPTION;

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
            }
        }
    };

}
