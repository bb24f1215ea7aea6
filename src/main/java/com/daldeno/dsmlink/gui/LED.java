package com.daldeno.dsmlink.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;

/**
 * This simple component represents a user toggleable LED.
 */
public class LED extends JComponent
{
    //-------------------------------------------------------------------------
    public LED()
    {
        // Starts off and gray with a 10 pixel lamp; the on color stays yellow until a caller
        // replaces it.
        setOnColor(new Color(255,220,0));
        setOffColor(Color.gray);
        setBorderColor(Color.gray);
        setOn(false);
        setLEDSize(10);
    }

    /** Set the Color LED is painted when on. */
    public void setOnColor(Color _onColor)
    { onColor = _onColor; }

    /** Set the Color LED is painted when off. */
    public void setOffColor(Color _offColor)
    { offColor = _offColor; }

    /** Set the Color for the border of the LED. A null indicates no border. */
    public void setBorderColor(Color _borderColor)
    { borderColor = _borderColor; }

    /** Set the size of the LED in pixels.*/
    public void setLEDSize(int value)
    { ledSize = value; prefSize = new Dimension(ledSize+4,ledSize+4); }

    /** Set the state of the LED.*/
    public void setOn(boolean _state)
    { state = _state; }

    //-------------------------------------------------------------------------
    public Dimension getMinimumSize() { return getPreferredSize(); }
    /**
     * Four pixels larger than the lamp in each direction, so a size of 10 asks for 14 by 14.
     */
    public Dimension getPreferredSize() { return prefSize; }

    public void paintComponent(Graphics g)
    {
        int myWidth = getBounds().width;
        int myHeight = getBounds().height;

        if (state)
            g.setColor(onColor);
        else
            g.setColor(offColor);

        // Centers the circle in the current bounds; a 14 pixel wide component with a 10 pixel lamp
        // starts it at 2.
        g.fillArc((myWidth - ledSize)/2,(myHeight - ledSize)/2,
            ledSize,ledSize,0,360);

        if (borderColor != null)
        {
            g.setColor(borderColor);
            // The outline is drawn after the fill so it stays visible on top of it.
            g.drawArc((myWidth - ledSize)/2,(myHeight - ledSize)/2,
                ledSize,ledSize,0,360);
        }
    }

    //-------------------------------------------------------------------------
    protected boolean state = false;
    protected int ledSize;
    protected Dimension prefSize;

    //-------------------------------------------------------------------------
    Color onColor;
    Color offColor;
    Color borderColor;
}
