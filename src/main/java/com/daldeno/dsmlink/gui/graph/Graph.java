/*
 * Plots the rows of a GraphModel as polylines on a Swing panel, one line per displayed FuncDesc,
 * with x read from column xInd of each row. A window of width xWidth starting at xOff chooses
 * which rows are drawn. The setters move, clamp or resize that window and notify GraphListeners,
 * and that notification also repaints. New-data events from the model scroll the window so the
 * newest row sits at the right edge. While the adjusting flag is set, painting and the axis and
 * bounds events are suppressed.
 */
package com.daldeno.dsmlink.gui.graph;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.event.EventListenerList;

public class Graph extends JPanel implements GraphDataListener {

	Color bgColor= Color.black,
		markerColor = Color.white;
	BasicStroke singleStroke = new BasicStroke(1.0f), penStroke = singleStroke;

	public Graph(GraphModel _model) {
		this.model = _model;
		model.addGraphDataListener(this);
		setBackground(Color.black);
	}

	public synchronized void setGraphBackground(Color _bgColor) {
		bgColor = _bgColor;
		// Inverts the RGB bits of the background so the marker stands out, e.g. black 0x000000
		// becomes white 0xFFFFFF; alpha is masked off, so the marker color is opaque.
		int rgb = bgColor.getRGB() & 0xFFFFFF;
		rgb = rgb ^ 0xFFFFFF;
		markerColor = new Color(rgb);
	}

	public synchronized void setPenWidth(int val) {
		penStroke = new BasicStroke(val);
	}

	public synchronized void paintComponent(Graphics g) {
		if (isAdjusting)
			return;
		Dimension mySize = getSize();
		g.setColor(bgColor);
		g.fillRect(0, 0, mySize.width, mySize.height);

		Vector values = model.getElements();
		if (values.size() == 0)
			return;

		//calculate index range
		int startXind = getFloorInd(xOff, values, xInd);
		int endXind = getCeilInd(xOff + xWidth, values, xInd);
		int indCnt = endXind- startXind + 1;
		// This is the row count before clamping, exposed by getXIndWidth.
		xIndWidth = indCnt;

		if (indCnt > values.size())
			indCnt = values.size();
		if (indCnt <= 0)
			return;


		int[] polyX = new int[indCnt];
		int[] polyY = new int[indCnt];
		float[][] dValues = new float[indCnt][];

		// Pixels per x unit; xOff maps to pixel column 0.
		float xScale = mySize.width/xWidth;

		if (markerOn) {
			if (markerPos >= xOff && markerPos <= xOff + xWidth) {
				g.setColor(markerColor);
				g.drawLine((int)((markerPos - xOff) * xScale), 0,
							(int)((markerPos - xOff) * xScale), mySize.height);
			}
		}

		for (int ind1 = 0, ind2 = startXind; ind1 < indCnt; ind1++, ind2++) {
			dValues[ind1] = (float[])values.elementAt(ind2);

			polyX[ind1] = (int)((dValues[ind1][xInd] - xOff) * xScale);
		}

		// The stroke is only changed when a pen width was set; otherwise the Graphics keeps its
		// own stroke.
		if ((g instanceof Graphics2D) && (penStroke != singleStroke)) {
			((Graphics2D) g).setStroke(penStroke);
		}

		//graph data lines
		for (int funcIndex = 0; funcIndex < funcDescs.length; funcIndex++)  {
			FuncDesc yDesc = funcDescs[funcIndex];
			if (!yDesc.displayed)
				continue;
			float yHeight = yDesc.max - yDesc.min;
			// min maps to the bottom edge and max to the top, and y is subtracted from height
			// because screen y grows downward. E.g. height 100, min 0, max 10 and value 2.5 give y
			// 75.
			float yScale = mySize.height / yHeight;
			int yInd = yDesc.ind;

			// A series whose column is beyond the first visible row's length is skipped instead of
			// being indexed out of range.
			if (dValues[0].length <= yInd)
				continue;

			for (int ind1 = 0; ind1 < indCnt; ind1++) {
				polyY[ind1] = mySize.height -
						(int)((dValues[ind1][yInd] - yDesc.min) * yScale);
			}
			if (yDesc.preferredColor != null)
				g.setColor(yDesc.preferredColor);
			else
				g.setColor(defaultColors[funcIndex % defaultColors.length]);
			g.drawPolyline(polyX, polyY, polyX.length);

		}

	}

	static Color[] defaultColors = new Color[] { Color.red, Color.green,
							Color.blue, Color.orange, Color.magenta, Color.yellow,
							Color.cyan };

	public synchronized void setFuncDescs(FuncDesc[] _funcDescs) {
		funcDescs = _funcDescs;
		if (!isAdjusting)
			fireGraphEvent(GraphEvent.AXIS_UPDATE);
	}

	public synchronized void setGraphPosition(int index, float position) {
		int elementCnt = model.getElements().size();
		// With fewer than two rows the window is not moved.
		if (elementCnt < 2)
			return;

		float posVal = getXVal(index);

		setGraphPosition(posVal, position);
	}

	public synchronized void setGraphPosition(float posVal, float position) {
		//calculate range from index
		float newXOff = posVal - xWidth * position;

		setXOff(newXOff);
	}

