/*
 * A modal dialog for editing MAF compensation: nine vertical sliders give per-frequency MAF
 * offsets (-20..+60 %) on one tab, and seventeen sliders give VE values (50..110 %) on another.
 * Beside them are the simulated-MAF and MAP checkboxes, a base MAF selector and a switch-over
 * frequency field. A caller loads values through the setters, calls show(), which blocks because
 * the dialog is modal, then reads getCloseValue() and the getters. The dialog itself is the change
 * and focus listener for every slider, so one pair of value labels serves both tabs.
 * setCapability() shows or hides the base MAF controls according to what the ECU reports.
 */
package com.daldeno.dsmlink.gui;

import com.daldeno.dsmlink.data.Environment;
import com.daldeno.dsmlink.ecucomm.ECU;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class MAFCompDialog extends JDialog implements ChangeListener, FocusListener
{     
	/**
	 * Slider ranges in percent. VE sliders start at their minimum of 50, and MAF sliders start at
	 * 0 within -20..+60.
	 */
	final static int MIN_VE_PERCENT=50;
	final static int MAX_VE_PERCENT=110; 
	final static int MIN_MAF_PERCENT=-20;
	final static int MAX_MAF_PERCENT=60; 

	/**
	 * Used as the major tick spacing. The label tables step by 10 on their own, so labels fall on
	 * every second major tick.
	 */
	final static int PERCENT_LABEL_INC=5;

	/**
	 * Every slider on both tabs registers here, so the cast always holds. Both labels are written
	 * because each tab shows only its own label.
	 */
	public void stateChanged(ChangeEvent evt)
	{
		JSlider slider = (JSlider) evt.getSource();
		pctLbl.setText(slider.getValue() + "%");
		mafPctLbl.setText(slider.getValue() + "%");        
	}

	/**
	 * Shows the value as soon as a slider takes focus, before it is moved.
	 */
	public void focusGained(FocusEvent evt)
	{
		JSlider slider = (JSlider) evt.getSource();
		pctLbl.setText(slider.getValue() + "%");
		mafPctLbl.setText(slider.getValue() + "%");        
	}
	
	/**
	 * Blanks both labels so a stale value is not left showing once no slider has focus.
	 */
	public void focusLost(FocusEvent evt)
	{
		pctLbl.setText("%");
		mafPctLbl.setText("%");        
	}

	/**
	 * The builder calls rely on field initializers that have already run before this body. These
	 * include the slider arrays, the checkboxes, mafClampText, clampValidator and btnHandler.
	 */
	public MAFCompDialog(JFrame f)
	{
		super(f, "MAF Compensation", true);
		parentFrame = f;
		setResizable(false);

		JPanel btnPanel = new JPanel();
		okBtn = new JButton("OK");
		cancelBtn = new JButton("Cancel");
		btnPanel.add(okBtn);
		btnPanel.add(cancelBtn);
		getContentPane().add(btnPanel, BorderLayout.SOUTH);

		JTabbedPane tabPane = new JTabbedPane();
		JPanel mafPane = buildMAFPanel();
		JPanel vePane = buildVEPanel();

		tabPane.addTab("MAF Settings", mafPane);
		tabPane.addTab("VE Table", vePane);
	
		getContentPane().add(BorderLayout.CENTER, tabPane);
		
		okBtn.addActionListener(btnHandler);
		cancelBtn.addActionListener(btnHandler);

		// Closing from the window frame records CLOSED_OPTION. OK and Cancel set their own codes
		// in btnHandler, so every way of hiding the dialog leaves a result for getCloseValue().
		addWindowListener(
				new WindowAdapter()
				{
					public void windowClosing(WindowEvent e)
					{
						returnValue=JOptionPane.CLOSED_OPTION;
						setVisible(false);
					}
				});
	}
	
	/**
	 * Relabels OK as "COPY TO ECU" when the ECU holds loaded data. It then sizes the dialog and
	 * centres it on the parent. Because the dialog is modal, super.show() returns only after one
	 * of the hide paths runs.
	 */
	public void show()
	{
		ECU ecu = Environment.getECU();

		if (ecu.isLoadedData())
			okBtn.setText("COPY TO ECU");
		else
			okBtn.setText("OK");

		// Focus goes to the first MAF slider so that focusGained can fill the value labels.
		mafSliders[0].requestFocus();
		pack();

		Point fp=parentFrame.getLocation();
		Dimension fd=parentFrame.getSize();
		Dimension md=getSize();
		// Adds a sixth to the packed height, with multiplication done before the integer division.
		// A packed height of 300 becomes 2100/6 = 350.
		md.height = md.height * 7/6;
		setSize(md);
		// Centres over the parent. If the dialog is wider than the parent, the offset is negative
		// and the dialog starts left of the parent's x.
		setLocation(fp.x+(fd.width-md.width)/2, fp.y+(fd.height-md.height)/2);
		super.show();
	}

	JPanel buildVEPanel()
	{
		JPanel centerPanel = new JPanel();
		centerPanel.setLayout(new BoxLayout(centerPanel, BoxLayout.X_AXIS));
		centerPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		JPanel sliderPanel = new JPanel();
		sliderPanel.setLayout(new BoxLayout(sliderPanel, BoxLayout.X_AXIS));
		sliderPanel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createEtchedBorder(),
				BorderFactory.createEmptyBorder(2, 0, 2, 0)));

		// Even indices carry a kilo-rpm label from (i+1)/2, and odd ones get "-". For example, i=2
		// gives 3/2 = "1K", i=16 gives "8K", and the middle slider i=8 is written out as "4K rpm".
		for (int i=0; i < veSliders.length; i++)
		{
			JSlider slider = new JSlider(JSlider.VERTICAL,
					MIN_VE_PERCENT, MAX_VE_PERCENT, MIN_VE_PERCENT);
			slider.addChangeListener(this);
			slider.addFocusListener(this);

			slider.setPaintTicks(false);

			veSliders[i] = slider;
			String border_label;
			if ((i&1) == 0)
			{
				if (i == 8)
					border_label = "4K rpm";
				else
					border_label = Integer.toString((i+1)/2) + "K";
			} else
				border_label = "-";
			// Title justification 2 and position 2 are TitledBorder.CENTER and TitledBorder.TOP,
			// so the label sits centred above the slider.
			slider.setBorder
				(BorderFactory.createTitledBorder
				 	(BorderFactory.createEmptyBorder(), border_label, 2, 2)
				);
			slider.setSnapToTicks(true);
			// Only the middle slider paints a scale, so the row shares one set of numbers.
			if (i == 8)
			{
				Hashtable labels = new Hashtable();
				// Builds labels at 50, 60, …, 110, which is seven entries. Only the bottom entry
				// carries the "%" sign.
				for (int cnt = MIN_VE_PERCENT;
				     cnt <= MAX_VE_PERCENT; cnt += 10)
				{
					String numText;
					if (cnt == MIN_VE_PERCENT)
						numText = "50 %";
					else
						numText = Integer.toString(cnt);
					labels.put(new Integer(cnt), new JLabel(numText));
				}
				slider.setLabelTable(labels);
				slider.setPaintLabels(true);
				slider.setPaintTicks(true);
				slider.setMajorTickSpacing(PERCENT_LABEL_INC);
				slider.setMinorTickSpacing(1);
			}

			sliderPanel.add(slider);
		}
		JPanel settingsPanel = buildVESettingsPanel();
		centerPanel.add(sliderPanel);
		centerPanel.add(Box.createHorizontalStrut(5));
		centerPanel.add(settingsPanel); 
		return centerPanel;
	}

	JPanel buildMAFPanel()
	{
		JPanel centerPanel = new JPanel();
		centerPanel.setLayout(new BoxLayout(centerPanel, BoxLayout.X_AXIS));
		centerPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		JPanel sliderPanel = new JPanel();
		sliderPanel.setLayout(new BoxLayout(sliderPanel, BoxLayout.X_AXIS));
		sliderPanel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createEtchedBorder(),
				BorderFactory.createEmptyBorder(2, 0, 2, 0)));

		// Labels are in Hz. Indices 0..2 are written out as 50, 150 and 250. Above that, (i-2)*400
		// applies, so i=3 gives 400, i=5 gives 1200 and i=8 gives 2400. Index 4, which would give
		// 800, is spelled "800 Hz" as the middle slider.
		for (int i=0; i < mafSliders.length; i++)
		{
			JSlider slider = new JSlider(JSlider.VERTICAL,
					MIN_MAF_PERCENT, MAX_MAF_PERCENT, 0);
			slider.addChangeListener(this);
			slider.addFocusListener(this);

			mafSliders[i] = slider;
			String border_label;
			if (i == 4)
				border_label = "800 Hz";
			else if (i == 0)
				border_label = "50";
			else if (i == 1)
				border_label = "150";
			else if (i == 2)
				border_label = "250";
			else
				border_label = Integer.toString((i-2)*400);

			slider.setPaintTicks(true);
			slider.setMajorTickSpacing(PERCENT_LABEL_INC);
			slider.setMinorTickSpacing(1);

			slider.setBorder
				(BorderFactory.createTitledBorder
				 	(BorderFactory.createEmptyBorder(), border_label, 2, 2)
				);
			slider.setSnapToTicks(true);
			if (i == 4)
			{
				Hashtable labels = new Hashtable();
				// Labels run -20, -10, " 0 %", +10 … +60, which is nine entries. Positives get an
				// explicit "+" and only zero shows the unit.
				for (int cnt = MIN_MAF_PERCENT;
				     cnt <= MAX_MAF_PERCENT; cnt += 10)
				{
					String numText;
					if (cnt == 0)
						numText = " 0 %";
					else
					{
						numText = Integer.toString(cnt);
						if (cnt > 0)
							numText = "+" + numText;
					}
					labels.put(new Integer(cnt), new JLabel(numText));
				}
				slider.setLabelTable(labels);
				slider.setPaintLabels(true);
				slider.setPaintTicks(true);
				slider.setMajorTickSpacing(PERCENT_LABEL_INC);
				slider.setMinorTickSpacing(1);
				slider.setSnapToTicks(true);
			}

			sliderPanel.add(slider);
			sliderPanel.add(Box.createHorizontalStrut(8));
		}
		JPanel settingsPanel = buildMAFSettingsPanel();
		centerPanel.add(sliderPanel);
		centerPanel.add(Box.createHorizontalStrut(5));
		centerPanel.add(settingsPanel); 
		return centerPanel;
	}

	/**
	 * Column layout: row 0 is the value readout and row 1 is an empty filler. Rows 2..4 hold the
	 * base MAF selector, the checkboxes and the switch-over field. Each row's constraints start
	 * from a clone of the previous row's.
	 */
	JPanel buildMAFSettingsPanel()
	{
		JPanel outerPanel = new JPanel();
		outerPanel.setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.weightx = 0;
		gbc.weighty = 0;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.BOTH;
		outerPanel.add(buildValPanel(), gbc);
		gbc = (GridBagConstraints)gbc.clone();
		gbc.gridy = 1;
		// The filler alone has vertical weight, so it absorbs spare height and pushes rows 2..4 to
		// the bottom.
		gbc.weighty = 1;
		outerPanel.add(new JPanel(), gbc);
		gbc = (GridBagConstraints)gbc.clone();
		gbc.gridy = 2;
		gbc.weighty = 0;
		JPanel tmpV2Panel = buildMAFSelPanel();
		// The whole selector panel joins v2Components alongside its label and combo, so
		// setCapability() toggles all three together.
		v2Components.add(tmpV2Panel);
		outerPanel.add(tmpV2Panel, gbc);
		gbc = (GridBagConstraints)gbc.clone();
		gbc.gridy = 3;
		outerPanel.add(buildEnablePanel(), gbc);
		gbc = (GridBagConstraints)gbc.clone();
		gbc.gridy = 4;
		outerPanel.add(buildClampPanel(), gbc);
		return outerPanel;
	}

	JPanel buildEnablePanel()
	{
		JPanel outerPanel = new JPanel();
		outerPanel.setLayout(new GridBagLayout());
		outerPanel.setBorder(
			BorderFactory.createCompoundBorder(
				BorderFactory.createEtchedBorder(),
				BorderFactory.createEmptyBorder(2, 2, 2, 2)));
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.weightx = 0;
		gbc.weighty = 0;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.BOTH;
		simMAFCB.setText("Fake MAF");
		outerPanel.add(simMAFCB, gbc);
		gbc = (GridBagConstraints)gbc.clone();
		gbc.gridy = 1;
		useMAPCB.setText("Use MAP");
		outerPanel.add(useMAPCB, gbc);
		return outerPanel;
	}

	JPanel buildClampPanel()
	{
		JPanel mafClampPanel = new JPanel();
		mafClampPanel.setLayout(new GridBagLayout());
		mafClampPanel.setBorder(
			BorderFactory.createCompoundBorder(
				BorderFactory.createEtchedBorder(),
				BorderFactory.createEmptyBorder(2, 2, 2, 2)));
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 2;
		gbc.gridheight = 1;
		gbc.weightx = 0;
		gbc.weighty = 0;
		gbc.insets = new Insets(0, 0, 4, 0);
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.BOTH;
		JLabel mafClampLabel = new JLabel("Switch over");
		mafClampLabel.setHorizontalAlignment(JLabel.LEFT);
		mafClampPanel.add(mafClampLabel, gbc);
		gbc = (GridBagConstraints)gbc.clone();
		gbc.gridy = 1;
		gbc.gridwidth = 1;
		gbc.weightx = 1;
		mafClampText.setHorizontalAlignment(JTextField.RIGHT);
		mafClampPanel.add(mafClampText, gbc);
		gbc = (GridBagConstraints)gbc.clone();
		gbc.gridx = 1;
		gbc.weightx = 0;
		gbc.insets = new Insets(0, 4, 0, 0);
		mafClampPanel.add(new JLabel("Hz"), gbc);
		// The validator listens for both focus loss and Enter, so either one rounds the typed
		// frequency.
		mafClampText.addFocusListener(clampValidator);
		mafClampText.addActionListener(clampValidator);
		return mafClampPanel;
	}

	JPanel buildMAFSelPanel()
	{
		JPanel mafSelPanel = new JPanel();
		mafSelPanel.setLayout(new GridBagLayout());
		mafSelPanel.setBorder(
			BorderFactory.createCompoundBorder(
				BorderFactory.createEtchedBorder(),
				BorderFactory.createEmptyBorder(2, 2, 2, 2)));
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.weightx = 0;
		gbc.weighty = 0;
		gbc.insets = new Insets(0, 0, 4, 0);
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.BOTH;
		JLabel mafSelLabel = new JLabel("Base MAF");
		mafSelLabel.setHorizontalAlignment(JLabel.LEFT);
		mafSelPanel.add(mafSelLabel, gbc);
		v2Components.addElement(mafSelLabel);

		gbc = (GridBagConstraints)gbc.clone();
		gbc.gridy = 1;
		gbc.gridwidth = 1;
		gbc.weightx = 1;
		// Item order defines the index used by setMAFSelect()/getMAFSelect(): 0, 1 and 2.
		mafSelCombo.addItem("1G MAF");
		mafSelCombo.addItem("2G MAF");
		mafSelCombo.addItem("VR4 MAF");
		v2Components.addElement(mafSelCombo);
		mafSelPanel.add(mafSelCombo, gbc);
		return mafSelPanel;
	}

	JPanel buildValPanel()
	{
		JPanel pctPanel = new JPanel();
		pctPanel.setLayout(new BoxLayout(pctPanel, BoxLayout.X_AXIS));
		pctPanel.setBorder(BorderFactory.createCompoundBorder(
					BorderFactory.createEtchedBorder(),
					BorderFactory.createEmptyBorder(2, 0, 2, 2)));

		pctLbl = new JLabel("%");
		pctLbl.setHorizontalAlignment(JLabel.RIGHT);
		JLabel tmpPctLbl = new JLabel(" Val: ");
		pctPanel.add(tmpPctLbl);
		pctPanel.add(Box.createHorizontalGlue());
		pctPanel.add(pctLbl);

		return pctPanel;
	}

	JPanel buildVESettingsPanel()
	{
		JPanel outerPanel = new JPanel();
		outerPanel.setLayout(new BoxLayout(outerPanel, BoxLayout.Y_AXIS));
		// % panel
		JPanel pctPanel = new JPanel();
		pctPanel.setLayout(new BoxLayout(pctPanel, BoxLayout.X_AXIS));
		pctPanel.setBorder
			(BorderFactory.createCompoundBorder(
				BorderFactory.createEtchedBorder(),
				BorderFactory.createEmptyBorder(2, 0, 2, 2)));

		mafPctLbl = new JLabel("    %");
		mafPctLbl.setHorizontalAlignment(JLabel.RIGHT);
		JLabel tmpPctLbl = new JLabel(" Val: ");
		pctPanel.add(tmpPctLbl);
		pctPanel.add(Box.createHorizontalGlue());
		pctPanel.add(mafPctLbl);

		outerPanel.add(pctPanel);
		outerPanel.add(Box.createVerticalGlue());

		return outerPanel;
	}

	/**
	 * A V1-capable ECU hides the base MAF controls. Otherwise a V2-capable one shows them. If
	 * neither test passes, visibility is left as it was.
	 */
	public void setCapability()
	{
		ECU ecu=Environment.getECU();

		if (ecu.hasReadCapability(ECU.MAF_COMP_V1_CAPABILITY_MASK, true))
		{
			// hide the base MAF selection controls
			for (Enumeration enumerator = v2Components.elements();
			     enumerator.hasMoreElements(); )
			{
				JComponent comp = (JComponent) enumerator.nextElement();
				comp.setVisible(false);
			}
		} else
		if (ecu.hasReadCapability(ECU.MAF_COMP_V2_CAPABILITY_MASK, false))
		{
			for (Enumeration enumerator = v2Components.elements();
			     enumerator.hasMoreElements(); )
			{
				JComponent comp = (JComponent) enumerator.nextElement();
				comp.setVisible(true);
			}
		}
	}

	/**
	 * Holds the base MAF label, combo and panel, filled while the MAF tab is built in the
	 * constructor.
	 */
	Vector v2Components = new Vector();

	/**
	 * Initialized as a field, so it exists before the constructor attaches it. It compares the
	 * source by identity against the two buttons.
	 */
	ActionListener btnHandler=
		new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				Object source=e.getSource();

				if (source == okBtn)
				{
					returnValue=JOptionPane.OK_OPTION;
					setVisible(false);
				}
				else if (source == cancelBtn)
				{
					returnValue=JOptionPane.CANCEL_OPTION;
					setVisible(false);
				}
			}
		};

	JButton okBtn;
	JButton cancelBtn;
	JLabel pctLbl;
	JLabel mafPctLbl;
	JFrame parentFrame;

	/**
	 * Index must be 0..16, or the array access throws. JSlider's model clamps the value into
	 * 50..110, so setting 40 reads back as 50.
	 */
	public void setVEValue(int index, int value)
	{
		veSliders[index].setValue(value);
	}

	public int getVEValue(int index)
	{
		return veSliders[index].getValue();
	}

	public void setSDEnable(boolean value)
	{
		simMAFCB.setSelected(value);
	}

	public boolean getSDEnable()
	{
		return simMAFCB.isSelected();
	}

	public void setMAPEnable(boolean value)
	{
		useMAPCB.setSelected(value);
	}

	public boolean getMAPEnable()
	{
		return useMAPCB.isSelected();
	}

	/**
	 * Valid indices are 0..2, matching the three combo items.
	 */
	public void setMAFSelect(int value)
	{
		mafSelCombo.setSelectedIndex(value);
	}

	public int getMAFSelect()
	{
		return mafSelCombo.getSelectedIndex();
	}

	/**
	 * Index must be 0..8. The value is clamped into -20..+60 by the slider model.
	 */
	public void setMAFValue(int index, int value)
	{
		mafSliders[index].setValue(value);
	}

	public int getMAFValue(int index)
	{
		return mafSliders[index].getValue();
	}

	/**
	 * Goes through clampValidator rather than writing mafClampText directly.
	 */
	public void setMAFClamp(int mafClamp)
	{
		clampValidator.setValueInt(mafClamp);
	}

	public int getMAFClamp()
	{
		return clampValidator.getValueInt();
	}


	JCheckBox simMAFCB = new JCheckBox();
	JCheckBox useMAPCB = new JCheckBox();
	/**
	 * Sizes must match the labelling logic in the builders, which assume 9 MAF and 17 VE sliders.
	 */
	JSlider mafSliders[] = new JSlider[9];
	JSlider veSliders[] = new JSlider[17];
	/**
	 * Must stay declared before clampValidator, whose initializer receives this field and would
	 * otherwise get null.
	 */
	JTextField mafClampText = new JTextField(5);
	JComboBox mafSelCombo = new JComboBox();
	String mafSels[] = {"1G MAF", "2G MAF", "VR4 MAF"};
	TextFieldValidator clampValidator =
		new TextFieldValidator(mafClampText)
		{
			// Unparsable input, including empty text, keeps the previous text.
			public String validateText(String origText, String newText)
			{
				int val;
				try
				{
					val=Integer.parseInt(newText);
				}
				catch(Exception e)
				{
					return origText;
				}
				// snap to the ECU's 8-bit resolution (0..3200 Hz in 256 steps)
				val=(int)((val/3200f)*256+0.5f);
				if (val > 255)
				{
					val = 255;
				}
				if (val < 0)
				{
					val = 0;
				}
				val=(int)((val/256f)*3200+0.5f);
				return Integer.toString(val);
			}
		};

	/**
	 * Holds OK_OPTION, CANCEL_OPTION or CLOSED_OPTION, depending on how the dialog was last
	 * hidden.
	 */
	public int getCloseValue()
	{
		return returnValue;
	}

	protected int returnValue=JOptionPane.CLOSED_OPTION;
}
