/*
 * Modal dialog for editing the knock and coolant check-engine-light thresholds, the coolant
 * offset, and which source drives the boost gauge. A caller first calls setCapability so the gauge
 * choice matches the connected ECU. It then loads current values through the setters, calls show,
 * and reads getCloseValue and the getters afterwards. The three text fields each go through an
 * IntRangeValidator. The gauge source is the boost combo's index into four parallel arrays (names,
 * addresses, offsets, scales), which point at either the 1G or the 2G table set.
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
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class DashDialog extends JDialog
{
	public DashDialog(JFrame frame)
	{
		// The true flag makes the dialog modal, so show blocks the caller until one of the
		// handlers calls setVisible(false).
		super(frame, "Dash Control", true);
		parentFrame = frame;
		setResizable(false);
		getContentPane().setLayout(new BorderLayout());

		JPanel btnPanel = new JPanel();
		okBtn = new JButton("OK");
		cancelBtn = new JButton("Cancel");
		btnPanel.add(okBtn);
		btnPanel.add(cancelBtn);
		getContentPane().add(btnPanel, BorderLayout.SOUTH);

		JPanel centerPanel = new JPanel();
		GridBagLayout gbl = new GridBagLayout();
		centerPanel.setLayout(gbl);

		addCenterComponents(centerPanel);

		getContentPane().add(centerPanel, BorderLayout.CENTER);

		okBtn.addActionListener(btnHandler);
		cancelBtn.addActionListener(btnHandler);

		addWindowListener(new WindowAdapter()
		{
		public void windowClosing(WindowEvent e)
		{
			// Closing the window from its frame counts as Cancel, so callers can treat anything
			// other than OK_OPTION as "discard".
			returnValue = JOptionPane.CANCEL_OPTION;
			setVisible(false);
		}
		});
	}

	void addCenterComponents(JPanel panel)
	{
		panel.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createEmptyBorder(5, 3, 5, 3),
			BorderFactory.createCompoundBorder(
			BorderFactory.createEtchedBorder(),
			BorderFactory.createEmptyBorder(6, 10, 10, 10))));

		JLabel knockLbl = new JLabel("Knock CEL");
		JLabel coolantLbl = new JLabel("Coolant CEL");
		JLabel coolOffLbl = new JLabel("Coolant Offset");
		JLabel boostLbl = new JLabel("Boost Gauge");

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.weightx = 0;
		gbc.weighty = 0;
		gbc.insets = new Insets(4, 0, 0, 0);
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.BOTH;

		panel.add(knockLbl, gbc);
		// Each label row copies the previous constraints and advances gridy, stacking the four
		// labels in column 0, rows 0 to 3.
		gbc = (GridBagConstraints)gbc.clone();
		gbc.gridy++;
		panel.add(coolantLbl, gbc);

		gbc = (GridBagConstraints)gbc.clone();
		gbc.gridy++;
		panel.add(coolOffLbl, gbc);

		gbc = (GridBagConstraints)gbc.clone();
		gbc.gridy++;
		panel.add(boostLbl, gbc);

		// The input column gets all the extra width (weightx 1), but fill NONE keeps each field at
		// its preferred size, right-aligned by the EAST anchor.
		gbc = (GridBagConstraints)gbc.clone();
		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.weightx = 1;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.fill = GridBagConstraints.NONE;
		knockText.setHorizontalAlignment(JTextField.RIGHT);
		// Registering the validator as both focus and action listener checks the entry when focus
		// leaves the field and when Enter is pressed.
		knockText.addFocusListener(knockValidator);
		knockText.addActionListener(knockValidator);
		panel.add(knockText, gbc);

		gbc = (GridBagConstraints)gbc.clone();
		gbc.gridy++;
		coolantText.setHorizontalAlignment(JTextField.RIGHT);
		coolantText.addFocusListener(coolantValidator);
		coolantText.addActionListener(coolantValidator);
		panel.add(coolantText, gbc);

		gbc = (GridBagConstraints)gbc.clone();
		gbc.gridy++;
		coolantOffText.setHorizontalAlignment(JTextField.RIGHT);
		coolantOffText.addFocusListener(coolantOffValidator);
		coolantOffText.addActionListener(coolantOffValidator);
		panel.add(coolantOffText, gbc);

		// Column 2 holds unit labels for rows 0 to 2 only. Row 3 has no unit because the boost
		// combo spans columns 1 and 2.
		char degChar = 0xBA;
		JLabel degLbl = new JLabel("deg");
		JLabel f1Lbl = new JLabel(degChar+"F");
		JLabel f2Lbl = new JLabel(degChar+"F");

		gbc = (GridBagConstraints)gbc.clone();
		gbc.gridx = 2;
		gbc.gridy = 0;
		gbc.weightx = 0;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(5, 5, 0, 0);
		panel.add(degLbl, gbc);

		gbc = (GridBagConstraints)gbc.clone();
		gbc.gridy++;
		panel.add(f1Lbl, gbc);

		gbc = (GridBagConstraints)gbc.clone();
		gbc.gridy++;
		panel.add(f2Lbl, gbc);

		gbc = (GridBagConstraints)gbc.clone();
		gbc.gridx = 1;
		gbc.gridy = 3;
		gbc.gridwidth = 2;
		panel.add(boostCombo, gbc);
	}

	public void show()
	{
		// The OK button is relabelled when the ECU reports loaded data, but either label sets
		// OK_OPTION.
		if (Environment.getECU().isLoadedData())
			okBtn.setText("COPY TO ECU");
		else
			okBtn.setText("OK");
		pack();
		Point fp = parentFrame.getLocation();
		Dimension fd = parentFrame.getSize();
		Dimension md = getSize();
		// Centres the dialog over the parent frame. For example, a frame at (100,100) sized
		// 800x600 and a dialog of 200x150 gives (100+300, 100+225) = (400, 325).
		setLocation(fp.x+(fd.width-md.width)/2, fp.y+(fd.height-md.height)/2);

		super.show();
	}

	// 1G and 2G ECUs keep the gauge sources at different addresses
	public void setCapability() throws IOException
	{
		ECU ecu = Environment.getECU();
		// When bit 0x10 of the ECU ID is set, the 1G tables are chosen, otherwise the 2G tables.
		// This must run before setGauge so that find searches the matching arrays.
		int ecuID = ecu.getECUID(false);
		if ((ecuID&0x10) != 0)
		{
			boostComboValues = boostComboValues1G;
			boostComboAddrs = boostComboAddrs1G;
			boostComboOffset = boostComboOffset1G;
			boostComboScale = boostComboScale1G;
		}
		else
		{
			boostComboValues = boostComboValues2G;
			boostComboAddrs = boostComboAddrs2G;
			boostComboOffset = boostComboOffset2G;
			boostComboScale = boostComboScale2G;
		}
		// The combo is refilled from the chosen names, so its indices line up with the arrays just
		// selected.
		setComboValues(boostCombo, boostComboValues);
	}

	void setComboValues(JComboBox combo, String[] values)
	{
		combo.removeAllItems();
		for (int i=0; i<values.length; i++)
			combo.addItem(values[i]);
	}

	public void setKnockMIL(int value)
	{
		knockValidator.setValueInt(value);
	}

	public void setCoolantMIL(int value)
	{
		coolantValidator.setValueInt(value);
	}

	public void setCoolantOffset(int value)
	{
		coolantOffValidator.setValueInt(value);
	}

	public void setGauge(int addr, int offset, int scale)
	{
		// An unrecognised combination selects index 0, "Stock", in both table sets.
		boostCombo.setSelectedIndex(find(addr, offset, scale));
	}

	int find(int addr, int offset, int scale)
	{
		// A match needs all three values equal at the same index. For example, 0x77, 0x7600,
		// 0x0880 in the 2G set gives index 1, "Coolant", while 0x77 with offset 0x8900 and scale
		// 0x0DBD gives index 2.
		for (int i=0; i<boostComboAddrs.length; i++)
		{
			if (boostComboAddrs[i] == addr &&
				boostComboOffset[i] == offset &&
				boostComboScale[i] == scale)
				return i;
		}
		return 0;
	}

	public int getKnockMIL() { return knockValidator.getValueInt(); }
	public int getCoolantMIL() { return coolantValidator.getValueInt(); }
	public int getCoolantOffset() { return coolantOffValidator.getValueInt(); }
	/**
	 * These index the active arrays by the combo selection, so they require an item to be
	 * selected, which setCapability and setGauge provide.
	 */
	public int getGaugeAddr() { return boostComboAddrs[boostCombo.getSelectedIndex()]; }
	public int getGaugeOffset() { return boostComboOffset[boostCombo.getSelectedIndex()]; }
	public int getGaugeScale() { return boostComboScale[boostCombo.getSelectedIndex()]; }

	public int getCloseValue() { return returnValue; }

	JTextField knockText = new FixedField(2);
	JTextField coolantText = new FixedField(3);
	JTextField coolantOffText = new FixedField(2);

	/**
	 * The setters and getters above route through these validators, which hold the allowed ranges:
	 * knock 0 to 13, coolant 200 to 250, offset 0 to 50.
	 */
	TextFieldValidator knockValidator = new IntRangeValidator(knockText, 0, 13);
	TextFieldValidator coolantValidator = new IntRangeValidator(coolantText, 200, 250);
	TextFieldValidator coolantOffValidator = new IntRangeValidator(coolantOffText, 0, 50);

	JComboBox boostCombo = new JComboBox();

	String[] boostComboValues2G =
	{
		"Stock",
		"Coolant",
		"HiCoolant",
		"Battery",
		"FrontO2",
		"RearO2",
		"LTFT",
		"Knock",
		"TPS",
		"Timing",
		"WOTTiming",
		"ISCPosition"
	};
	/**
	 * The address, offset and scale arrays run parallel to boostComboValues2G, all with 12
	 * entries. The 1G set has 11 entries and no RearO2, so each set's arrays must keep equal
	 * lengths.
	 */
	int[] boostComboAddrs2G = { 0x22, 0x77, 0x77, 0x90, 0x79, 0x7E, 0xB0, 0x5D, 0x9A, 0x81, 0x81, 0x50 };
	int[] boostComboOffset2G = { 0x0000, 0x7600, 0x8900, 0xA000, 0x0000, 0x0000, 0x4000, 0x0000, 0x0000, 0x8000, 0x8A00, 0x0000 };
	int[] boostComboScale2G = { 0x0100, 0x0880, 0x0DBD, 0x0400, 0x0138, 0x0138, 0x0200, 0x0733, 0x0100, 0x0280, 0x0660, 0x0200 };

	String[] boostComboValues1G =
	{
		"Stock",
		"Coolant",
		"HiCoolant",
		"Battery",
		"FrontO2",
		"LTFT",
		"Knock",
		"TPS",
		"Timing",
		"WOTTiming",
		"ISCPosition"
	};
	int[] boostComboAddrs1G = { 0x014, 0x089, 0x089, 0x066, 0x8a, 0x070, 0x046, 0x6B, 0x8B, 0x8B, 0x32 };
	int[] boostComboOffset1G = { 0x0000, 0x7600, 0x8900, 0xA000, 0x0000, 0x4000, 0x0000, 0x0000, 0x8000, 0x8A00, 0x0000 };
	int[] boostComboScale1G = { 0x0100, 0x0880, 0x0DBD, 0x0400, 0x0138, 0x0200, 0x0733, 0x0100, 0x0280, 0x0660, 0x0200 };

	/**
	 * The 2G set is active by default until setCapability runs.
	 */
	String[] boostComboValues = boostComboValues2G;
	int[] boostComboAddrs = boostComboAddrs2G;
	int[] boostComboOffset = boostComboOffset2G;
	int[] boostComboScale = boostComboScale2G;

	ActionListener btnHandler = new ActionListener()
	{
	public void actionPerformed(ActionEvent e)
	{
		Object source = e.getSource();
		// A single listener serves both buttons and tells them apart by the event source.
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
	}
	};

	JButton okBtn;
	JButton cancelBtn;
	JFrame parentFrame;

	/**
	 * Stays CLOSED_OPTION until the dialog is closed by a button or the window.
	 */
	protected int returnValue = JOptionPane.CLOSED_OPTION;
}
