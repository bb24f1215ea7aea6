/*
 * Lays out two labelled, scrolling lists side by side in a GridBagLayout, with a vertical button
 * column between them. It exposes both lists and their DefaultListModel instances so callers can
 * fill them. Callers supply the buttons through addButtonComponent, and the panel itself moves no
 * items between the lists.
 */
package com.daldeno.dsmlink.gui;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/** A panel containing two lists and buttons for managing them. */
public class DoubleListPanel extends JPanel {

    /**
     * Created in the constructor with a vertical BoxLayout, so components passed to
     * addButtonComponent stack top to bottom in call order.
     */
    protected JPanel btnPanel;
    protected JList leftList, rightList;

    /** Adds specified component to the button panel */
    public void addButtonComponent(Component _c) {
        btnPanel.add(_c);		
    }

    /** Creates a new DoubleListPanel with the given list labels */
    public DoubleListPanel(String _leftLabelText, String _rightLabelText) {
        GridBagLayout gb = new GridBagLayout();
        GridBagConstraints gc;
        setLayout(gb);
        JLabel lbl = new JLabel(_leftLabelText);
        lbl.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(),
                BorderFactory.createEmptyBorder(5,5,5,5)));					 							 	
        gc = new GridBagConstraints();
        gc.gridx = 0;
        gc.gridy = 0;
        gc.gridwidth = 1;
        gc.gridheight = 1;
        gc.weightx = 1;
        // Row 0 gets weighty 0 so the labels keep their height and all extra vertical space goes
        // to the list row.
        gc.weighty = 0;		
        gc.anchor = GridBagConstraints.WEST;
        gc.fill= GridBagConstraints.HORIZONTAL;
        gb.setConstraints(lbl, gc);		
        add(lbl);
        // leftListModel is already set here because field initializers run before the constructor
        // body, even though the fields are declared further down.
        leftList = new JList(leftListModel);
        JScrollPane listPane = new JScrollPane(leftList);		
        gc.gridy = 1;
        gc.weighty = 1;
        gc.anchor = GridBagConstraints.CENTER;
        gc.fill = GridBagConstraints.BOTH;
        gb.setConstraints(listPane, gc);		
        add(listPane);

        btnPanel = new JPanel();		
        btnPanel.setLayout(new BoxLayout(btnPanel, BoxLayout.Y_AXIS));
        btnPanel.setBorder(BorderFactory.createEmptyBorder(0,5,0,5));
        gc.gridx = 1;		
        gc.gridy = 1;
        // weightx 0 keeps the button column at its preferred width, so extra width is split
        // equally between the two list columns, which each have weightx 1.
        gc.weightx = 0;
        gc.weighty = 1;
        gc.anchor = GridBagConstraints.CENTER;
        gc.fill = GridBagConstraints.HORIZONTAL;
        gb.setConstraints(btnPanel, gc);
        add(btnPanel);

        lbl = new JLabel(_rightLabelText);
        lbl.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(),
                BorderFactory.createEmptyBorder(5,5,5,5)));					 							 	
        // A fresh constraints object resets every field to its default, so nothing set for the
        // button panel carries over to the right column.
        gc = new GridBagConstraints();
        gc.gridx = 2;
        gc.gridy = 0;
        gc.weightx = 1;
        gc.weighty = 0;
        gc.anchor = GridBagConstraints.WEST;
        gc.fill= GridBagConstraints.HORIZONTAL;
        gb.setConstraints(lbl, gc);		
        add(lbl);
        rightList = new JList(rightListModel);		
        listPane = new JScrollPane(rightList);		
        gc.gridy = 1;
        gc.weighty = 1;
        gc.anchor = GridBagConstraints.CENTER;
        gc.fill = GridBagConstraints.BOTH;
        gb.setConstraints(listPane, gc);		
        add(listPane);		

    }

    /** Returns the left list in the panel */
    public JList getLeftList() { return leftList; }

    /** Returns the right list in the panel */
    public JList getRightList() { return rightList; }

    /** Returns the left list model */
    public DefaultListModel	getLeftListModel() { return leftListModel; }

    /** Returns the right list model */
    public DefaultListModel	getRightListModel() { return rightListModel; }

    protected DefaultListModel leftListModel = new DefaultListModel();
    protected DefaultListModel rightListModel = new DefaultListModel();
}
