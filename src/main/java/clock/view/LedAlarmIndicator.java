/*
 * Draws a red alarm-bell LED symbol in a black Swing panel, lit while the component is enabled and
 * dimmed while it is disabled. Geometry and paints are static constants in a 340×320 design space.
 * paintComponent scales that space by panel height, optionally lays a red glow behind it, then
 * strokes and fills the bell, strokes the rim arc and fills the clapper.
 * GraphicsSettings.SIMPLIFIED_GRAPHICS, read when the class loads, switches gradients to flat
 * colours and drops antialiasing and glow.
 */
package clock.view;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;

import javax.swing.JPanel;

import se.evsavia.cs.util.GraphicsSettings;

class LedAlarmIndicator extends JPanel {
    static final int UNSCALED_HEIGHT = 320;
    static final int UNSCALED_WIDTH = 340;
    private static final Paint ACTIVE_PAINT = GraphicsSettings.SIMPLIFIED_GRAPHICS
	? Color.RED
	: new RadialGradientPaint(170, 180, 250, new float[]{0.5f, 1.0f}, new Color[]{Color.RED, Color.BLACK});
    private static final Paint DIMMED_PAINT = GraphicsSettings.SIMPLIFIED_GRAPHICS
	? Color.DARK_GRAY
	: new RadialGradientPaint(170, 180, 250, new float[]{0.0f, 1.0f}, new Color[]{new Color(0xC0, 0, 0), Color.BLACK});
    private static final Color    TRANSPARENT = new Color(0, 0, 0, 0);
    private static final Paint    GLOW = new RadialGradientPaint(170, 180, 150, new float[]{0.0f, 1.0f}, new Color[]{Color.RED, TRANSPARENT});
    static final Shape CUTOUT = new Ellipse2D.Double(20, 220, 300, 60);
    private static final Shape TOP_PART = new LedAlarmBell();
    /**
     * Open arc from -65° sweeping 310°, leaving a 50° gap centred at the bottom of the CUTOUT
     * ellipse, where the clapper oval at (140, 250) is filled.
     */
    private static final Shape BOTTOM_PART = new Arc2D.Double(CUTOUT.getBounds2D(), -65, 310, Arc2D.OPEN);
    private static final Stroke STROKE = new BasicStroke(20, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);

    public LedAlarmIndicator() {
	// No layout manager; opaque with a black background so super.paintComponent clears to black
	// before each draw.
	super(null);
	setOpaque(true);
	setBackground(Color.BLACK);
    }

    @Override
    protected void paintComponent(Graphics g) {
	super.paintComponent(g);
	Graphics2D g2 = (Graphics2D) g;
	if (!GraphicsSettings.SIMPLIFIED_GRAPHICS) {
	    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	}
	double scaleY = getHeight()/(double)UNSCALED_HEIGHT;
	g2.scale(scaleY, scaleY);

	boolean enabled = isEnabled();

	// Draw background glow
	if (enabled && !GraphicsSettings.SIMPLIFIED_GRAPHICS) {
	    g2.setPaint(GLOW);
	    g2.fillRect(0, 0, UNSCALED_WIDTH, UNSCALED_HEIGHT);
	}

	// Draw icon
	g2.setStroke(STROKE);
	g2.setPaint(enabled ? ACTIVE_PAINT : DIMMED_PAINT);
	g2.draw(TOP_PART);
	g2.fill(TOP_PART);
	g2.draw(BOTTOM_PART);
	g2.fillOval(140, 250, 60, 60);
    }
}
