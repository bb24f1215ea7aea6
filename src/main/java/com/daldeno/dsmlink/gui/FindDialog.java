/*
 * Modal search dialog that scans the shared Calcset's datablocks for a run of consecutive non-mark
 * blocks. In that run the chosen value must be greater than, less than or equal to a threshold for
 * longer than a given number of seconds, and the graph then moves to the run's first block. show()
 * refreshes descs and the value-type combo, so it must run before findNext, whose search reads
 * descs by the combo's index. A firstFind flag, reset on every show and on each dataset change,
 * makes the first search start at the graph slider and later ones ten indices past it. Closing or
 * cancelling records a JOptionPane code that getCloseValue returns.
 */
package com.daldeno.dsmlink.gui;

import com.daldeno.dsmlink.data.Calcset;
import com.daldeno.dsmlink.data.Datablock;
import com.daldeno.dsmlink.data.Dataset;
import com.daldeno.dsmlink.data.DisplayDesc;
import com.daldeno.dsmlink.event.DatasetEvent;
import com.daldeno.dsmlink.event.DatasetListener;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class FindDialog extends JDialog implements DatasetListener {

    JComboBox valueTypeCombo;
    JComboBox greaterLessEqualCombo;
    JTextField valueText;
    JTextField timeText;
    float enteredValue = 0, enteredTime = 0;
    /**
     * The display descriptors of this singleton are re-read each time the dialog is shown.
     */
    Calcset calcset = Calcset.getInstance();
    GraphPanel gphPanel;
    boolean firstFind = true;
    DisplayDesc[] descs;
    private JButton findBtn, cancelBtn;
    private Frame parentFrame;

    public FindDialog(Frame _frame, GraphPanel _graphPanel) {
        super(_frame, "Find", true);
        parentFrame = _frame;
        gphPanel = _graphPanel;
        getContentPane().add(buildCPanel(), BorderLayout.CENTER);
        getContentPane().add(buildSPanel(), BorderLayout.SOUTH);
        // Closing by the window frame reports CLOSED_OPTION, which differs from the CANCEL_OPTION
        // set by the Cancel button.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                returnValue = JOptionPane.CLOSED_OPTION;
                setVisible(false);
            }
        });
        // Registers for dataset changes so datasetChanged makes the next search start at the
        // slider again.
        Dataset.getInstance().addDatasetListener(this);
    }

    public void datasetChanged(DatasetEvent e) {
        firstFind = true;
    }

    //build find section of the dialog
    private JPanel buildCPanel() {
        JPanel _findPropertyPanel = new JPanel();

        JLabel findLabel = new JLabel("Find");
        _findPropertyPanel.add(findLabel);

        //get these guys from calcset
        valueTypeCombo = new JComboBox();
        _findPropertyPanel.add(valueTypeCombo);

        // This order fixes the comparison index: 0 is greater, 1 is less, and 2 is equal, which
        // indexForFindData handles as its default case.
        String[] operations = {"Greater than", "Less than", "Equal to"};
        greaterLessEqualCombo = new JComboBox(operations);
        _findPropertyPanel.add(greaterLessEqualCombo);

        valueText = new JTextField(5);
        valueText.setText("0");
        _findPropertyPanel.add(valueText);

        JLabel forLabel = new JLabel(" for ");
        _findPropertyPanel.add(forLabel);

        timeText = new JTextField(5);
        timeText.setText("0");
        _findPropertyPanel.add(timeText);

        JLabel secondsLabel = new JLabel(" second(s)");
        _findPropertyPanel.add(secondsLabel);

        return _findPropertyPanel;
    }

    //build find & cancel buttons
    private JPanel buildSPanel() {
        JPanel _btnPanel = new JPanel();
        findBtn = new JButton("Find");
        cancelBtn = new JButton("Cancel");
        _btnPanel.add(findBtn);
        _btnPanel.add(cancelBtn);
        _btnPanel.setBorder(BorderFactory.createEmptyBorder(5, 00, 0, 0));
        // Both buttons share one listener, which tells them apart by event source.
        findBtn.addActionListener(btnHandler);
        cancelBtn.addActionListener(btnHandler);
        return _btnPanel;
    }

    /** Gets the value describing how the dialog was closed */
    public int getCloseValue() {		
        return returnValue;
    }

    protected int returnValue = JOptionPane.CLOSED_OPTION;

    /** Handlers for Find and Cancel buttons */
    ActionListener btnHandler = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            Object source = e.getSource();
            if (source == findBtn) {
                try {
                    // A NumberFormatException from findNext is reported here instead of reaching
                    // Swing. A successful find leaves the dialog open so Find can be pressed
                    // again.
                    if (!findNext())
                        JOptionPane.showMessageDialog(parentFrame, "Not found", "Not found", JOptionPane.PLAIN_MESSAGE);
                } catch (NumberFormatException nfe) {
                    JOptionPane.showMessageDialog(parentFrame, "Error: value entered in Find dialog is not a number", "FAILED", JOptionPane.ERROR_MESSAGE);
                }
            }

            else if (source == cancelBtn) {
                returnValue = JOptionPane.CANCEL_OPTION;
                setVisible(false);
            }			
        }
    };

    /**
     * Returns the index of the first block of the earliest qualifying run at or after startIndex,
     * not of the block where the duration was exceeded, or -1. With a time of 0, a run that begins
     * at startIndex qualifies only at its second block, because the first block adds a gap of zero
     * and the test is strict. A run that starts later qualifies at once if its gap from the
     * previous block is positive.
     */
    private int indexForFindData(int startIndex, int valueTypeIndex, int comparison, float desired, float time) {		
        // True while the previous non-mark block matched, so only the first block of a run sets
        // theActualDatapoint and time1.
        boolean startedCorrectly = false;
        boolean durationCorrect = false;
        float time1 = 0.0f;
        float lastTime = 0;
        float delta = 0;
        int theActualDatapoint = 0;

        Vector calcsetBlocks = calcset.getDatablocks();
        // The first examined block counts from its own time, not from time 0.
        if (startIndex < calcsetBlocks.size())
            lastTime = ((Datablock)calcsetBlocks.elementAt(startIndex)).getTimestamp();

        for (int i = startIndex; i < calcsetBlocks.size(); i++) {
            Datablock block = (Datablock)calcsetBlocks.elementAt(i);			
            // Mark blocks are skipped entirely and do not update lastTime.
            if (block.getType() != Datablock.MARK) {
                float[] vals = block.getValues();
                // The value for descriptor k is read from vals[k+1], formatted by the descriptor
                // and parsed back, so every comparison, including the exact equality test, uses
                // the displayed value. A display string that does not parse throws
                // NumberFormatException out of this method.
                float datapoint = Float.valueOf(descs[valueTypeIndex].getDisplayString(vals[valueTypeIndex + 1])).floatValue();
                boolean correct = false;

                switch (comparison) {
                    //Greater than
                    case 0: {					
                        if (datapoint > desired) {
                            correct = true;
                            if (!startedCorrectly) {
                                theActualDatapoint = i;
                                time1 = block.getTimestamp();
                            }
                            startedCorrectly = true;
                        } else
                            startedCorrectly = false;
                        break;
                    }

                    //Less than
                    case 1: {
                        if (datapoint < desired) {
                            correct = true;
                            if (!startedCorrectly) {
                                theActualDatapoint = i;
                                time1 = block.getTimestamp();
                            }
                            startedCorrectly = true;
                        } else
                            startedCorrectly = false;
                        break;
                    }

                    //In case the user hosed the combo box selection, just use equals as a default
                    //Equal to
                    default: {
                        if (datapoint == desired) {
                            correct = true;							
                            if (!startedCorrectly) {
                                theActualDatapoint = i;
                                time1 = block.getTimestamp();
                            }
                            startedCorrectly = true;
                        } else
                            startedCorrectly = false;
                        break;
                    }
                }

                if (correct) {
                    // Sums timestamp gaps over consecutive matches, counted from the block before
                    // the run, or from its own first block when the search starts in it. Dividing
                    // by 1,000,000 compares with seconds, e.g. timestamps 1,000,000 then 1,500,000
                    // and 2,100,000 give 1.1 s, which passes a 1 s limit.
                    // The test is strict, so a run whose gaps total exactly the limit does not
                    // match.
                    delta += ((block.getTimestamp() - lastTime)); 
                    if (delta/1000000.0f > time)
                        durationCorrect = true;		
                } else {
                    // Any non-matching block ends the run, so the duration total restarts at the
                    // next match.
                    delta = 0;
                    durationCorrect = false;
                }
                if (correct && durationCorrect) {
                    return theActualDatapoint;
                }

                // Updated only for non-mark blocks, so a gap across a mark block is counted from
                // the last non-mark block.
                lastTime = block.getTimestamp();
            }
        }
        return -1;
    }

    public boolean findNext() throws NumberFormatException {
        // Both fields are parsed before any search, so bad input throws before the graph moves.
        enteredValue = Float.parseFloat (valueText.getText());
        enteredTime = Float.parseFloat (timeText.getText());

        int selectedOperation = greaterLessEqualCombo.getSelectedIndex();

        int foundIndex = 0;
        // The slider value is used directly as a block index into the calcset.
        if (firstFind)
            foundIndex = indexForFindData(gphPanel.timeSlider.getValue(),
                                          valueTypeCombo.getSelectedIndex(),	//This will only work if firstfind
                                          selectedOperation,		//ie that the indices between combo an descs match				
                                          enteredValue,
                                          enteredTime);		
        else
            foundIndex = indexForFindData(gphPanel.timeSlider.getValue() + 10,
                                          valueTypeCombo.getSelectedIndex(),	//This will only work if firstfind				
                                          selectedOperation,		//ie that the indices between combo an descs match
                                          enteredValue,
                                          enteredTime);

        if (foundIndex >= 0) {
            gphPanel.updateGraphToIndex(foundIndex);
            // After a hit, later searches start ten indices past the slider until show or a
            // dataset change resets firstFind.
            firstFind = false;
            return true;
        } else
            return false;
    }
    boolean shownOnce = false;
    /**
     * Sizing runs only on the first show: pack, widen by a quarter, then center on the parent. For
     * example, a packed width of 400 becomes 500, and a parent at x 100 with width 900 puts the
     * dialog at x 100 + (900 - 500)/2 = 300.
     */
    public void show() {
        // Every opening starts a fresh search from the slider position.
        firstFind = true;		
        if (!shownOnce) {
            pack();
            Point fp = parentFrame.getLocation();
            Dimension fd = parentFrame.getSize(), md = getSize();

            md.width = md.width * 5/4;
            setSize(md);
            setLocation(fp.x + (fd.width - md.width)/2,
                        fp.y + (fd.height - md.height)/2);
            shownOnce = true;
        }
        String selectedValueType = (String) valueTypeCombo.getSelectedItem();
        // Refreshed before each showing so the combo's indices line up with descs, which
        // indexForFindData reads by the combo's selected index.
        descs = calcset.getDisplayDescs();

        //Remove and readd items to the valuetype combo
        //preserve the valuetype selection from the previous run of the dialog
        valueTypeCombo.removeAllItems();
        for (int i = 0; i < descs.length; i++) {
            valueTypeCombo.addItem(descs[i].getName());
        }
        // Re-selects the previous name by equality, and the check below covers a selection that
        // ends up null.
        valueTypeCombo.setSelectedItem(selectedValueType);

        //Fall back to the first entry if the previous selection is no longer available
        if (valueTypeCombo.getSelectedItem() == null && valueTypeCombo.getItemCount() > 0) {
            valueTypeCombo.setSelectedIndex(0);
        }
        super.show();
    }

    public boolean isFirstFind() {
        return firstFind;
    }
}
