/*
 * Shows the program options in a fixed-size modal dialog: a button row, and below a titled panel a
 * grid with five checkboxes followed by four rows of label, field and units. The caller loads
 * every value through the setters before showing it and reads them back through the getters
 * afterwards; the dialog keeps no option state of its own beyond its components. The two interval
 * fields are each checked by an IntRangeValidator on focus loss and on Enter, and their getters
 * check the text once more. The 1G and 2G buttons share a ButtonGroup so only one can be selected.
 */
package com.daldeno.dsmlink.gui;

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
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Modal dialog for the program options (Edit > Options). getCloseValue() is OK_OPTION after OK
 * and CANCEL_OPTION after Cancel or a window close.
 */
public class OptionsDialog extends JDialog
{
	public OptionsDialog (JFrame frame)
	{
		super(frame,"Options",true);

		parentFrame=frame;

		// Not resizable, so the size set by pack is the final size.
		setResizable(false);
		getContentPane().setLayout(new BorderLayout());

		JPanel btnPanel=new JPanel();
		okBtn=new JButton("OK");
		cancelBtn=new JButton("Cancel");
		btnPanel.add(okBtn);
		btnPanel.add(cancelBtn);
		getContentPane().add(btnPanel,BorderLayout.SOUTH);

		JPanel centerPanel=new JPanel(new GridBagLayout());
		addComponents(centerPanel);
		getContentPane().add(centerPanel,BorderLayout.CENTER);

		// No button is selected until setECUTypeSelection runs; with neither selected
		// getECUTypeSelection reports 2G.
		ButtonGroup typeGroup=new ButtonGroup();
		typeGroup.add(type1GBtn);
		typeGroup.add(type2GBtn);

		// pack runs before centring so getSize returns the laid-out size.
		pack();

		// Center the dialog in its parent frame
		Point parentLocation=parentFrame.getLocation();
		Dimension parentSize=parentFrame.getSize();
		Dimension dialogSize=getSize();
		// With the frame at y=50 and 600 high and the dialog 200 high, y is 50+(600-200)/2 = 250.
		setLocation(parentLocation.x+(parentSize.width-dialogSize.width)/2,
					parentLocation.y+(parentSize.height-dialogSize.height)/2);

		okBtn.addActionListener(btnHandler);
		cancelBtn.addActionListener(btnHandler);

		addWindowListener(new WindowAdapter() {
			public void windowClosing (WindowEvent e)
			{
				// Closing the window is reported as Cancel, the same as the Cancel button.
				returnValue=JOptionPane.CANCEL_OPTION;
				setVisible(false);
			}
		});
	}