	public synchronized void setMarker(int index) {
		setMarker(getXVal(index));
	}

	public synchronized void setMarker(float _markerPos) {
		markerPos = _markerPos;
		markerOn = true;
		repaint();
	}

	public void setMarkerOn(boolean _value) {
		markerOn = _value;
	}

	/**
	 * @param index integer index
	 * @return float value of a given data point
	 */
	public float getXVal(int index) {
		// Throws if index is outside the model's rows.
		return ((float[])model.getElements().elementAt(index))[xInd];
	}

	public synchronized void setXInd(int _xInd) {
		xInd = _xInd;
		if (!isAdjusting)
			fireGraphEvent(GraphEvent.AXIS_UPDATE);
	}

	public int getXInd() {
		return xInd;
	}

	public synchronized void setXOff(float newXOff) {
		int elementCnt = model.getElements().size();
		// Clamps the window to the x values of the first and last rows. If the data is narrower
		// than the window, the left bound wins. E.g. x from 0 to 10, width 4 and a request of 8
		// give 6.
		if (elementCnt > 0) {
			if (newXOff < getXVal(0))
				newXOff = getXVal(0);
			else if (newXOff + xWidth > getXVal(elementCnt - 1)) {
				newXOff = getXVal(elementCnt - 1) - xWidth;
				if (newXOff < getXVal(0))
					newXOff = getXVal(0);
			}
		}
		this.xOff = newXOff;
		if (!isAdjusting)
			fireGraphEvent(GraphEvent.BOUNDS_UPDATE);
	}

	public float getXOff() {
		return xOff;
	}

	public synchronized void setXWidth(float _xWidth) {
		this.xWidth = _xWidth;
		// With a marker shown, resizing recenters on it, and setXOff then fires its own
		// BOUNDS_UPDATE before the one below.
		if (markerOn)
			setGraphPosition(markerPos, 0.5f);
		if (!isAdjusting)
			fireGraphEvent(GraphEvent.BOUNDS_UPDATE);
	}

	public float getXWidth() {
		return xWidth;
	}

	public int getXIndWidth() {
		return xIndWidth;
	}

	public static Color[] getColors() {
		return defaultColors;
	}

	public void addGraphListener(GraphListener l) {
		listenerList.add(GraphListener.class, l);
	}

	public void removeGraphListener(GraphListener l) {
		listenerList.remove(GraphListener.class, l);
	}

	public static int getFloorInd(float searchVal, Vector values, int indx) {
		int ret = getCeilInd(searchVal, values, indx);
		// Returns the row before the first row past searchVal, or row 0 when that row is the
		// first.
		return ret==0 ? ret : ret-1;
	}

	public static int getCeilInd(float searchVal, Vector values, int indx) {
		float []vals;
		// Linear scan that returns the first row whose indx column exceeds searchVal. If none
		// does, it returns the last index, which is -1 for an empty Vector.
		for (int ret=0, size=values.size(); ret<size; ret++) {
			vals = (float[])values.elementAt(ret);
			if(vals[indx] > searchVal)
				return ret;
		}
		return values.size()-1;
	}

	GraphModel model;
	int receiveCount = 0;
	/**
	 * The count of NEW_DATA events between scrolls; a value of 0 makes the modulo in
	 * graphDataChanged throw.
	 */
	int updateInterval = 1;
	/**
	 * A separate list from the model's, holding GraphListeners only.
	 */
	EventListenerList listenerList = new EventListenerList();
	private FuncDesc[] funcDescs = new FuncDesc[0];

	boolean markerOn = false;
	float markerPos;

	private float xOff = 0, xWidth =1;
	private int xIndWidth = 0;
	private int xInd;

	private boolean isAdjusting;

	public void setIsAdjusting(boolean _val) {
		isAdjusting = _val;
	}

	public void graphDataChanged(GraphDataEvent e) {
		// A reset hides the marker; any other event that is not new data only repaints.
		if (e.getID() == GraphDataEvent.DATA_RESET)
			markerOn = false;
		if (e.getID() == GraphDataEvent.NEW_DATA) {
			receiveCount++;
			// With an interval of 3, the 3rd, 6th and later arrivals scroll so the newest row sits
			// at the right edge.
			if (receiveCount % updateInterval == 0) {
				receiveCount = 0;
				setGraphPosition(model.getElements().size() - 1, 1);
				repaint();
			}
		} else
			repaint();
	}

	public void setUpdateInterval(int _val) {
		updateInterval = _val;
	}

	public int getUpdateInterval() {
		return updateInterval;
	}

	protected void fireGraphEvent(int id) {
		fireGraphChanged(new GraphEvent(this, id));
	}

	protected void fireGraphChanged(GraphEvent e) {
		// Guaranteed to return a non-null array
		Object[] listeners = listenerList.getListenerList();
		// Process the listeners last to first, notifying
		// those that are interested in this event
		for (int i = listeners.length-2; i>=0; i-=2) {
			if (listeners[i]==GraphListener.class) {
				((GraphListener)listeners[i+1]).graphChanged(e);
			}
		}
		// Repaints after every graph event so the view follows the new bounds or axes.
		repaint();
	}

}
