package com.daldeno.dsmlink.gui;

import com.daldeno.dsmlink.data.Dataset;
import com.daldeno.dsmlink.data.Environment;
import com.daldeno.dsmlink.ecucomm.ECU;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Modal dialog with 16 vertical timing-offset sliders. Under each slider a label shows the offset
 * plus the matching base table entry.
 */
public class TimingDialog extends JDialog
{
    public TimingDialog(JFrame f)
    {
        super(f, "Timing Adjustment", true);

        parentFrame = f;

        JPanel btnPanel = new JPanel();
        okBtn = new JButton("OK");
        cancelBtn = new JButton("Cancel");
        zeroBtn = new JButton("Zero");

        btnPanel.add(okBtn);
        btnPanel.add(cancelBtn);
        btnPanel.add(zeroBtn);


        estimateCheckBox = new JCheckBox();
        estimateCheckBox.setToolTipText("Displays base table values");
        estimateCheckBox.setSelected(Environment.displayEstimatedValues());
        estimateCheckBox.addChangeListener(new ChangeListener()
        {
			@Override
			public void stateChanged(ChangeEvent event)
            {
                // The same flag is written to Environment on every pass, so only the final value
                // matters.
                for (int i = 0; i < totalTimingLabels.length; i++)
                {
                    totalTimingLabels[i].setVisible(estimateCheckBox.isSelected());
                    Environment.setDisplayEstimatedValues(estimateCheckBox.isSelected());
                }
            }
        });

        JPanel outerBtnPanel = new JPanel();
        outerBtnPanel.setLayout(new BorderLayout());
        outerBtnPanel.add(btnPanel, BorderLayout.CENTER);
        outerBtnPanel.add(estimateCheckBox, BorderLayout.EAST);


        // Create outer panel to contain each of the timing sliders
        JPanel outerSliderPanel = new JPanel();
        outerSliderPanel.setLayout(new BoxLayout(outerSliderPanel, BoxLayout.X_AXIS));
        outerSliderPanel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createEtchedBorder(),
            BorderFactory.createEmptyBorder(2,0,2,0)));


        // The count 16 must match the sliders and totalTimingLabels arrays and both top maps.
        for (int i = 0; i < 16; i++)
        {
            JSlider slider  = new JSlider(JSlider.VERTICAL, 
                MIN_TIMING_VALUE, //absolute minimum
                MAX_TIMING_VALUE, //absolute maximum
                0);
            slider.addChangeListener(sliderChangeListener);
            sliders[i] = slider;

            JLabel totalTimingLabel = new JLabel("-");
            totalTimingLabels[i] = totalTimingLabel;
            totalTimingLabel.setToolTipText("base timing table values");
            totalTimingLabel.setVisible(Environment.displayEstimatedValues());
            totalTimingLabel.setAlignmentX(0.5f);
            totalTimingLabel.setForeground(Color.gray);
            
            String borderLabel;
            // Odd indices carry rpm titles: 1 gives "1K", 3 gives "2K", 7 gives "4K rpm" and 15
            // gives "8K". Even indices get "-" and black estimate text, while odd ones stay gray.
            if ((i & 1) == 1)
            {
                if (i == 7)
                {
                    totalTimingLabel.setAlignmentX(1.0f);
                    borderLabel = "4K rpm";
                }
                else
                {
                    borderLabel = Integer.toString((i+1)/2) + "K";
                }
                slider.setPaintTicks(false);
            }
            else
            {
                totalTimingLabel.setForeground(Color.black);
                borderLabel = "-";
            }

            slider.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createEmptyBorder(), borderLabel, 2, 2));

            // Make sure slider snaps to nearest tick
            slider.setSnapToTicks(true);

            // Set up labels for middle slider only
            if (i==7)
            {
                // Set up hashtable and JLabels to label each number on the slider
                Hashtable labels = new Hashtable();
                // Builds 27 labels from -14 to 12, written as "-14" and so on, then "0 deg", then
                // "+1" through "+12".
                for (int cnt=MIN_TIMING_VALUE; cnt<=MAX_TIMING_VALUE; cnt++)
                {
                    String numText;

                    if (cnt < 0)
                    {
                        numText = Integer.toString(cnt);
                    }
                    else if (cnt == 0)
                    {
                        numText = "0 deg";
                    }
                    else
                    {
                        numText = "+" + Integer.toString(cnt);
                    }
                    labels.put(new Integer(cnt), new JLabel(numText));
                }

                // Add the labels and enable them to be visible, to be displayed
                slider.setLabelTable(labels);
                slider.setPaintLabels(true);

                // Show tick marks at each value, rather than at 2 or 5 increments
                slider.setPaintTicks(true);
                slider.setMajorTickSpacing(1);
            }

            // Create vertical panel to contain graphic slider other labels below it
            JPanel singleSliderPanel = new JPanel();
            singleSliderPanel.setLayout(new BoxLayout(singleSliderPanel, BoxLayout.Y_AXIS));
            singleSliderPanel.add(slider);
            singleSliderPanel.add(totalTimingLabel);
            outerSliderPanel.add(singleSliderPanel);            
            outerSliderPanel.add(Box.createHorizontalStrut(2));
        }

        getContentPane().add(outerSliderPanel, BorderLayout.CENTER);
        getContentPane().add(outerBtnPanel, BorderLayout.SOUTH);


        pack();

        // Set position to be the center of the parent frame
        Point fp = f.getLocation();
        Dimension fd = f.getSize();
        Dimension md = getSize();

        // Make the dialog taller than its packed size
        md.height = (md.height * 13) / 8;
        setSize(md);
        setLocation(fp.x+(fd.width-md.width)/2, fp.y+(fd.height-md.height)/2);

        okBtn.addActionListener(btnHandler);
        cancelBtn.addActionListener(btnHandler);
        zeroBtn.addActionListener(btnHandler);
        addWindowListener(new WindowAdapter()
        {
            @Override
			public void windowClosing(WindowEvent e)
            {
                // Unlike TPSDialog, closing from the title bar reports -1 rather than Cancel's 2.
                returnValue = JOptionPane.CLOSED_OPTION;
                setVisible(false);
            }
        });
    }

    /**
     * Method to show the dialog.  This overrides the JDialog.show() method
     * to initialize an "OK" or "COPY TO ECU" button label, and to set
     * focus to an initial component.
     */
    @Override
	public void show()
    {
        if (Environment.getECU().isLoadedData())
            okBtn.setText("COPY TO ECU");
        else
            okBtn.setText("OK");

        // Set focus to first component in the dialog, based on tab order
        sliders[0].requestFocus();

        // Show the dialog
        super.show();
    }

    /**
     * Any slider change refreshes all 16 labels. For example, on a 2G ECU, index 7 at +2 shows 2+8
     * = 10. The top maps are declared later but are read only at event time.
     */
    ChangeListener sliderChangeListener = new ChangeListener()
    {
		@Override
		public void stateChanged(ChangeEvent evt)
        {
            // Determine which offset table to use in calculating actual timing
            int[] topMap = (is2GECU) ? topMap2G : topMap1G;

            // Loop through each slider and update timing values
            for (int i = 0; i < sliders.length; i++)
            {
                totalTimingLabels[i].setText(Integer.toString(sliders[i].getValue() + topMap[i]));
            }
        }
    };

    ActionListener btnHandler = new ActionListener()
    {
        @Override
		public void actionPerformed(ActionEvent e)
        {
            Object source = e.getSource();
            if (source == okBtn)
            {
                returnValue = JOptionPane.OK_OPTION;
                setVisible(false);
            }
            else if (source == cancelBtn)
            {
                returnValue = JOptionPane.CANCEL_OPTION;
                setVisible(false);
            }
            else if (source == zeroBtn)
            {
                for (int i = 0; i < sliders.length; i++)
                {
                    // Each slider whose value actually changes fires sliderChangeListener, so the
                    // estimate labels refresh too.
                    sliders[i].setValue(0);
                }
            }
        }
    };

    JButton okBtn,
        cancelBtn,
        zeroBtn;

    JCheckBox estimateCheckBox;
    /**
     * The 2G table is used until setCapability() says otherwise.
     */
    boolean is2GECU = true;
    
    JFrame parentFrame;

    /**
     * Call this before setValue(). Labels already filled are not recomputed when the table choice
     * changes.
     */
    public void setCapability() throws IOException
    {
        ECU ecu = Environment.getECU();
        int ecuID = ecu.getECUID(false);
        // If have no current data set, see if one is loaded and use it
        // instead.
        if (ecuID == 0)
        {
            Dataset dataset = Dataset.getInstance();
            ecuID = dataset.getTOC().getECUID();
        }

        // Bit 0x10 of the ECU id marks a 1G ECU
        if ((ecuID & 0x10)!=0)
        {
            estimateCheckBox.setText("Show 1G estimates");
            is2GECU = false;
        }
        else
        {
            estimateCheckBox.setText("Show 2G estimates");
            is2GECU = true;
        }
    }


    /**
     * Index must be 0 to 15. Values outside -14 to 12 become 0 rather than being clamped; for
     * example, 15 and -20 both give 0.
     */
    public void setValue(int index, int value)
    {
        // Correct value if it is out of the allowable range
        if (value < MIN_TIMING_VALUE || value > MAX_TIMING_VALUE)
        value = 0;

        // Set slider to the indicated value.  This should trigger the
        // stateChangeListener to update the associated actual timing value
        sliders[index].setValue(value);

        int[] topmap = (is2GECU) ? topMap2G : topMap1G;

        // Setting a slider to its current value fires no ChangeEvent, so the label is updated here
        // directly.
        totalTimingLabels[index].setText(Integer.toString(sliders[index].getValue() + topmap[index]));
    }

    public int getValue(int index)
    {
        return sliders[index].getValue();
    }

    JSlider[] sliders = new JSlider[16];
    JLabel[] totalTimingLabels = new JLabel[16];
    
    /**
     * Base timing per slider index for each ECU type. Each table has 16 entries, indexed like
     * sliders.
     */
    int[] topMap2G =
    { -2,	2,	1,	-1,	2,	4,	5,	8,
     9,	11,	13,	16,	16,	16,	16,	16 };

    int[] topMap1G =
    { -2,	3,	9,	11,	10,	14,	13,	16,
     16,	17,	20,	22,	17,	16,	16,	16 };

    /**
     * Get constant to determine if the OK button was clicked, or if
     * the window was closed another way.
     *
     * @return An integer representing the action that caused the window to be
     * closed: OK_OPTION for OK, CANCEL_OPTION for Cancel, CLOSED_OPTION if the window was closed
     * otherwise.
     */
    public int getCloseValue()
    {
        return returnValue;
    }

    /**
     * When the window is not closed in a normal way, i.e. using the OK or
     * Cancel button, the windowClosing listener is executed, which sets a
     * return value of -1.  When the OK button is pressed, the handler method
     * sets a return value of 0, and the Cancel button sets 2.
     */
    protected int returnValue = JOptionPane.CLOSED_OPTION;

    /**
     * These bounds drive the slider range, the labels on the middle slider and the check in
     * setValue().
     */
    private static final int MIN_TIMING_VALUE = -14;
    private static final int MAX_TIMING_VALUE = 12;
}
