package com.daldeno.dsmlink.gui;

import com.daldeno.dsmlink.CommandHandler;
import com.daldeno.dsmlink.data.CalcProps;
import com.daldeno.dsmlink.data.Calcset;
import com.daldeno.dsmlink.data.Datablock;
import com.daldeno.dsmlink.data.Dataset;
import com.daldeno.dsmlink.data.DisplayDesc;
import com.daldeno.dsmlink.data.Environment;
import com.daldeno.dsmlink.event.CalcsetEvent;
import com.daldeno.dsmlink.event.CalcsetListener;
import com.daldeno.dsmlink.gui.graph.FuncDesc;
import com.daldeno.dsmlink.gui.graph.Graph;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The graph view of the main window: the graph of the Calcset's displays, a time slider whose
 * value is the index of the current block, and a legend with one line, name and value per display.
 * Display i is column i+1 of a block; column 0 is the time in microseconds.
 */
public class GraphPanel extends JPanel implements CalcsetListener
{
	public GraphPanel(CommandHandler handler)
	{
		super(new BorderLayout());

		graph = new Graph(model);
		graph.setXInd(0);
		lastXWidth = Environment.getGraphXScale();
		graph.setXWidth(lastXWidth);
		graph.setUpdateInterval(Environment.getGraphUpdateInt());
		textUpdateInterval = Environment.getTextUpdateInt();
		graph.setGraphBackground(new Color(Environment.getBackgroundRGB()));
		graph.setPenWidth(Environment.getPenWidth());

		timeSlider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				showIndex(timeSlider.getValue());
			}
		});
		if (Environment.getMouseScroll()) {
			graph.addMouseWheelListener(new MouseWheelListener() {
				public void mouseWheelMoved(MouseWheelEvent e) {
					timeSlider.setValue(timeSlider.getValue() + e.getWheelRotation());
				}
			});
		}

		JPanel southPanel = new JPanel(new BorderLayout());
		southPanel.add(timeSlider, BorderLayout.NORTH);
		southPanel.add(legendPanel, BorderLayout.CENTER);
		add(graph, BorderLayout.CENTER);
		add(southPanel, BorderLayout.SOUTH);
	}

	/**
	 * The panel is registered before the model: Calcset calls the last-added listener first, so
	 * the model holds the new data when the panel reacts.
	 */
	public void turnOn()
	{
		if (on)
			return;
		on = true;
		Calcset.getInstance().addCalcsetListener(this);
		model.turnOn();
		rebuildLegend(copyDisplayDescs());
		resetSlider();
		repaint();
	}

	public void turnOff()
	{
		if (!on)
			return;
		on = false;
		Calcset.getInstance().removeCalcsetListener(this);
		model.turnOff();
		funcDescs = new FuncDesc[0];
		graph.setFuncDescs(funcDescs);
		legendPanel.removeAll();
		revalidate();
		repaint();
	}

	public boolean isOn()
	{
		return on;
	}

	/**
	 * Whether display i of the Calcset is shown (ticked) in this panel.
	 */
	public boolean isDescDisplayed(int i)
	{
		return i < funcDescs.length && funcDescs[i].isDisplayed();
	}

	public void setGraphUpdateInterval(int interval)
	{
		graph.setUpdateInterval(interval);
	}

	public void setUpdateInterval(int interval)
	{
		textUpdateInterval = interval;
	}

	public float getLastXWidth()
	{
		return lastXWidth;
	}

	/**
	 * Applies the width in microseconds and stores it as the saved graph scale.
	 */
	public void setLastXWidth(float width)
	{
		lastXWidth = width;
		graph.setXWidth(width);
		Environment.setGraphXScale(width);
	}

	/**
	 * Applies the width for a preview without storing it.
	 */
	public void setDisplayXWidth(float width)
	{
		graph.setXWidth(width);
	}

	public void updateGraphToIndex(int index)
	{
		timeSlider.setValue(index);
		showIndex(index);
	}

	/**
	 * Removes the blocks before the slider's block, which then becomes the first.
	 */
	public void deleteToStart()
	{
		int index = timeSlider.getValue();
		if (index > 0) {
			Dataset.getInstance().removeDatablocks(0, index - 1);
			timeSlider.setValue(0);
		}
	}

	/**
	 * Removes the blocks after the slider's block, which then becomes the last.
	 */
	public void deleteToEnd()
	{
		int index = timeSlider.getValue();
		if (index < Calcset.getInstance().getDatablocks().size() - 1) {
			Dataset.getInstance().removeDatablocks(index + 1, -1);
		}
	}

	/**
	 * true shows only the displays named by the Display.default.* keys of calcroutines.prefs,
	 * false shows all.
	 */
	public void setDefaultBoxes(boolean value)
	{
		defaultBoxes = value;
		applyDefaultBoxes();
		graph.repaint();
	}

	public boolean areDefaultBoxes()
	{
		return defaultBoxes;
	}

	/**
	 * Calcset reuses its event object and calls from the ECU reader and worker threads, so the id,
	 * block and displays are read here and the Swing work is queued on the event thread.
	 */
	public void calcsetChanged(CalcsetEvent evnt)
	{
		final int id = evnt.getID();
		final Datablock block = evnt.getDatablock();
		final DisplayDesc[] newDescs = id == CalcsetEvent.DESCS_RESET ? copyDisplayDescs() : null;
		if (id == CalcsetEvent.DATA_RECEIVED && ++receiveCount % textUpdateInterval != 0)
			return;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (!on)
					return;
				switch (id) {
				case CalcsetEvent.DESCS_RESET:
					rebuildLegend(newDescs);
					break;
				case CalcsetEvent.DATA_RESET:
				case CalcsetEvent.DATA_UPDATE:
					resetSlider();
					break;
				case CalcsetEvent.DATA_RECEIVED:
					timeSlider.setMaximum(model.getElements().size() - 1);
					showValues(block.getValues());
					break;
				}
			}
		});
	}

	private void resetSlider()
	{
		receiveCount = 0;
		timeSlider.setMaximum(Math.max(model.getElements().size() - 1, 0));
		showIndex(timeSlider.getValue());
	}

	/**
	 * Moves the marker to the block, centres the graph on it and shows its values.
	 */
	private void showIndex(int index)
	{
		Vector blocks = Calcset.getInstance().getDatablocks();
		if (index < 0 || index >= blocks.size() || index >= model.getElements().size())
			return;
		graph.setMarker(index);
		graph.setGraphPosition(index, 0.5f);
		showValues(((Datablock) blocks.elementAt(index)).getValues());
	}

	private void showValues(float[] values)
	{
		for (int i = 0; i < valueLabels.length && i + 1 < values.length; i++) {
			valueLabels[i].setText(descs[i].getDisplayString(values[i + 1]) + " " + descs[i].getUnits());
		}
	}

	/**
	 * Calcset empties its old array when the displays change, so the legend keeps a copy.
	 */
	private static DisplayDesc[] copyDisplayDescs()
	{
		return (DisplayDesc[]) Calcset.getInstance().getDisplayDescs().clone();
	}

	private void rebuildLegend(DisplayDesc[] displayDescs)
	{
		descs = displayDescs;
		funcDescs = new FuncDesc[descs.length];
		nameBoxes = new JCheckBox[descs.length];
		valueLabels = new JLabel[descs.length];
		legendPanel.removeAll();
		legendPanel.setLayout(new GridLayout(0, Environment.getLegendCols()));
		Color[] colors = Graph.getColors();

		for (int i = 0; i < descs.length; i++) {
			DisplayDesc desc = descs[i];
			Color color = desc.getPreferredColor() != null ? desc.getPreferredColor() : colors[i % colors.length];
			funcDescs[i] = new FuncDesc(i + 1);
			funcDescs[i].setMin(desc.getMin());
			funcDescs[i].setMax(desc.getMax());
			funcDescs[i].setPrec(desc.getPrec());
			funcDescs[i].setColor(desc.getPreferredColor());

			DashLine dash = new DashLine();
			dash.setForeground(color);
			JComponent name;
			if (Environment.doCheckBoxes()) {
				final int index = i;
				nameBoxes[i] = new JCheckBox(desc.getName());
				nameBoxes[i].addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						funcDescs[index].setDisplayed(nameBoxes[index].isSelected());
						graph.repaint();
					}
				});
				name = nameBoxes[i];
			} else {
				name = new JLabel(desc.getName());
			}
			valueLabels[i] = new JLabel("");

			JPanel entry = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
			entry.add(dash);
			entry.add(name);
			entry.add(valueLabels[i]);
			for (int j = 1; j < entry.getComponentCount(); j++) {
				Font font = entry.getComponent(j).getFont();
				entry.getComponent(j).setFont(font.deriveFont((float) Environment.getLegendFontSize()));
			}
			legendPanel.add(entry);
		}
		applyDefaultBoxes();
		graph.setFuncDescs(funcDescs);
		revalidate();
		repaint();
	}

	private void applyDefaultBoxes()
	{
		ArrayList defaults = CalcProps.getDisplayDefaultItems();
		for (int i = 0; i < funcDescs.length; i++) {
			boolean shown = !defaultBoxes || defaults.contains(descs[i].getName().replace(' ', '_'));
			funcDescs[i].setDisplayed(shown);
			if (nameBoxes[i] != null)
				nameBoxes[i].setSelected(shown);
		}
	}

	JSlider timeSlider = new JSlider(0, 0, 0);

	private GraphCalcsetModel model = new GraphCalcsetModel();
	private Graph graph;
	private JPanel legendPanel = new JPanel();
	private DisplayDesc[] descs = new DisplayDesc[0];
	private FuncDesc[] funcDescs = new FuncDesc[0];
	private JCheckBox[] nameBoxes = new JCheckBox[0];
	private JLabel[] valueLabels = new JLabel[0];
	private float lastXWidth;
	private int textUpdateInterval;
	private int receiveCount = 0;
	private boolean defaultBoxes = false;
	private boolean on = false;
}
