/*
 * Builds and runs a modal fuel-trim editor with sixteen vertical column sliders from -40 to +30
 * percent, a global slider from -75 to 0 percent, and a dead-time text field. Callers load values
 * through setValue, setDeadTime and setCapability, then call show, which blocks until OK, Cancel
 * or a window close hides the dialog. After that they read getCloseValue, getValue and
 * getDeadTime. All seventeen sliders share one change listener and one focus listener; these echo
 * the active slider's value in the percent label and recompute the per-column target ratio labels
 * from the top fuel map chosen by setCapability.
 */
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
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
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
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Modal dialog with 16 per-column fuel sliders (sliders[0..15]) and one global slider in
 * sliders[16]. getCloseValue() is OK_OPTION after OK, CANCEL_OPTION after Cancel, and
 * CLOSED_OPTION if the window was closed or the dialog has not yet been closed.
 */
public class FuelDialog extends JDialog
{
	public FuelDialog (JFrame frame)
	{
		// The true flag makes the dialog modal, so show does not return until setVisible(false) is
		// called by a button handler or the close handler.
		super(frame,"Fuel Adjustment",true);
		
		parentFrame=frame;
		
		JPanel btnPanel=new JPanel();
		okBtn=new JButton("OK");
		cancelBtn=new JButton("Cancel");
		zeroBtn=new JButton("Zero");
		btnPanel.add(okBtn);
		btnPanel.add(cancelBtn);
		btnPanel.add(zeroBtn);
		
		estimateCheckBox=new JCheckBox();
		estimateCheckBox.setToolTipText("Displays target A/F ratio.  Estimated value only!");
		estimateCheckBox.setSelected(Environment.displayEstimatedValues());
		// Toggling the box shows or hides every target ratio label and stores the choice in
		// Environment, which also supplies the initial state of the box and the labels below.
		estimateCheckBox.addChangeListener(new ChangeListener() {
			public void stateChanged (ChangeEvent event)
			{
				for (int i=0;i<targetRatioLabels.length;i++) {
					targetRatioLabels[i].setVisible(estimateCheckBox.isSelected());
					Environment.setDisplayEstimatedValues(estimateCheckBox.isSelected());
				}
			}
		});
		
		JPanel outerBtnPanel=new JPanel();
		outerBtnPanel.setLayout(new BorderLayout());
		outerBtnPanel.add(btnPanel,BorderLayout.CENTER);
		outerBtnPanel.add(estimateCheckBox,BorderLayout.EAST);
		
		JPanel outerSliderPanel=new JPanel();
		outerSliderPanel.setLayout(new BoxLayout(outerSliderPanel,BoxLayout.X_AXIS));
		outerSliderPanel.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createEtchedBorder(),
			BorderFactory.createEmptyBorder(2,0,2,0)));

		// Builds only the sixteen column sliders; the last array slot is filled by the global
		// slider created further down.
		for (int i=0;i<sliders.length-1;i++) {
			JSlider slider=new JSlider(JSlider.VERTICAL,-40,30,0);
			slider.addChangeListener(sliderChangeListener);
			slider.addFocusListener(sliderFocusListener);
			sliders[i]=slider;
			String borderLabel;
			
			JLabel targetRatioLabel=new JLabel("-");
			targetRatioLabels[i]=targetRatioLabel;
			targetRatioLabel.setVisible(Environment.displayEstimatedValues());
			targetRatioLabel.setAlignmentX(0.5f);
			targetRatioLabel.setForeground(Color.gray);
			targetRatioLabel.setToolTipText("Target A/F ratios.  Estimated values only!");
			
			// Odd columns carry the rpm headings, with odd i mapped to (i+1)/2 thousand: i=1 gives
			// 1K, i=7 gives the wider 4K rpm, and i=15 gives 8K. Even columns get a dash heading
			// and black ratio text instead of grey.
			if ((i&1)==1) {
				if (i==7) {
					targetRatioLabel.setAlignmentX(1.0f);
					borderLabel="4K rpm";
				}
				else
					borderLabel=new StringBuffer((i+1)/2 + "").append("") +
						"K";
				slider.setPaintTicks(false);
			}
			else {
				targetRatioLabel.setForeground(Color.black);
				borderLabel="-";
			}
			slider.setBorder(BorderFactory.createTitledBorder(
					BorderFactory.createEmptyBorder(),
					borderLabel,
					TitledBorder.CENTER,TitledBorder.TOP));
			slider.setSnapToTicks(true);
			
			// Column 7 alone paints the shared scale, with ticks every percent and major ticks and
			// labels every 5 from -40 to +30. Zero shows as 0 % and positive values get a leading
			// plus, so 10 becomes +10.
			if (i==7) {
				Hashtable labels=new Hashtable();
				for (int cnt=-40;cnt<=30;cnt+=5) {
					String numText;
					if (cnt==0)
						numText=" 0 %";
					else {
						numText=cnt+"";
						if (cnt>0)
							numText="+"+numText;
					}
					labels.put(new Integer(cnt),new JLabel(numText));
				}
				slider.setLabelTable(labels);
				slider.setPaintLabels(true);
				slider.setPaintTicks(true);
				slider.setMajorTickSpacing(5);
				slider.setMinorTickSpacing(1);
				slider.setSnapToTicks(true);
			}
			
			JPanel singleSliderPanel=new JPanel();
			singleSliderPanel.setLayout(new BoxLayout(singleSliderPanel,BoxLayout.Y_AXIS));
			singleSliderPanel.add(slider);
			singleSliderPanel.add(targetRatioLabel);
			// Each column is followed by a 4-pixel strut and glue, so extra width is spread
			// between the columns.
			outerSliderPanel.add(singleSliderPanel);
			outerSliderPanel.add(Box.createHorizontalStrut(4));
			outerSliderPanel.add(Box.createHorizontalGlue());
		}
		
		JPanel outerGlobalPanel=new JPanel();
		outerGlobalPanel.setLayout(new BorderLayout());
		
		JPanel deadTimePanel=new JPanel();
		deadTimePanel.setLayout(new BorderLayout());
		deadTimePanel.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createEtchedBorder(),
			BorderFactory.createEmptyBorder(2,2,2,2)));
		JLabel deadTimeLabel=new JLabel("Dead time");
		deadTimeLabel.setHorizontalAlignment(JLabel.CENTER);
		deadTimePanel.add(BorderLayout.NORTH,deadTimeLabel);
		JPanel deadTimeSubPanel=new JPanel();
		deadTimeSubPanel.setLayout(new BorderLayout(2,0));
		deadTimeText.setHorizontalAlignment(JTextField.RIGHT);
		deadTimeText.addFocusListener(deadTimeValidator);
		deadTimeText.addActionListener(deadTimeValidator);
		deadTimeSubPanel.add(BorderLayout.CENTER,deadTimeText);
		char microChar=(char)0xb5;
		deadTimeSubPanel.add(BorderLayout.EAST,new JLabel(microChar + "s"));
		deadTimePanel.add(BorderLayout.SOUTH,deadTimeSubPanel);
		
		JPanel pctPanel=new JPanel();
		pctPanel.setLayout(new BorderLayout());
		pctPanel.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createEtchedBorder(),
			BorderFactory.createEmptyBorder(2,0,2,2)));
		pctLbl=new JLabel("%");
		pctLbl.setHorizontalAlignment(JLabel.RIGHT);
		JLabel tmpPctLbl=new JLabel(" Val: ");
		pctPanel.add(tmpPctLbl,BorderLayout.WEST);
		pctPanel.add(pctLbl,BorderLayout.CENTER);
		
		// The global slider is stored in slot 16 and uses the same listeners, so it also drives
		// the percent label. Its value does not enter the target ratio calculation.
		JSlider globalSlider=new JSlider(JSlider.VERTICAL,-75,0,0);
		globalSlider.addChangeListener(sliderChangeListener);
		globalSlider.addFocusListener(sliderFocusListener);
		sliders[sliders.length-1]=globalSlider;
		globalSlider.setPaintTicks(true);
		globalSlider.setMajorTickSpacing(5);
		globalSlider.setMinorTickSpacing(1);
		globalSlider.setSnapToTicks(true);
		globalSlider.setBorder(BorderFactory.createTitledBorder(
			BorderFactory.createEtchedBorder(),
			"Global",
			TitledBorder.CENTER,TitledBorder.TOP));

		Hashtable labels=new Hashtable();
		for (int cnt=-75;cnt<=0;cnt+=5) {
			String numText;
			if (cnt==0)
				numText=" 0 %";
			else
				numText=cnt+"";
			labels.put(new Integer(cnt),new JLabel(numText));
		}
		globalSlider.setLabelTable(labels);
		globalSlider.setPaintLabels(true);
		
		outerGlobalPanel.add(BorderLayout.NORTH,pctPanel);
		outerGlobalPanel.add(BorderLayout.CENTER,globalSlider);
		outerGlobalPanel.add(BorderLayout.SOUTH,deadTimePanel);
		
		getContentPane().add(outerBtnPanel,BorderLayout.SOUTH);
		getContentPane().add(outerSliderPanel,BorderLayout.CENTER);
		getContentPane().add(outerGlobalPanel,BorderLayout.EAST);
		
		// pack must run before the size is read. The height is then enlarged by a quarter, so 400
		// becomes 500. Centring a 600-wide dialog on a frame at x=100 that is 800 wide places it
		// at x=200.
		pack();

		// Center the dialog in its parent frame
		Point parentLocation=frame.getLocation();
		Dimension parentSize=frame.getSize();
		Dimension dialogSize=getSize();
	    dialogSize.height=dialogSize.height*5/4;
		setSize(dialogSize);
		setLocation(parentLocation.x+(parentSize.width-dialogSize.width)/2,
					parentLocation.y+(parentSize.height-dialogSize.height)/2);

		okBtn.addActionListener(btnHandler);
		cancelBtn.addActionListener(btnHandler);
		zeroBtn.addActionListener(btnHandler);
		
		// Closing the window records CLOSED_OPTION and only hides the dialog, so its values can
		// still be read and it can be shown again.
		addWindowListener(new WindowAdapter() {
			public void windowClosing (WindowEvent e)
			{
				returnValue=JOptionPane.CLOSED_OPTION;
				setVisible(false);
			}
		});
	}
	
	/**
	 * Relabels the OK button as COPY TO ECU when the ECU reports loaded data, then asks for focus
	 * on the first column before the modal show blocks.
	 */
	public void show()
	{
		ECU ecu = Environment.getECU();
		if (ecu.isLoadedData())
			okBtn.setText("COPY TO ECU");
		else
			okBtn.setText("OK");

		sliders[0].requestFocus();
		super.show();
	}
	
	/**
	 * Fires for user drags and for programmatic setValue calls alike, so the percent label shows
	 * whichever slider changed last.
	 */
	ChangeListener sliderChangeListener=new ChangeListener() {

		public void stateChanged(ChangeEvent evt)
		{
			JSlider slider = (JSlider) evt.getSource();
			pctLbl.setText(slider.getValue() + "%");
			updateTargetRatioLabels();
		}
	};
	
	/**
	 * Each column's ratio is the map value divided by one plus the slider percent. With the 2G
	 * map, column 0 at +10 gives 12.70/1.10 = 11.545..., cut to four characters as 11.5. Column 8
	 * at +10 gives 8.727..., cut to 8.72 and then, being under 10, to three characters as 8.7.
	 */
	private void updateTargetRatioLabels()
	{
		double topFuelMap[]=is2GECU? topFuelMap2G : topFuelMap1G;
		for (int i=0;i<sliders.length-1;i++) {
			double numAFRatio=topFuelMap[i]/(1+(double)sliders[i].getValue()/100);
			String strAFRatio=Double.toString(numAFRatio);
			if (strAFRatio.length()>4)
				strAFRatio=strAFRatio.substring(0,4);
			if (numAFRatio<10)
				strAFRatio=strAFRatio.substring(0,3);
			targetRatioLabels[i].setText(strAFRatio);
		}
	}
	

	/**
	 * Base ratios used when is2GECU is true; entry i belongs to column slider i.
	 */
	double[] topFuelMap2G =
	{
		12.70,12.70,12.70,11.80,10.30,10.30,10.20,10.00,9.60,9.60,9.60,9.60,9.50,9.50,9.50,9.50
	};
	/**
	 * Base ratios used when is2GECU is false, indexed like the 2G map.
	 */
	double[] topFuelMap1G =
	{
		12.00,12.40,12.40,11.30,10.40,10.30,10.20,9.60,9.50,9.40,9.50,9.40,9.40,9.50,9.50,9.50
	};
	
	FocusListener sliderFocusListener=new FocusListener() {
		public void focusGained(FocusEvent evt)
		{
			JSlider slider=(JSlider)evt.getSource();
			pctLbl.setText(slider.getValue() + "%");
			updateTargetRatioLabels();
		}
		
		// Leaving a slider blanks the value, so the label never shows a slider that no longer has
		// focus.
		public void focusLost(FocusEvent evt)
		{
			pctLbl.setText("%");
		}
	};
	
	ActionListener btnHandler=new ActionListener() {
		public void actionPerformed (ActionEvent e)
		{
			Object source = e.getSource();
			// OK and Cancel record the result and hide the dialog, which returns control to the
			// caller of show.
			if (source == okBtn) {
				returnValue = JOptionPane.OK_OPTION;
				setVisible(false);
			}
			else if (source == cancelBtn) {
				returnValue = JOptionPane.CANCEL_OPTION;
				setVisible(false);
			}
			else if (source == zeroBtn) {
				for (int i=0;i<sliders.length-1;i++)
					sliders[i].setValue(0);
			}
		}
	};
	
	JButton okBtn;
	JButton cancelBtn;
	JButton zeroBtn;
	JLabel pctLbl;
	JCheckBox estimateCheckBox;
	/**
	 * Selects the 2G map until setCapability runs.
	 */
	boolean is2GECU=true;

	/**
	 * Shifts every column by how far upperSlider moved since the last recorded offset, so a move
	 * from 5 to 8 adds 3 to each column. Nothing is done while offsetUpdate is set.
	 */
	void handleOffsetChange ()
	{
		if (offsetUpdate)
			return;
			
		int diff=upperSlider.getValue()-lastOffset;
		
		for (int i=0;i<sliders.length-1;i++) {
			setValue(i,getValue(i)+diff);
		}
		
		lastOffset=upperSlider.getValue();
	}
	
	boolean offsetUpdate=false;
	int lastOffset;
	/**
	 * Records value as the baseline for the next offset change, with offsetUpdate raised around
	 * the assignment.
	 */
	public void setOffsetValue (int value)
	{
		offsetUpdate=true;
		lastOffset=value;
		offsetUpdate=false;
	}
	
	/**
	 * Reads the ID from the ECU and falls back to the dataset's table of contents when that gives
	 * 0. Bit 0x10 set selects the 1G map and checkbox text; otherwise 2G is used. Ratio labels
	 * keep their old text until the next slider change or setValue call. The declared IOException
	 * is passed on to the caller.
	 */
	public void setCapability() throws IOException
	{
		ECU ecu = Environment.getECU();
		int ecuID=ecu.getECUID(false);
		if (ecuID==0) {
			Dataset dataset=Dataset.getInstance();
			ecuID=dataset.getTOC().getECUID();
		}
		
		if ((ecuID&0x10)!=0) {
			estimateCheckBox.setText("Show 1G estimates");
			is2GECU=false;
		}
		else {
			estimateCheckBox.setText("Show 2G estimates");
			is2GECU=true;
		}
	}
	
	/**
	 * JSlider clamps out-of-range values to the slider's own range, so 50 on a column becomes 30.
	 * It fires no change event when the value is unchanged, so the labels are refreshed
	 * explicitly.
	 */
	public void setValue (int index,int value)
	{
		sliders[index].setValue(value);
		updateTargetRatioLabels();
	}
	
	public int getValue (int index)
	{
		return sliders[index].getValue();
	}
	
	public void setDeadTime (int deadTime)
	{
		deadTimeValidator.setValueInt(deadTime);
	}
	
	public int getDeadTime ()
	{
		return deadTimeValidator.getValueInt();
	}
	
	JFrame parentFrame;
	/**
	 * Slots 0 to 15 hold the column sliders and slot 16 holds the global slider; loops bounded by
	 * sliders.length-1 skip the global one.
	 */
	JSlider[] sliders=new JSlider[17];
	JSlider upperSlider;
	JTextField deadTimeText=new JTextField();
	JLabel[] targetRatioLabels=new JLabel[16];
	
	TextFieldValidator deadTimeValidator=new TextFieldValidator(deadTimeText)
	{
		// Input that does not parse, including numbers beyond int range, restores the previous
		// text. Otherwise the value is rounded to a multiple of 15 and clamped to 0..3000. For
		// example, 37 gives 2.467+0.5 truncated to 2, so 30; -10 truncates to 0; 3020 rounds to
		// 3015 and is clamped to 3000.
		public String validateText(String origText,String newText)
		{
			int val;
			try { val=Integer.parseInt(newText); }
			catch (Exception e) { return origText; }
			
			// Round to the nearest multiple of 15
			val=(int)(val/15.0f+0.5f);
			val*=15;
			
			if (val<0)
				val=0;
			else if (val>3000)
				val=3000;
			
			return Integer.toString(val);
		}
	};
	
	public int getCloseValue()
	{
		return returnValue;
	}

	/**
	 * show never resets this field, so a reused dialog reports its last result until a button or
	 * the close handler sets a new one.
	 */
	protected int returnValue = JOptionPane.CLOSED_OPTION;

} // end of class
