/*
 * Renders one digit of a slanted red seven-segment LED display in a black Swing panel. Seven
 * shared Segment instances, each one of two path shapes at a fixed offset, are grouped per digit
 * in DIGITS. setDigit stores the index and requests a repaint; paintComponent sets up scale,
 * centring and shear once, then lets each lit segment paint itself, with a glow when enabled.
 * GraphicsSettings.SIMPLIFIED_GRAPHICS swaps gradients for flat colours and drops glow and
 * antialiasing.
 */
package clock.view;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JPanel;

import se.evsavia.cs.util.GraphicsSettings;

class LedDigit extends JPanel {
    public static final double SHEAR_X = 0.1;
    public static final int UNSCALED_HEIGHT = 790;
    private static final int LEFTMOST_PIXEL_Y = 709;
    /**
     * ceil(0.1·709) = 71: how far the shear moves the bottom tip of the lower-left segment (y
     * 709); paintComponent shifts right by this much.
     */
    private static final int SHEAR_MAX_DX = (int) Math.ceil(SHEAR_X*LEFTMOST_PIXEL_Y);
    /**
     * ceil(0.1·81) = 9, so UNSCALED_WIDTH = 560 + 71 − 9 = 622.
     */
    private static final int SHEAR_SUBTRACT = (int) Math.ceil(SHEAR_X*(UNSCALED_HEIGHT - LEFTMOST_PIXEL_Y));
    public static final int UNSCALED_WIDTH = 560 + SHEAR_MAX_DX - SHEAR_SUBTRACT;

    private static final Path2D HORIZONTAL_SEGMENT_SHAPE = new Path2D.Double() {{
	moveTo(120, 35);
	lineTo(85, 70);
	lineTo(120, 105);
	lineTo(439, 105);
	lineTo(474, 70);
	lineTo(439, 35);
	closePath();
    }};
    private static final Rectangle2D HORIZONTAL_SEGMENT_BOUNDS =
	HORIZONTAL_SEGMENT_SHAPE.getBounds2D();
    private static final Paint HORIZONTAL_SEGMENT_PAINT =
	GraphicsSettings.SIMPLIFIED_GRAPHICS
	? Color.RED
	: new RadialGradientPaint((float)HORIZONTAL_SEGMENT_BOUNDS.getCenterX(), (float)HORIZONTAL_SEGMENT_BOUNDS.getCenterY(),
				  350, new float[]{0.3f, 1.0f}, new Color[]{Color.RED, Color.BLACK});
    private static final Paint HORIZONTAL_SEGMENT_DIMMED_PAINT =
	GraphicsSettings.SIMPLIFIED_GRAPHICS
	? Color.DARK_GRAY
	: new RadialGradientPaint((float)HORIZONTAL_SEGMENT_BOUNDS.getCenterX(), (float)HORIZONTAL_SEGMENT_BOUNDS.getCenterY(),
				  350, new float[]{0.0f, 0.8f}, new Color[]{new Color(0xA0, 0, 0), Color.BLACK});

    private static final Color TRANSPARENT = new Color(0, 0, 0, 0);
    /**
     * Circular glow of radius 70 centred at (35, 35); Segment.paint stretches it along each
     * segment and fills the 140-unit square around that centre.
     */
    private static final Paint GLOW = new RadialGradientPaint(35, 35, 70, new float[]{0.45f, 1.0f},
							      new Color[]{Color.RED, TRANSPARENT});

    private static final Path2D VERTICAL_SEGMENT_SHAPE = new Path2D.Double() {{
	moveTo(35, 120);
	lineTo(70, 85);
	lineTo(105, 120);
	lineTo(105, 349);
	lineTo(70, 384);
	lineTo(35, 349);
	closePath();
    }};
    private static final Rectangle2D VERTICAL_SEGMENT_BOUNDS =
	VERTICAL_SEGMENT_SHAPE.getBounds2D();
    private static final Paint VERTICAL_SEGMENT_PAINT =
	GraphicsSettings.SIMPLIFIED_GRAPHICS
	? Color.RED
	: new RadialGradientPaint((float)VERTICAL_SEGMENT_BOUNDS.getCenterX(), (float)VERTICAL_SEGMENT_BOUNDS.getCenterY(),
				  350, new float[]{0.2f, 1.0f}, new Color[]{Color.RED, Color.BLACK});
    private static final Paint VERTICAL_SEGMENT_DIMMED_PAINT =
	GraphicsSettings.SIMPLIFIED_GRAPHICS
	? Color.DARK_GRAY
	: new RadialGradientPaint((float)VERTICAL_SEGMENT_BOUNDS.getCenterX(), (float)VERTICAL_SEGMENT_BOUNDS.getCenterY(),
				  350, new float[]{0.0f, 0.7f}, new Color[]{new Color(0xA0, 0, 0), Color.BLACK});

    /**
     * One lit bar: a shared horizontal or vertical path drawn at offset (dx, dy). Instances are
     * static and shared by every LedDigit, and nothing changes them after creation.
     */
    private static class Segment {
	private final boolean horizontal;
	private final Rectangle2D bounds;
	private double dx = 0;
	private double dy = 0;

