/*
 * Draws the two slanted colon dots of a red LED clock in a black Swing panel, bright while enabled
 * and dimmed while disabled. paintComponent scales a 790-high design space by panel height,
 * centres it horizontally and shears lower points left to match the digit slant, then fills both
 * dots with their paints. With GraphicsSettings.SIMPLIFIED_GRAPHICS the dots are smaller,
 * flat-coloured and not antialiased.
 */
package clock.view;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;

import javax.swing.JPanel;

import se.evsavia.cs.util.GraphicsSettings;

class LedColon extends JPanel {
    private static final double SHEAR_X = 0.1;
    private static final int UNSCALED_HEIGHT = 790;
    private static final int LEFTMOST_PIXEL_Y = 790;
    /**
     * Shear offset of the lowest point, ceil(0.1·790) = 79 units, added back in paintComponent so
     * sheared content stays right of x = 0.
     */
    private static final int SHEAR_MAX_DX = (int) Math.ceil(SHEAR_X*LEFTMOST_PIXEL_Y);
	/**
	 * Both heights are 790 here, so this is ceil(0.1·0) = 0 and UNSCALED_WIDTH = 140 + 79 − 0 =
	 * 219.
	 */
	private static final int SHEAR_SUBTRACT = (int) Math.ceil(SHEAR_X*(LEFTMOST_PIXEL_Y - UNSCALED_HEIGHT));
    private static final int UNSCALED_WIDTH = 140 + SHEAR_MAX_DX - SHEAR_SUBTRACT;

    private static final Shape TOP_DOT =
	GraphicsSettings.SIMPLIFIED_GRAPHICS
	? new Ellipse2D.Double(35, 250, 70, 70)
	: new Ellipse2D.Double(0, 215, 140, 140);
    private static final Shape BOTTOM_DOT =
	GraphicsSettings.SIMPLIFIED_GRAPHICS
	? new Ellipse2D.Double(35, 470, 70, 70)
	: new Ellipse2D.Double(0, 435, 140, 140);
    private static final Paint TOP_DOT_ACTIVE_PAINT =
	GraphicsSettings.SIMPLIFIED_GRAPHICS
	? Color.RED
	: new RadialGradientPaint(70, 285, 70, new float[]{0.5f, 1.0f}, new Color[]{Color.RED, Color.BLACK});
    private static final Paint TOP_DOT_DIMMED_PAINT =
	GraphicsSettings.SIMPLIFIED_GRAPHICS
	? Color.DARK_GRAY
	: new RadialGradientPaint(70, 285, 70, new float[]{0.0f, 0.8f}, new Color[]{Color.RED, Color.BLACK});
    private static final Paint BOTTOM_DOT_ACTIVE_PAINT =
	GraphicsSettings.SIMPLIFIED_GRAPHICS
	? Color.RED
	: new RadialGradientPaint(70, 505, 70, new float[]{0.5f, 1.0f}, new Color[]{Color.RED, Color.BLACK});
    private static final Paint BOTTOM_DOT_DIMMED_PAINT =
	GraphicsSettings.SIMPLIFIED_GRAPHICS
	? Color.DARK_GRAY
	: new RadialGradientPaint(70, 505, 70, new float[]{0.0f, 0.8f}, new Color[]{Color.RED, Color.BLACK});

    public LedColon() {
	super(null);
	setOpaque(true);
	setBackground(Color.BLACK);
    }

    @Override
    protected void paintComponent(Graphics g) {
	super.paintComponent(g);
	Graphics2D g2 =(Graphics2D) g;
	if (!GraphicsSettings.SIMPLIFIED_GRAPHICS) {
	    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	}
	double scaleY = getHeight()/(double)UNSCALED_HEIGHT;
	g2.scale(scaleY, scaleY);
	// Centres the 219-wide design horizontally: at a scale of 0.5, a 150-pixel-wide panel is 300
	// units, so content shifts by 79 + (300 − 219)/2 = 119.5 units.
	g2.translate(SHEAR_MAX_DX + (getWidth()/scaleY - UNSCALED_WIDTH)/2, 0);
	g2.shear(-SHEAR_X, 0);

	boolean enabled = isEnabled();

	g2.setPaint(enabled ? TOP_DOT_ACTIVE_PAINT : TOP_DOT_DIMMED_PAINT);
	g2.fill(TOP_DOT);

	g2.setPaint(enabled ? BOTTOM_DOT_ACTIVE_PAINT : BOTTOM_DOT_DIMMED_PAINT);
	g2.fill(BOTTOM_DOT);
    }
}
