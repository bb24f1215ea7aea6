/*
 * A modal Swing dialog whose toggle buttons flip individual bits in ECU RAM data: fan and misc
 * bits, one byte of the N2O table, and two entries of the misc-tools array. The constructor lays
 * out four titled panels in one row, registers the dialog as listener on every toggle, and files
 * some buttons into three visibility sets that setCapability later shows or hides from the ECU's
 * read capabilities. The setX methods mirror known ECU state into the buttons. A click runs
 * actionPerformed, which dispatches to a doX handler that reads the RAM copy, compares the bit
 * with the button and writes back only on a mismatch. On failure the error is reported and the
 * button is flipped back.
 */
package com.daldeno.dsmlink.gui;

import com.daldeno.dsmlink.CommandThread;
import com.daldeno.dsmlink.data.Environment;
import com.daldeno.dsmlink.ecucomm.ECU;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

/**
 * The dialog listens to its own toggle buttons; the Done button goes to the separate btnHandler
 * instead.
 */
public class MiscDialog extends JDialog implements ActionListener
{
	public MiscDialog(JFrame frame)
	{
		// The true flag makes the dialog modal, so show() blocks the caller until one of the close
		// paths calls setVisible(false).
		super(frame, "Miscellaneous", true);
		// Kept for centering in show() and as the owner passed to CommandThread.handleECUException
		// when a write fails.
		parentFrame = frame;

		setResizable(false);

		// Setup buttons
		getContentPane().setLayout(new BorderLayout());
		JPanel btnPanel = new JPanel();
		// doneBtn is assigned here rather than at its declaration. btnHandler is a field
		// initializer, so it already exists by the time the constructor adds it as Done's
		// listener.
		btnPanel.add(doneBtn = new JButton("Done"));
		getContentPane().add(btnPanel, BorderLayout.SOUTH);

		// Container of panels
		JPanel centerPanel = new JPanel();
		GridBagLayout gbl = new GridBagLayout();
		centerPanel.setLayout(gbl);
		centerPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.weightx = 0;
		gbc.weighty = 0;
		gbc.anchor = GridBagConstraints.NORTH;
		// All four panels share row 0. NORTH plus VERTICAL fill stretches each panel to the
		// tallest one's height, and zero weights keep spare width from going to them.
		gbc.fill = GridBagConstraints.VERTICAL;

		// Devices/Diag
		centerPanel.add(buildDevDiagPanel(), gbc);

		// Options panel
		gbc = (GridBagConstraints)gbc.clone();
		// Each panel gets a clone with only gridx changed, so the panels fill columns 0 to 3 from
		// left to right.
		gbc.gridx = 1;
		centerPanel.add(buildOptionsPanel(), gbc);

		// Solenoids
		gbc = (GridBagConstraints)gbc.clone();
		gbc.gridx = 2;
		centerPanel.add(buildSolPanel(), gbc);

		// Injectors
		gbc = (GridBagConstraints)gbc.clone();
		gbc.gridx = 3;
		JComponent injPanel = buildInjPanel();
		// The whole injector panel goes into the 1G-only set, so hiding it also hides all four
		// cylinder buttons.
		oneGOnlyComponents.add(injPanel);
		centerPanel.add(injPanel, gbc);
		
		getContentPane().add(centerPanel, BorderLayout.CENTER);

		// Add listeners
		doneBtn.addActionListener(btnHandler);
		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				// Closing the window gives the same result as pressing Done.
				returnValue = JOptionPane.CANCEL_OPTION;
				setVisible(false);
			}
		});
	}

	/**
	 * Sizes the dialog and centers it on the parent frame. For example, a parent at (100,50) sized
	 * 800x600 and a dialog of 400x200 give (100+200, 50+200) = (300,250).
	 */
	public void show()
	{
		// Set focus
		fansBtn.requestFocus();

		// pack() must come before getSize(); otherwise md would not hold the laid-out size and the
		// centering would be off.
		pack();
		Point fp = parentFrame.getLocation();
		Dimension fd = parentFrame.getSize();
		Dimension md = getSize();
		setLocation(fp.x + (fd.width - md.width) / 2, fp.y + (fd.height - md.height) / 2);
		// Because the dialog is modal, this call returns only after the dialog is hidden.
		super.show();
	}

	/**
	 * Builds a single column of buttons and records which capability sets each belongs to. A last
	 * filler row with weighty 1 takes all spare height, so the buttons stay packed at the top when
	 * the panel is stretched vertically.
	 */
	JComponent buildDevDiagPanel()
	{
		JPanel panel = new JPanel();
		GridBagLayout gbl = new GridBagLayout();
		panel.setLayout(gbl);
		panel.setBorder(new CompoundBorder(new TitledBorder(BorderFactory.createEtchedBorder(), "Devices/Diag"), new EmptyBorder(0, 5, 0, 5)));

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		// Unlike the other panels, weightx is 1 here, which lets the buttons widen to the panel's
		// width.
		gbc.weightx = 1;
		gbc.weighty = 0;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		panel.add(fansBtn, gbc);
		fansBtn.addActionListener(this);
		// Fans is 2G-only; setCapability hides it when the MISC_BITS_V2 read capability is
		// present.
		twoGOnlyComponents.add(fansBtn);

		gbc = (GridBagConstraints)gbc.clone();
		gbc.gridy = 1;
		panel.add(fuelPumpBtn, gbc);
		fuelPumpBtn.addActionListener(this);

		gbc = (GridBagConstraints)gbc.clone();
		gbc.gridy = 2;
		panel.add(tmgBtn, gbc);
		// The timing and diag grounds are in the v2 set, which is hidden when the FAN_CONTROL_V1
		// read capability is present.
		v2Components.add(tmgBtn);
		tmgBtn.addActionListener(this);

		gbc = (GridBagConstraints)gbc.clone();
		gbc.gridy = 3;
		panel.add(diagBtn, gbc);
		v2Components.add(diagBtn);
		diagBtn.addActionListener(this);

		// Filler
		gbc = (GridBagConstraints)gbc.clone();
		gbc.gridy = 4;
		gbc.weighty = 1.0;
		panel.add(new JPanel(), gbc);

		return panel;
	}

	/**
	 * None of these solenoid buttons is in a capability set, so they stay visible. Each one routes
	 * to doMiscTools and bit positions in entry 0 of the misc-tools array.
	 */
	JComponent buildSolPanel()
	{
		JPanel panel = new JPanel();
		GridBagLayout gbl = new GridBagLayout();
		panel.setLayout(gbl);
		panel.setBorder(new CompoundBorder(new TitledBorder(BorderFactory.createEtchedBorder(), "Solenoids"), new EmptyBorder(0, 5, 0, 5)));

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.weightx = 0;
		gbc.weighty = 0;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		panel.add(evapBtn, gbc);
		evapBtn.addActionListener(this);

		gbc = (GridBagConstraints)gbc.clone();
		gbc.gridy = 1;
		panel.add(egrBtn, gbc);
		egrBtn.addActionListener(this);

		gbc = (GridBagConstraints)gbc.clone();
		gbc.gridy = 2;
		panel.add(fprBtn, gbc);
		fprBtn.addActionListener(this);

		gbc = (GridBagConstraints)gbc.clone();
		gbc.gridy = 3;
		panel.add(wgBtn, gbc);
		wgBtn.addActionListener(this);

		// Filler
		gbc = (GridBagConstraints)gbc.clone();
		gbc.gridy = 4;
		gbc.weighty = 1.0;
		panel.add(new JPanel(), gbc);

		return panel;
	}

	/**
	 * Cylinder buttons route to doInjMask and entry 2 of the misc-tools array. A selected button
	 * means the cylinder's bit is clear.
	 */
	JComponent buildInjPanel()
	{
		JPanel panel = new JPanel();
		GridBagLayout gbl = new GridBagLayout();
		panel.setLayout(gbl);
		panel.setBorder(new CompoundBorder(new TitledBorder(BorderFactory.createEtchedBorder(), "Injectors"), new EmptyBorder(0, 5, 0, 5)));

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.weightx = 0;
		gbc.weighty = 0;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		panel.add(inj1Btn, gbc);
		inj1Btn.addActionListener(this);

		gbc = (GridBagConstraints)gbc.clone();
		gbc.gridy = 1;
		panel.add(inj2Btn, gbc);
		inj2Btn.addActionListener(this);

		gbc = (GridBagConstraints)gbc.clone();
		gbc.gridy = 2;
		panel.add(inj3Btn, gbc);
		inj3Btn.addActionListener(this);

		gbc = (GridBagConstraints)gbc.clone();
		gbc.gridy = 3;
		panel.add(inj4Btn, gbc);
		inj4Btn.addActionListener(this);

		// Filler
		gbc = (GridBagConstraints)gbc.clone();
		gbc.gridy = 4;
		gbc.weighty = 1.0;
		panel.add(new JPanel(), gbc);

		return panel;
	}

	/**
	 * Visibility sets for this panel: CAS is 2G-only, FPS and IAT/Baro are v2, and clutch and open
	 * loop are 1G-only.
	 */
	JComponent buildOptionsPanel()
	{
		JPanel panel = new JPanel();
		GridBagLayout gbl = new GridBagLayout();
		panel.setLayout(gbl);
		panel.setBorder(new CompoundBorder(new TitledBorder(BorderFactory.createEtchedBorder(), "Options"), new EmptyBorder(0, 5, 0, 5)));

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.weightx = 0;
		gbc.weighty = 0;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		panel.add(casBtn, gbc);
		twoGOnlyComponents.add(casBtn);
		casBtn.addActionListener(this);

		gbc = (GridBagConstraints)gbc.clone();
		gbc.gridy = 1;
		panel.add(fpsBtn, gbc);
		v2Components.add(fpsBtn);
		fpsBtn.addActionListener(this);

		gbc = (GridBagConstraints)gbc.clone();
		gbc.gridy = 2;
		panel.add(frzBtn, gbc);
		v2Components.add(frzBtn);
		frzBtn.addActionListener(this);

		gbc = (GridBagConstraints)gbc.clone();
		gbc.gridy = 3;
		panel.add(clutchBtn, gbc);
		oneGOnlyComponents.add(clutchBtn);
		clutchBtn.addActionListener(this);

		gbc = (GridBagConstraints)gbc.clone();
		gbc.gridy = 4;
		panel.add(openloopBtn, gbc);
		oneGOnlyComponents.add(openloopBtn);
		openloopBtn.addActionListener(this);

		// Filler
		gbc = (GridBagConstraints)gbc.clone();
		gbc.gridy = 5;
		gbc.weighty = 1.0;
		panel.add(new JPanel(), gbc);

		return panel;
	}

	/**
	 * Raw Vectors filled only while the constructor builds the panels; setComponentsVisible reads
	 * them as JComponents.
	 */
	Vector v2Components = new Vector();
	Vector twoGOnlyComponents = new Vector();
	Vector oneGOnlyComponents = new Vector();

	/**
	 * Shows or hides capability-dependent components and then enables the option buttons. A true
	 * result for FAN_CONTROL_V1 hides the v2 components. A true result for MISC_BITS_V2 hides the
	 * 2G-only set and shows the 1G-only set, so exactly one of those two sets is ever visible.
	 */
	public void setCapability()
	{
		ECU ecu = Environment.getECU();

		// V2 ECUs
		boolean displayV2Components = true;
		if(ecu.hasReadCapability(ECU.FAN_CONTROL_V1_CAPABILITY_MASK, true))
			displayV2Components = false;
		setComponentsVisible(v2Components, displayV2Components);

		boolean display2GComponents = true;
		if(ecu.hasReadCapability(ECU.MISC_BITS_V2_CAPABILITY_MASK, false))
			display2GComponents = false;
		setComponentsVisible(twoGOnlyComponents, display2GComponents);
		setComponentsVisible(oneGOnlyComponents, !display2GComponents);
		
		// Enables the thirteen option buttons listed in setEnabledAll; the four injector buttons
		// are not part of that list.
		setEnabledAll(true);
	}

	private static void setComponentsVisible(Vector components, boolean visible)
	{
		for(Enumeration enumerator = components.elements(); enumerator.hasMoreElements();)
		{
			// Every element is cast to JComponent, so anything else stored in these sets would
			// throw ClassCastException here.
			JComponent comp = (JComponent) enumerator.nextElement();
			comp.setVisible(visible);
		}
	}


	// Miscellaneous
	JToggleButton fuelPumpBtn = new JToggleButton("Fuel Pump");
	/**
	 * Field names and labels differ in places: fprBtn shows "FPS" and is driven by setFPR, while
	 * wgBtn shows "BCS" and is driven by setBCS.
	 */
	JToggleButton fansBtn = new JToggleButton("Fans");
	JToggleButton evapBtn = new JToggleButton("Evap");
	JToggleButton egrBtn = new JToggleButton("EGR");
	JToggleButton fprBtn = new JToggleButton("FPS");
	JToggleButton wgBtn = new JToggleButton("BCS");
	JToggleButton tmgBtn = new JToggleButton("GND Timing");
	JToggleButton diagBtn = new JToggleButton("GND Diag");
	JToggleButton casBtn = new JToggleButton("Invert CAS");
	JToggleButton fpsBtn = new JToggleButton("Normal FPS");
	JToggleButton frzBtn = new JToggleButton("Ignore IAT/Baro");
	JToggleButton clutchBtn = new JToggleButton("Invert Clutch");
	JToggleButton openloopBtn = new JToggleButton("Openloop");
	JToggleButton inj1Btn = new JToggleButton("Cyl 1");
	JToggleButton inj2Btn = new JToggleButton("Cyl 2");
	JToggleButton inj3Btn = new JToggleButton("Cyl 3");
	JToggleButton inj4Btn = new JToggleButton("Cyl 4");

	/**
	 * JToggleButton.setSelected does not fire an ActionEvent, so these setters only update the
	 * display and never trigger a write to the ECU.
	 */
	public void setFuelPump(boolean value)
	{
		fuelPumpBtn.setSelected(value);
	}

	public void setFans(boolean value)
	{
		fansBtn.setSelected(value);
	}

	public void setEvap(boolean value)
	{
		evapBtn.setSelected(value);
	}

	public void setEGR(boolean value)
	{
		egrBtn.setSelected(value);
	}

	public void setBCS(boolean value)
	{
		wgBtn.setSelected(value);
	}

	public void setFPR(boolean value)
	{
		fprBtn.setSelected(value);
	}

	public void setBaseTiming(boolean value)
	{
		tmgBtn.setSelected(value);
	}

	public void setDiagPin(boolean value)
	{
		diagBtn.setSelected(value);
	}

	public void setIATBaro(boolean value)
	{
		frzBtn.setSelected(value);
	}

	public void setFPS(boolean value)
	{
		fpsBtn.setSelected(value);
	}

	public void setInvertCAS(boolean value)
	{
		casBtn.setSelected(value);
	}

	public void setInvertClutch(boolean value)
	{
		clutchBtn.setSelected(value);
	}

	public void setOpenloop(boolean value)
	{
		openloopBtn.setSelected(value);
	}

	public void setInjMask(int value)
	{
		// The sense is inverted: a clear bit selects the button. For example, a value with only
		// INJ_CYL_2_MASK set leaves Cyl 2 unselected and Cyl 1, 3 and 4 selected.
		inj1Btn.setSelected((value & ECU.INJ_CYL_1_MASK) == 0);
		inj2Btn.setSelected((value & ECU.INJ_CYL_2_MASK) == 0);
		inj3Btn.setSelected((value & ECU.INJ_CYL_3_MASK) == 0);
		inj4Btn.setSelected((value & ECU.INJ_CYL_4_MASK) == 0);
	}

	void setEnabledAll(boolean value)
	{
		fuelPumpBtn.setEnabled(value);
		fansBtn.setEnabled(value);
		evapBtn.setEnabled(value);
		egrBtn.setEnabled(value);
		fprBtn.setEnabled(value);
		wgBtn.setEnabled(value);
		tmgBtn.setEnabled(value);
		diagBtn.setEnabled(value);
		casBtn.setEnabled(value);
		fpsBtn.setEnabled(value);
		frzBtn.setEnabled(value);
		clutchBtn.setEnabled(value);
		openloopBtn.setEnabled(value);
	}

	/**
	 * Swing has already flipped the toggle before this runs, so isSelected() inside the handlers
	 * is the state the user asked for. Sources that match no branch, such as doneBtn, do nothing
	 * here.
	 */
	public void actionPerformed(ActionEvent e)
	{
		Object source = e.getSource();

		try
		{
			if(source == fansBtn)
				doFans();
			else
			if(source == fuelPumpBtn)
				doFuelPump();
			else
			if(source == casBtn)
				doCAS();
			else
			if(source == frzBtn)
				doFreeze();
			else
			if(source == fpsBtn)
				doFPS();
			else
			if(source == tmgBtn)
				doTiming();
			else
			if(source == diagBtn)
				doDiag();
			else
			if (source == egrBtn)
				doEGR();
			else
			if (source == evapBtn)
				doEvap();
			else
			if (source == fprBtn)
				doFPR();
			else
			if (source == wgBtn)
				doWG();
			else
			if (source == clutchBtn)
				doClutch();
			else
			if (source == openloopBtn)
				doOpenloop();
			else
			if (source == inj1Btn)
				doInjMask(inj1Btn, ECU.INJ_CYL_1_MASK);
			else
			if (source == inj2Btn)
				doInjMask(inj2Btn, ECU.INJ_CYL_2_MASK);
			else
			if (source == inj3Btn)
				doInjMask(inj3Btn, ECU.INJ_CYL_3_MASK);
			else
			if (source == inj4Btn)
				doInjMask(inj4Btn, ECU.INJ_CYL_4_MASK);
		} catch (Exception ex)
		{
			// Any failure, whether a capability check, a read, a write or an array index, lands
			// here and is reported against the parent frame.
			CommandThread.handleECUException(ex, parentFrame);

			// Toggle back
			if (source instanceof javax.swing.JToggleButton)
			{
				javax.swing.JToggleButton tmpBtn = (javax.swing.JToggleButton) source;
				// Restores the selection the button had before the click. Since setSelected fires
				// no ActionEvent, this does not re-enter actionPerformed.
				tmpBtn.setSelected(!tmpBtn.isSelected());
			}
		}
	}

	void doFans() throws Exception
	{
		// The fans mask covers two bits. If either bit is set the fans count as on: with bits 0x01
		// and the button selected, currState equals reqState and nothing is written. Turning them
		// off clears both bits, and turning them on sets both.
		doMiscBits(fansBtn, 0x03);
	}

	void doCAS() throws Exception
	{
		doMiscBits(casBtn, 0x80);
	}

	void doClutch() throws Exception
	{
		doMiscBits(clutchBtn, 0x01);
	}

	void doOpenloop() throws Exception
	{
		doMiscBits(openloopBtn, 0x02);
	}

	void doFreeze() throws Exception
	{
		doMiscBits(frzBtn, 0x08);
	}

	void doFPS() throws Exception
	{
		// FPS is the one option stored in the N2O table rather than in the fan/misc bits.
		doN2OBits(fpsBtn, 0x40);
	}

	void doDiag() throws Exception
	{
		doMiscBits(diagBtn, 0x10);
	}

	void doTiming() throws Exception
	{
		doMiscBits(tmgBtn, 0x20);
	}

	/**
	 * Shared read-compare-write for the fan/misc bits byte. A write happens only when the masked
	 * bits disagree with the button, so a click that matches RAM sends nothing.
	 */
	void doMiscBits(AbstractButton btn, int bitmask) throws Exception
	{
		ECU ecu = Environment.getECU();

		ecu.checkWriteCapability(ECU.FAN_CONTROL_V1_CAPABILITY_MASK | ECU.MISC_BITS_V1_CAPABILITY_MASK | ECU.MISC_BITS_V2_CAPABILITY_MASK);
		int bits = ecu.getFanControlBits(false);		// Grab RAM copy
		boolean reqState = btn.isSelected();
		// Example: bits 0x25 with mask 0x20 and the button unselected gives currState true and
		// reqState false, so bits becomes 0x05 and is written.
		boolean currState = (bits & bitmask) != 0;
		// If button state doesn't match bits in RAM
		if(currState != reqState)
		{
			// Toggle bits
			if(currState)
				bits &= ~bitmask;
			else
				bits |= bitmask;
			// Write to RAM
			ecu.setFanControlBits(bits);
		}
	}

	/**
	 * Reads the whole N2O table, changes only bits in entry 5, and writes the whole table back, so
	 * all other entries keep the values just read.
	 */
	void doN2OBits(AbstractButton btn, int bitmask) throws Exception
	{
		ECU ecu = Environment.getECU();

		ecu.checkWriteCapability(ECU.N2O_V1_CAPABILITY_MASK | ECU.N2O_V2_CAPABILITY_MASK);
		int[] table = ecu.getN2OTable(false);
		boolean reqState = btn.isSelected();
		// Requires the table to have at least six entries; a shorter array throws, and
		// actionPerformed reverts the button.
		boolean currState = (table[5] & bitmask) != 0;
		// If button state doesn't match bits in RAM
		if(currState != reqState)
		{
			// Toggle bits
			if(currState)
				table[5] &= ~bitmask;
			else
				table[5] |= bitmask;
			// Write to RAM
			ecu.setN2OTable(table);
		}
	}

	void doFuelPump() throws Exception
	{
		doMiscTools(fuelPumpBtn, ECU.FUEL_PUMP_MISC_MASK);
	}

	void doEvap() throws Exception
	{
		doMiscTools(evapBtn, ECU.EVAP_SOLENOID_MISC_MASK);
	}

	void doEGR() throws Exception
	{
		doMiscTools(egrBtn, ECU.EGR_SOLENOID_MISC_MASK);
	}

	void doFPR() throws Exception
	{
		doMiscTools(fprBtn, ECU.FPR_SOLENOID_MISC_MASK);
	}

	void doWG() throws Exception
	{
		doMiscTools(wgBtn, ECU.WG_SOLENOID_MISC_MASK);
	}

	/**
	 * Same pattern as doMiscBits, but on entry 0 of the misc-tools array. The full array is
	 * written back, so the injector bits in entry 2 are preserved as read.
	 */
	void doMiscTools(AbstractButton btn, int bitmask) throws Exception
	{
		ECU ecu = Environment.getECU();

		ecu.checkWriteCapability(ECU.MISC_TOOLS_V1_CAPABILITY_MASK | ECU.MISC_TOOLS_V2_CAPABILITY_MASK);
		int[] bits = ecu.getMiscTools(false);		// Grab RAM copy
		boolean reqState = btn.isSelected();
		boolean currState = (bits[0] & bitmask) != 0;
		// If button state doesn't match bits in RAM
		if (currState != reqState)
		{
			// Toggle bits
			if (currState)
				bits[0] &= ~bitmask;
			else
				bits[0] |= bitmask;

			// Write to RAM
			ecu.setMiscTools(bits);
		}
	}

	void doInjMask(AbstractButton btn, int bitmask) throws Exception
	{
		ECU ecu = Environment.getECU();

		ecu.checkWriteCapability(ECU.MISC_TOOLS_V1_CAPABILITY_MASK | ECU.MISC_TOOLS_V2_CAPABILITY_MASK);
		int[] bits = ecu.getMiscTools(false);		// Grab RAM copy
		// Inverted relative to the other handlers: a selected cylinder button asks for its bit to
		// be clear. For example, a selected button while bits[2] has the mask set gives currState
		// true and reqState false, so the bit is cleared and written.
		boolean reqState = !btn.isSelected();
		boolean currState = (bits[2] & bitmask) != 0;
		// If button state doesn't match bits in RAM
		if (currState != reqState)
		{
			// Toggle bits
			if (currState)
				bits[2] &= ~bitmask;
			else
				bits[2] |= bitmask;

			// Write to RAM
			ecu.setMiscTools(bits);
		}
	}

	/**
	 * Handles only the Done button, which closes the dialog the same way as closing the window.
	 */
	ActionListener btnHandler = new ActionListener()
	{
		public void actionPerformed(ActionEvent e)
		{
			Object source = e.getSource();

			if (source == doneBtn)
			{
				returnValue = JOptionPane.CANCEL_OPTION;
				setVisible(false);
			}
		}
	};

	JButton doneBtn;
	JFrame parentFrame;

	/**
	 * Meaningful once the modal show() has returned.
	 */
	public int getCloseValue()
	{
		return returnValue;
	}

	/**
	 * Stays CLOSED_OPTION until the dialog has been closed once. Both close paths set CANCEL_OPTION.
	 */
	protected int returnValue = JOptionPane.CLOSED_OPTION;
}