	public Segment(boolean horizontal) {
	    this.horizontal = horizontal;
	    bounds = horizontal ? HORIZONTAL_SEGMENT_BOUNDS
		                : VERTICAL_SEGMENT_BOUNDS;
	}

	/**
	 * Returns a new Segment with the offsets added, leaving this one unchanged; SEG_D is SEG_A
	 * moved (0, 325) twice, i.e. (0, 650).
	 */
	public Segment translated(double dx, double dy) {
	    Segment segment = new Segment(horizontal);
	    segment.dx = this.dx + dx;
	    segment.dy = this.dy + dy;
	    return segment;
	}

	public void paint(Graphics2D g2, boolean enabled) {
	    AffineTransform tx = g2.getTransform();
	    if (enabled && !GraphicsSettings.SIMPLIFIED_GRAPHICS) {
		// Stretch the glow along the segment's long axis
		g2.translate(bounds.getMinX() + dx, bounds.getMinY() + dy);
		if (horizontal) {
		    // For the horizontal bar (389×70) scale is 0.5·389/70 ≈ 2.78 and the shift is 97.25,
		    // putting the glow centre at 97.25 + 35·2.78 ≈ 194.5, the middle of the bar, with the
		    // circle stretched to 389 units wide.
		    double scale = 0.5*bounds.getWidth()/bounds.getHeight();
		    g2.translate(0.25*bounds.getWidth(), 0);
		    g2.scale(scale, 1);
		} else {
		    double scale = 0.5*bounds.getHeight()/bounds.getWidth();
		    g2.translate(0, 0.25*bounds.getHeight());
		    g2.scale(1, scale);
		}
		g2.setPaint(GLOW);
		g2.fillRect(-35, -35, 140, 140);
		// Restore before drawing the bar so the glow's translate and scale do not move it.
		g2.setTransform(tx);
	    }
	    g2.translate(dx, dy);
	    Path2D shape = horizontal ? HORIZONTAL_SEGMENT_SHAPE : VERTICAL_SEGMENT_SHAPE;
	    g2.setPaint(enabled
			? (horizontal ? HORIZONTAL_SEGMENT_PAINT : VERTICAL_SEGMENT_PAINT)
			: (horizontal ? HORIZONTAL_SEGMENT_DIMMED_PAINT : VERTICAL_SEGMENT_DIMMED_PAINT));
	    g2.fill(shape);
	    // Restoring here keeps one segment's offset from adding to the next in the same paint
	    // loop.
	    g2.setTransform(tx);
	}
    }

    /**
     * Standard a–g layout: A top, G middle, D bottom, 325 units apart; F upper-left, B upper-right
     * 420 units over, with C and E 325 below them.
     */
    private static final Segment SEG_A = new Segment(true);
    private static final Segment SEG_G = SEG_A.translated(0, 325);
    private static final Segment SEG_D = SEG_G.translated(0, 325);
    private static final Segment SEG_F = new Segment(false);
    private static final Segment SEG_B = SEG_F.translated(420, 0);
    private static final Segment SEG_C = SEG_B.translated(0, 325);
    private static final Segment SEG_E = SEG_F.translated(0, 325);

    private static final Segment[][] DIGITS =
	new Segment[][]{
	new Segment[]{SEG_A, SEG_B, SEG_C, SEG_D, SEG_E, SEG_F}, // 0
	new Segment[]{SEG_B, SEG_C}, // 1
	new Segment[]{SEG_A, SEG_B, SEG_D, SEG_E, SEG_G}, // 2
	new Segment[]{SEG_A, SEG_B, SEG_C, SEG_D, SEG_G}, // 3
	new Segment[]{SEG_B, SEG_C, SEG_F, SEG_G}, // 4
	new Segment[]{SEG_A, SEG_C, SEG_D, SEG_F, SEG_G}, // 5
	new Segment[]{SEG_A, SEG_C, SEG_D, SEG_E, SEG_F, SEG_G}, // 6
	new Segment[]{SEG_A, SEG_B, SEG_C}, // 7
	new Segment[]{SEG_A, SEG_B, SEG_C, SEG_D, SEG_E, SEG_F, SEG_G}, // 8
	new Segment[]{SEG_A, SEG_B, SEG_C, SEG_D, SEG_F, SEG_G} // 9
    };

    private int currentDigit = 0;

    public LedDigit() {
	super(null);
	setOpaque(true);
	setBackground(Color.BLACK);
    }

    /**
     * Expects 0–9; any other value makes the next paint throw ArrayIndexOutOfBoundsException when
     * indexing DIGITS.
     */
    public void setDigit(int digit) {
	currentDigit = digit;
	repaint();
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
	// Shift right by the shear's largest leftward move plus half the spare width, so the slanted
	// digit sits centred in the panel.
	g2.translate(SHEAR_MAX_DX + (getWidth()/scaleY - UNSCALED_WIDTH)/2, 0);
	g2.shear(-SHEAR_X, 0);

	boolean enabled = isEnabled();

	for (Segment segment: DIGITS[currentDigit]) {
	    segment.paint(g2, enabled);
	}
    }
}