	void addComponents (JPanel panel)
	{
		panel.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createEmptyBorder(5,3,5,3),
			BorderFactory.createCompoundBorder(
				BorderFactory.createEtchedBorder(),
				BorderFactory.createEmptyBorder(10,10,10,10))));

		// The checkboxes span the three columns; below them each row holds a right-aligned label,
		// its field and its units.
		GridBagConstraints constraints=new GridBagConstraints();
		constraints.gridx=0;
		constraints.gridwidth=3;
		constraints.anchor=GridBagConstraints.WEST;
		constraints.insets=new Insets(3,0,0,0);
		JCheckBox[] boxes={autoframeBox,autoNotesBox,autoECUCacheBox,blankBox,autoFilenameBox};
		for (int i=0; i<boxes.length; i++) {
			// The checkboxes take grid rows 0 to 4, one per box.
			constraints.gridy=i;
			panel.add(boxes[i],(GridBagConstraints)constraints.clone());
		}

		graphUpdateText.setHorizontalAlignment(JTextField.RIGHT);
		// Each validator listens for both focus loss and Enter in its field.
		graphUpdateText.addFocusListener(graphUpdateValidator);
		graphUpdateText.addActionListener(graphUpdateValidator);
		textUpdateText.setHorizontalAlignment(JTextField.RIGHT);
		textUpdateText.addFocusListener(textUpdateValidator);
		textUpdateText.addActionListener(textUpdateValidator);
		JPanel typePanel=new JPanel();
		typePanel.add(type1GBtn);
		typePanel.add(type2GBtn);

		// The field rows continue from row 5, right after the last checkbox row.
		addRow(panel,boxes.length,"Graph update every",graphUpdateText,"blocks");
		addRow(panel,boxes.length+1,"Text update every",textUpdateText,"blocks");
		addRow(panel,boxes.length+2,"Port",portCombo,"");
		addRow(panel,boxes.length+3,"ECU type",typePanel,"");
	}

	private void addRow (JPanel panel,int row,String label,JComponent field,String units)
	{
		GridBagConstraints constraints=new GridBagConstraints();
		constraints.gridy=row;
		constraints.gridx=0;
		constraints.insets=new Insets(3,0,0,10);
		constraints.anchor=GridBagConstraints.EAST;
		// The label is right-aligned with a 10 pixel gap before its field.
		panel.add(new JLabel(label),constraints);

		// Each cell gets a fresh clone so changing the column, insets and anchor does not alter
		// the constraints already handed to the previous cell.
		constraints = (GridBagConstraints)constraints.clone();
		constraints.gridx=1;
		constraints.insets=new Insets(3,0,0,0);
		constraints.anchor=GridBagConstraints.WEST;
		panel.add(field,constraints);

		constraints = (GridBagConstraints)constraints.clone();
		constraints.gridx=2;
		constraints.insets=new Insets(3,5,0,0);
		// An empty units string still adds a label, keeping three cells in every row.
		panel.add(new JLabel(units),constraints);
	}

	public void setAutoframeOnCapture (boolean value) { autoframeBox.setSelected(value); }
	public boolean getAutoframeOnCapture () { return autoframeBox.isSelected(); }
	public void setAutoNotesOnCapture (boolean value) { autoNotesBox.setSelected(value); }
	public boolean getAutoNotesOnCapture () { return autoNotesBox.isSelected(); }
	public void setAutoECUCache (boolean value) { autoECUCacheBox.setSelected(value); }
	public boolean getAutoECUCache () { return autoECUCacheBox.isSelected(); }
	public void setBlankOnCapture (boolean value) { blankBox.setSelected(value); }
	public boolean getBlankOnCapture () { return blankBox.isSelected(); }
	public void setAutoFilenameOnCapture (boolean value) { autoFilenameBox.setSelected(value); }
	public boolean getAutoFilenameOnCapture () { return autoFilenameBox.isSelected(); }

	public void setGraphUpdate (String value)
	{
		// The value must be a decimal integer, or Integer.parseInt throws NumberFormatException.
		graphUpdateValidator.setValueInt(Integer.parseInt(value));
	}

	/**
	 * The text passes the validator here too, since OK can be pressed while the field still holds
	 * the unchecked text.
	 */
	public String getGraphUpdate ()
	{
		// The validator gets the last accepted number, as text, together with the field's current
		// text.
		return graphUpdateValidator.validateText(Integer.toString(graphUpdateValidator.origInt),graphUpdateText.getText());
	}

	public void setTextUpdate (String value)
	{
		textUpdateValidator.setValueInt(Integer.parseInt(value));
	}

	public String getTextUpdate ()
	{
		return textUpdateValidator.validateText(Integer.toString(textUpdateValidator.origInt),textUpdateText.getText());
	}

	/**
	 * A null list leaves the combo empty, and getSelectedPort then returns null.
	 */
	public void setPortList (ArrayList ports,int selectedIndex)
	{
		// The combo is emptied first, so repeated calls replace the list rather than extend it.
		portCombo.removeAllItems();
		if (ports != null) {
			for (int i=0; i<ports.size(); i++)
				portCombo.addItem(ports.get(i));
		}
		// An index at or past the item count is ignored; -1 clears the selection, and
		// getSelectedPort then returns null.
		if (selectedIndex < portCombo.getItemCount())
			portCombo.setSelectedIndex(selectedIndex);
	}

	public String getSelectedPort ()
	{
		// The cast expects the port list to hold Strings.
		return (String)portCombo.getSelectedItem();
	}

	public void setECUTypeSelection (String value)
	{
		// Any value other than "1G" selects 2G; a null value throws NullPointerException.
		if (value.equals("1G"))
			type1GBtn.setSelected(true);
		else
			type2GBtn.setSelected(true);
	}

	public String getECUTypeSelection ()
	{
		return type1GBtn.isSelected() ? "1G" : "2G";
	}

	JCheckBox autoframeBox=new JCheckBox("Autoframe on capture");
	JCheckBox autoNotesBox=new JCheckBox("Auto notes on capture");
	JCheckBox autoECUCacheBox=new JCheckBox("Cache ECU settings when going online");
	JCheckBox blankBox=new JCheckBox("Blank display while capturing");
	JCheckBox autoFilenameBox=new JCheckBox("Automatic filename on capture");
	JTextField graphUpdateText=new FixedField(3);
	JTextField textUpdateText=new FixedField(3);
	JComboBox portCombo=new JComboBox();
	JRadioButton type1GBtn=new JRadioButton("1G");
	JRadioButton type2GBtn=new JRadioButton("2G");

	/**
	 * Environment keeps both intervals in 1..100.
	 */
	TextFieldValidator graphUpdateValidator=new IntRangeValidator(graphUpdateText,1,100);
	/**
	 * Both interval fields accept whole numbers from 1 to 100.
	 */
	TextFieldValidator textUpdateValidator=new IntRangeValidator(textUpdateText,1,100);

	ActionListener btnHandler=new ActionListener() {
		public void actionPerformed (ActionEvent e)
		{
			Object source = e.getSource();
			// OK and Cancel only hide the dialog and record the choice; no value is applied here.
			if (source == okBtn) {
				returnValue = JOptionPane.OK_OPTION;
				setVisible(false);
			}
			else if (source == cancelBtn) {
				returnValue = JOptionPane.CANCEL_OPTION;
				setVisible(false);
			}
		}
	};

	JButton okBtn;
	JButton cancelBtn;
	JFrame parentFrame;

	public int getCloseValue()
	{
		return returnValue;
	}

	/**
	 * Reads as Cancel until OK is pressed.
	 */
	protected int returnValue = JOptionPane.CANCEL_OPTION;
}
