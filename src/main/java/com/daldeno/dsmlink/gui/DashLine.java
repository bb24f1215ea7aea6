/*
 * Draws a small indicator: a fixed 30x10 component that paints a black background with a centred
 * horizontal bar in the foreground colour. Its size and background are fixed by overrides, so
 * layout managers and setBackground cannot change them.
 */
package com.daldeno.dsmlink.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;

public class DashLine extends JComponent
{
	public Dimension getPreferredSize() { return mySize; }
	public Dimension getMaximumSize() { return mySize; }
	public Dimension getMinimumSize() { return mySize; }

	private Dimension mySize = new Dimension(30, 10); 

	public Color getBackground() { return Color.black; }
	public Color getForeground() { return foreground; }
	public void setForeground(Color _foreground) { foreground = _foreground; }
	private Color foreground = Color.white;	// default color

	public void paintComponent(Graphics g)
	{
		// get original size
		Dimension realSize = getSize();

		// draw black background
		g.setColor(Color.black);
		g.fillRect(0, 0, realSize.width, realSize.height);

		// draw foreground line
		g.setColor(foreground);
		// The bar leaves 4 pixels at each end and is centred vertically. At 30x10 it spans x 4 to
		// 25 and y 4 to 5. At an odd height such as 11, it becomes 3 pixels tall (y 4 to 6) so
		// that it stays centred.
		g.fillRect(4, realSize.height/2-1, realSize.width-8, 2 + (realSize.height&1));
	}
}
