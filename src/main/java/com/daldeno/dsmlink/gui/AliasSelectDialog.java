/*
 * Modal list picker. A caller sets the header text and the string options, then calls show(),
 * which sizes and centres the dialog, selects the first entry and blocks until OK, Cancel or the
 * window close hides it. Afterwards the caller reads getCloseValue() and getSelectedIndex().
 */
package com.daldeno.dsmlink.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class AliasSelectDialog
	extends JDialog
{

	private Frame parentFrame;

	/**
	 * Constructor
	 */
	public AliasSelectDialog(Frame f)
	{
		// The title stays fixed; only the header label is changed later.
		super(f, "notitle", true);

		parentFrame = f;
		// build GUI
		getContentPane().add(buildNPanel(), BorderLayout.NORTH);
		getContentPane().add(buildSPanel(), BorderLayout.SOUTH);

      //Register a listener for the window-closing event.
       addWindowListener(new WindowAdapter() {
          public void windowClosing(WindowEvent e)
		  {
			// Unlike the buttons, closing the window reports CLOSED_OPTION.
			returnValue = JOptionPane.CLOSED_OPTION;
			setVisible(false);
          }
        });
	}

	private JPanel buildNPanel()
	{
		JPanel nPanel = new JPanel(new BorderLayout());
		nPanel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
		headerLabel.setBorder(BorderFactory.createCompoundBorder(
								BorderFactory.createEtchedBorder(),
								BorderFactory.createEmptyBorder(5,5,5,5)));
		nPanel.add(headerLabel, BorderLayout.NORTH);
		nPanel.add(buildListPane(), BorderLayout.SOUTH);
		return nPanel;
	}

	private JPanel buildSPanel()
	{
		JPanel btnPanel = new JPanel();
		okBtn = new JButton("OK");
		cancelBtn = new JButton("Cancel");
		btnPanel.add(okBtn);
		btnPanel.add(cancelBtn);
		btnPanel.setBorder(BorderFactory.createEmptyBorder(5,0,0,0));

		okBtn.addActionListener(btnHandler);
		cancelBtn.addActionListener(btnHandler);

		return btnPanel;
	}

	/**
	 * builds scroll pane for list area
	 */
	private JComponent buildListPane()
	{
		// Six rows are shown before the list scrolls.
		list.setVisibleRowCount(6);
		JScrollPane tmpListPane = new JScrollPane(list);
		return tmpListPane;
	}

	public void show()
	{
		// Sizing happens here rather than in the constructor, so it accounts for the header and
		// options set after construction.
		pack();

	  // center over parent GUI
	  Point fp = parentFrame.getLocation();
      Dimension fd = parentFrame.getSize();
      Dimension md = getSize();
      // Widens the packed size by a quarter, e.g. 200 becomes 250, and centring then uses that
      // width.
      md.width = md.width * 5/4;
      setSize(md);
      this.setLocation(fp.x +(fd.width - md.width)/2, fp.y + (fd.height - md.height)/2);

	  // show the dialog
	  list.setSelectedIndex(0);
	  // The first entry was selected just before this; with an empty list JList ignores index 0,
	  // and getSelectedIndex then returns -1. Because the dialog is modal, this call blocks until
	  // a handler hides it.
	  super.show();
	}

	public int getSelectedIndex()
	{
		// The selection is kept even after Cancel or close, so check getCloseValue first.
		return list.getSelectedIndex();
	}

	// private data
	private DefaultListModel listModel = new DefaultListModel();
	private JList list = new JList(listModel);
	private JButton okBtn;
	private JButton cancelBtn;

  public int getCloseValue() {
    return returnValue;
  }

  protected int returnValue = JOptionPane.CLOSED_OPTION;

   ActionListener btnHandler = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			Object source = e.getSource();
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

	public void setHeaderLabel(String newText)
	{
		headerLabel.setText(newText);
        // validate lays the dialog out again after the label text changes size.
        validate();
	}

	private JLabel headerLabel = new JLabel("unset");

	public void setListOptions(ArrayList options)
	{
		// Clearing first makes each call replace the options instead of appending to them.
		listModel.removeAllElements();

		for(int i=0; i<options.size(); i++)
		{
			// Each element is cast to String, so a non-String entry throws ClassCastException.
			listModel.addElement((String)options.get(i));
		}
	}
}
