/*
 * Modal dialog with a 0–180 slider that sets how many seconds a GraphPanel shows. Slider units are
 * quarter-seconds up to position 80 (20 s) and whole seconds above that, up to 120 s at 180.
 * setGraphPanel maps the graph's current width onto this scale, and getMicroseconds maps it back.
 * Every slider change is pushed straight to the GraphPanel, so the graph follows the slider while
 * the dialog is open; OK and Cancel only set getCloseValue().
 */
package com.daldeno.dsmlink.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ScaleDialog extends JDialog {
	public ScaleDialog(JFrame f) {
		super(f, "Graph Scale", true /* modal */);

		parentFrame = f;

		JPanel centerPanel = new JPanel();

		centerPanel.setLayout(new BoxLayout(centerPanel, BoxLayout.X_AXIS));
		centerPanel.add(Box.createHorizontalGlue());

		JPanel sliderPanel = new JPanel();

		sliderPanel.setLayout(new BorderLayout(10, 10));
		sliderPanel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createEmptyBorder(5, 5, 5, 5), BorderFactory
						.createCompoundBorder(BorderFactory
								.createEtchedBorder(), BorderFactory
								.createEmptyBorder(10, 10, 10, 10))));
		centerPanel.add(sliderPanel);

		JLabel tmpLabel = new JLabel("View size (secs):", SwingConstants.CENTER);

		sliderPanel.add("North", tmpLabel);

		// The listener is added after this initial value, so building the slider does not reach
		// handleSliderChange before a graph is set.
		slider = new JSlider(SwingConstants.HORIZONTAL, 0, 180, 10);

		Hashtable labels = new Hashtable();

		// Keys are slider positions and texts are seconds: 40 shows 10 (40/4), and 100 shows 40
		// (100-60).
		labels.put(new Integer(1), new JLabel("1"));
		labels.put(new Integer(40), new JLabel("10"));
		labels.put(new Integer(80), new JLabel("20"));
		labels.put(new Integer(100), new JLabel("40"));
		labels.put(new Integer(120), new JLabel("60"));
		labels.put(new Integer(140), new JLabel("80"));
		labels.put(new Integer(160), new JLabel("100"));
		labels.put(new Integer(180), new JLabel("120"));

		slider.setLabelTable(labels);
		slider.setPaintLabels(true);
		slider.setPaintTicks(true);
		slider.setMajorTickSpacing(20);
		slider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				handleSliderChange(e);
			}
		});

		sliderPanel.add("Center", slider);

		centerPanel.add(Box.createHorizontalGlue());

		getContentPane().add(centerPanel, "Center");

		JPanel btnPanel = new JPanel();

		okBtn = new JButton("OK");
		cancelBtn = new JButton("Cancel");

		btnPanel.add(okBtn);
		btnPanel.add(cancelBtn);
		getContentPane().add(btnPanel, "South");
		pack();

		Point fp = f.getLocation();
		Dimension fd = f.getSize();
		Dimension md = getSize();

		// Widens the packed size by 11/8 (for example, 240 px becomes 330), and the centring below
		// uses the widened size.
		md.width = (md.width * 11) / 8;
		setSize(md);
		setLocation(fp.x + (fd.width - md.width) / 2, fp.y
				+ (fd.height - md.height) / 2);
		okBtn.addActionListener(btnHandler);
		cancelBtn.addActionListener(btnHandler);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// Closing the window records CLOSED_OPTION, which differs from Cancel's
				// CANCEL_OPTION.
				returnValue = JOptionPane.CLOSED_OPTION;
				setVisible(false);
			}
		});
	}

	GraphPanel gphPanel = null;

	/**
	 * Must run before the user moves the slider, because handleSliderChange dereferences gphPanel.
	 */
	public void setGraphPanel(GraphPanel gphPanel) {
		this.gphPanel = gphPanel;

		// Converts the width to rounded quarter-seconds, then compresses values above 80 by 4. For
		// example, 40,000,000 gives 160, then 80+80/4 = 100, which getMicroseconds turns back into
		// 40 s. Anything over 480 (120 s) is capped at 180.
		int seconds = (int) ((this.gphPanel.getLastXWidth()) / 250000.0f + 0.5f);

		if (seconds < 0) {
			seconds = 0;
		} else if (seconds > 80) {
			if (seconds <= 480) {
				seconds = 80 + (seconds - 80) / 4;
			} else {
				seconds = 180;
			}
		}

		// When the value changes, this fires the slider listener and pushes the rounded width back
		// to the graph.
		slider.setValue(seconds);
	}

	public void show() {
		slider.requestFocus();

		super.show();
	}

	void handleSliderChange(ChangeEvent e) {
		this.gphPanel.setDisplayXWidth(getMicroseconds());
	}

	/**
	 * Examples: 40 gives 10,000,000 µs, 80 gives 20,000,000, 81 gives 21,000,000, and 180 gives
	 * 120,000,000. Position 0 gives 250,000, the same as position 1.
	 */
	public float getMicroseconds() {
		int rawValue = slider.getValue();
		float microSeconds;

		if (rawValue < 1) {
			microSeconds = 250000;
		} else if (rawValue <= 80) {
			microSeconds = (rawValue / 4.0f) * 1000000f;
		} else if (rawValue <= 180) {
			microSeconds = (rawValue - 60) * 1000000f;
		} else {
			microSeconds = 120000000;
		}

		return microSeconds;
	}

	ActionListener btnHandler = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			Object source = e.getSource();

			if (source == okBtn) {
				returnValue = JOptionPane.OK_OPTION;
				setVisible(false);
			} else if (source == cancelBtn) {
				returnValue = JOptionPane.CANCEL_OPTION;
				setVisible(false);
			}
		}
	};

	JSlider slider;
	JButton okBtn;
	JButton cancelBtn;
	JFrame parentFrame;

	public int getCloseValue() {
		return returnValue;
	}

	protected int returnValue = JOptionPane.CLOSED_OPTION;
}
