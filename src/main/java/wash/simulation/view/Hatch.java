/*
 * Draws a washing-machine hatch that swings open about its left edge. Perspective is imitated by
 * squeezing the drawing horizontally by cos(angle) and stretching it slightly vertically. The same
 * code computes the outline of water trickling from the barrel. The painting shapes are relative
 * to the top-left corner of BOUNDS, and drawHatch paints one angle into a bitmap frame that starts
 * the rounded perspective margin above BOUNDS. draw uses closedHatch or openHatch at the two ends
 * and calls drawHatch directly for angles in between, with smooth easing the motion.
 * getTrickleArea keeps its start time across calls, so the water shape grows over the first
 * second.
 */
package wash.simulation.view;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;

import se.evsavia.cs.util.CachedScalableImage;

public class Hatch {
	
	public static final int BARREL_DIAMETER = 330;
	private static final int HATCH_DIAMETER = 390;

	/**
	 * 0.55 rad is about 31.5°, where cos ≈ 0.85 and sin ≈ 0.52; every perspective term below
	 * multiplies one of these.
	 */
	private static final double MAX_OPEN_RADIANS = 0.55;                   // Max opening angle in radians (0 = always closed).
	private static final long TRICKLE_INITIAL_TIME = 1000;                 // Time to the rendering of trickles. ms
	public static final int PERSPECTIVE_DX = 20;                           // Displacement, breadth-wise, of lens edges.
	private static final double PERSPECTIVE_DY_FACTOR = 0.083;             // Displacement axially of unit lengths away from center
	/**
	 * 0.083 × 390 × sin(0.55) / 2 ≈ 8.46, which is half the vertical stretch at full opening; it
	 * is rounded up to 9 wherever it serves as pixel padding.
	 */
	public static final double WINDOW_PERSPECTIVE_MARGIN_Y =               // Projected margin required to avoid clipping (for approximately flat surfaces)
			PERSPECTIVE_DY_FACTOR * HATCH_DIAMETER * Math.sin(MAX_OPEN_RADIANS) / 2;
	
	public static final Rectangle HATCH_WINDOW_RECT = new Rectangle(110, 200, 280,280);
	/**
	 * y = 200 − (390 − 280)/2 = 145, giving (55, 145, 390, 390), centred on the window rectangle.
	 */
	public static final Rectangle BOUNDS = new Rectangle(55, HATCH_WINDOW_RECT.y - (HATCH_DIAMETER - HATCH_WINDOW_RECT.width)/2, HATCH_DIAMETER, HATCH_DIAMETER);
	/**
	 * (85, 175, 330, 330), concentric with the window rectangle around (250, 340), with 25 units
	 * of margin on each side.
	 */
	public static final Ellipse2D BARREL_PERIMETER = new Ellipse2D.Double(HATCH_WINDOW_RECT.x - (BARREL_DIAMETER - HATCH_WINDOW_RECT.width)/2, HATCH_WINDOW_RECT.y - 25, BARREL_DIAMETER, BARREL_DIAMETER);
	/**
	 * With the margin rounded to 9, the bitmap starts at y = 136 and is 390 + 18 = 408 tall.
	 */
	public static final int BITMAP_Y = BOUNDS.y - (int)Math.ceil(WINDOW_PERSPECTIVE_MARGIN_Y);
	public static final int BITMAP_HEIGHT = BOUNDS.height + 2 * (int)Math.ceil(WINDOW_PERSPECTIVE_MARGIN_Y);

	/**
	 * Hatch-local (55, 55, 280, 280), concentric with the outer disc and the inset circle around
	 * (195, 195).
	 */
	private static final Ellipse2D HATCH_WINDOW = new Ellipse2D.Double(
			HATCH_WINDOW_RECT.x - BOUNDS.x,
			HATCH_WINDOW_RECT.y - BOUNDS.y,
			HATCH_WINDOW_RECT.width, HATCH_WINDOW_RECT.height);
	private static final Color TRANSPARENT = new Color(1f, 1f, 1f, 0f);
	private static final Color TRANSPARENT_SHADOW1 = new Color(229, 231, 234, 42);
	private static final Color TRANSPARENT_SHADOW2 = new Color(204, 208, 213, 85);
	private static final Color TRANSPARENT_SHADOW3 = new Color(179, 185, 193, 128);
	private static final Color GLASS_REFLECTION = new Color(0.9f, 0.95f, 1f, 0.4f);

	private static final int HATCH_INSET_DIAMETER = 330;
	private static final int HATCH_INSET_RADIUS = HATCH_INSET_DIAMETER / 2;
	private static final int HATCH_INSET_X = 30;
	private static final int HATCH_INSET_Y = 30;
	private static final int HATCH_CENTER_X = HATCH_INSET_X + HATCH_INSET_DIAMETER / 2;
	private static final int HATCH_CENTER_Y = HATCH_INSET_Y + HATCH_INSET_DIAMETER / 2;

	private static final Ellipse2D HATCH_INSET_PERIMETER =
			new Ellipse2D.Double(HATCH_INSET_X, HATCH_INSET_Y, HATCH_INSET_DIAMETER, HATCH_INSET_DIAMETER);
	/**
	 * Ring between the inset circle (radius 165) and the window (radius 140).
	 */
	private static final Area HATCH_INSET = new Area(HATCH_INSET_PERIMETER) {{
		subtract(new Area(HATCH_WINDOW));
	}};
	/**
	 * Full 390 disc minus the inset circle shrunk by 20 on every side (radius 145), minus the
	 * window's left half-disc moved 20 left. That half-disc's leftmost point at x = 35 bites 15
	 * deeper than the shrunk circle at x = 50, so the ring is thinner on the left.
	 */
	private static final Area HATCH_OUTER_PERIMETER = new Area(new Ellipse2D.Double(
			0, 0, BOUNDS.width, BOUNDS.height)) {{
		subtract(new Area(new Ellipse2D.Double(
				HATCH_INSET_PERIMETER.getX() + PERSPECTIVE_DX,
				HATCH_INSET_PERIMETER.getY() + PERSPECTIVE_DX,
				HATCH_INSET_PERIMETER.getWidth() - 2 * PERSPECTIVE_DX,
				HATCH_INSET_PERIMETER.getHeight() - 2 * PERSPECTIVE_DX)));
		subtract(new Area(new Arc2D.Double(
				HATCH_WINDOW.getMinX() - PERSPECTIVE_DX, HATCH_WINDOW.getMinY(),
				HATCH_WINDOW.getWidth(), HATCH_WINDOW.getHeight(), 90, 180, Arc2D.PIE)));
	}};
	/**
	 * The ring's inner edge lies at radius 145 or more (fraction ≥ 0.74). Over the ring this paint
	 * is therefore transparent out to fraction 0.8 (radius 156), then greys towards the rim.
	 */
	private static final Paint HATCH_ROUNDING_SHADOW = new RadialGradientPaint(
			BOUNDS.width/2f, BOUNDS.height/2f, BOUNDS.height / 2f,
			new float[] {0.7299f, 0.73f, 0.8f, 0.9f, 0.97f, 1f},
			new Color[] {MachineCover.METAL_INTERMEDIATE, TRANSPARENT, TRANSPARENT,
					TRANSPARENT_SHADOW1, TRANSPARENT_SHADOW2, TRANSPARENT_SHADOW3});

	private static final Stroke OUTLINE_STROKE = new BasicStroke(1f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER);
	private static final Stroke OUTLINE_REFLECTION_STROKE = new BasicStroke(2f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER);

	/**
	 * Arc on a circle of diameter 325 centred at (195, 195), spanning ±12° on the right, with y1 ≈
	 * 161.2 and y2 ≈ 228.8 as its ends. The field initializers run before the instance block, so
	 * y1 and y2 are set when it appends.
	 */
	private static final Path2D HATCH_HANDLE = new Path2D.Double() {
		private final double HANDLE_OUTER_DIAMETER = HATCH_INSET_PERIMETER.getWidth() - 5;
		private final double HANDLE_EXTENT_DEGREES = 12;
		private final double HANDLE_INNER_ROUNDING_RADIUS = 20;
		private final double y1 = HATCH_CENTER_Y - 0.5 * HANDLE_OUTER_DIAMETER * Math.sin(Math.toRadians(HANDLE_EXTENT_DEGREES));
		private final double y2 = HATCH_CENTER_Y + 0.5 * HANDLE_OUTER_DIAMETER * Math.sin(Math.toRadians(HANDLE_EXTENT_DEGREES));
		{
			append(new Arc2D.Double(
					(BOUNDS.width - HANDLE_OUTER_DIAMETER) / 2,
					(BOUNDS.height - HANDLE_OUTER_DIAMETER) / 2,
					HANDLE_OUTER_DIAMETER, HANDLE_OUTER_DIAMETER,
					-HANDLE_EXTENT_DEGREES, 2 * HANDLE_EXTENT_DEGREES,
					Arc2D.OPEN), true);
			// Bounding box 20 across, so this quarter arc runs from (320, y1) to (310, y1 + 10).
			// append with connect true joins it to the big arc by a straight line.
			append(new Arc2D.Double(310,
					y1,
					HANDLE_INNER_ROUNDING_RADIUS, HANDLE_INNER_ROUNDING_RADIUS,
					90, 90, Arc2D.OPEN), true);
			append(new Arc2D.Double(310,
					y2 - HANDLE_INNER_ROUNDING_RADIUS,
					HANDLE_INNER_ROUNDING_RADIUS, HANDLE_INNER_ROUNDING_RADIUS,
					180, 90, Arc2D.OPEN), true);
			// Straight bottom edge from (320, y2) back to the big arc's start at −12°.
			closePath();
		}
	};

	/**
	 * −1 means not started; the first getTrickleArea call stores its time here.
	 */
	private long trickleStartTime = -1;

	private final CachedScalableImage closedHatch = new CachedScalableImage(BOUNDS.width, BITMAP_HEIGHT, Transparency.TRANSLUCENT) {
		@Override
		protected void render(Graphics2D g) {
			drawHatch(g, 0);
		}
	};

	private final CachedScalableImage openHatch = new CachedScalableImage(BOUNDS.width, BITMAP_HEIGHT, Transparency.TRANSLUCENT) {
		@Override
		protected void render(Graphics2D g) {
			drawHatch(g, MAX_OPEN_RADIANS);
		}
	};

	public Hatch() {}

	/**
	 * Funnel from the barrel's lower rim down to y = 585, in absolute coordinates, with the
	 * hatch's outer ring removed from it.
	 */
	public Area getTrickleArea(boolean withPerspective) {
		long time = System.currentTimeMillis();
		double r;   // Time factor
		if(trickleStartTime < 0) {
			trickleStartTime = time;
			r = 0.;
		} else {
			// Linear over TRICKLE_INITIAL_TIME, e.g. 500 ms after the first call r = 0.5, and
			// smooth gives s = 0.5.
			r = Math.min(1.0, (time - trickleStartTime) / ((double)TRICKLE_INITIAL_TIME));
		}
		double s = smooth(r);
		// TODO: Clip area to allow for trickles of shorter length.
		Path2D p = new Path2D.Double();
		// Runs from −1.45 (near straight down) to −0.95, so the funnel's top corners move out
		// along the lower rim as s grows.
		double alpha = -0.95 - 0.5 * (1 - s);

		double big = BARREL_PERIMETER.getWidth() * 0.5;
		double small1 = 0.3 * big * s;
		double small2 = 0.33 * big * s;
		// At s = 1 the path goes from (250, 505) to about (346, 474), curves down to (299.5, 585),
		// crosses to (200.5, 585) and mirrors back. At s = 0 both bottom points meet at (250,
		// 585).
		p.moveTo(BARREL_PERIMETER.getCenterX(), BARREL_PERIMETER.getCenterY() + big);
		p.lineTo(BARREL_PERIMETER.getCenterX() + big * Math.cos(alpha), BARREL_PERIMETER.getCenterY() - big * Math.sin(alpha));
		p.quadTo(BARREL_PERIMETER.getCenterX() + small2, 535,
				BARREL_PERIMETER.getCenterX() + small1, 585);
		p.lineTo(BARREL_PERIMETER.getCenterX() - small1, 585);
		p.quadTo(BARREL_PERIMETER.getCenterX() - small2, 535,
				BARREL_PERIMETER.getCenterX() - big * Math.cos(alpha), BARREL_PERIMETER.getCenterY() - big * Math.sin(alpha));
		p.closePath();

		Area trickleArea = new Area(p);
		// Translation is applied after scaling. With perspective, this copies drawHatch's x × 0.85
		// and y × 1.043 for MAX_OPEN_RADIANS, measured from the bitmap top at BOUNDS.y − 9.
		AffineTransform transform = AffineTransform.getTranslateInstance(BOUNDS.x,
				withPerspective ? BOUNDS.y - Math.ceil(WINDOW_PERSPECTIVE_MARGIN_Y) : BOUNDS.y);
		if(withPerspective) transform.scale(Math.cos(MAX_OPEN_RADIANS),
				1 + PERSPECTIVE_DY_FACTOR * Math.sin(MAX_OPEN_RADIANS));
		trickleArea.subtract(HATCH_OUTER_PERIMETER.createTransformedArea(transform));
		return trickleArea;
	}

	/**
	 * Repaints on a copy of graphics so the caller's transform is untouched. For example, openness
	 * 0.5 draws at smooth(0.5) × 0.55 = 0.275 rad.
	 */
	public void draw(GraphicsConfiguration configuration, Graphics2D graphics, double openness, double scale) {
		if(openness == 0) {
			closedHatch.draw(configuration, graphics, BOUNDS.x, BITMAP_Y, scale);
			return;
		} else if(openness >= 1) {
			openHatch.draw(configuration, graphics, BOUNDS.x, BITMAP_Y, scale);
			return;
		} else {
			Graphics2D g = (Graphics2D)graphics.create();
			g.translate(BOUNDS.x, BITMAP_Y);
			drawHatch(g, smooth(openness) * MAX_OPEN_RADIANS);
			g.dispose();
		}
	}

	public void ensurePreRenderedOpenHatchAvailable(GraphicsConfiguration configuration, double scale) {
		openHatch.ensureRenderedBitmapAvailable(configuration, scale);
	}

	/**
	 * atan(−2 + 4r) spans −atan 2 to atan 2 over r in 0..1, so the result goes 0, 0.5, 1 at r = 0,
	 * 0.5, 1, changing slowest near the ends.
	 */
	private static double smooth(final double r) {
		return (Math.atan(-2 + 4 * r) / Math.atan(2.0) + 1) / 2;
	}

	/**
	 * The y offset is 9 minus half the stretch. At 0.55 the top lands near 0.54 and the 406.9-tall
	 * hatch ends near 407.5, inside the 408 bitmap. Scaling x about the origin keeps the left edge
	 * fixed.
	 */
	private void drawHatch(Graphics2D g, final double alpha) {  // Alpha: Hatch opening angle (0 .. 1.0 will produce sensible results).
		g.translate(0,
				Math.ceil(WINDOW_PERSPECTIVE_MARGIN_Y) - PERSPECTIVE_DY_FACTOR / 2 * Math.sin(alpha) * BOUNDS.height);
		g.scale(Math.cos(alpha), 1 + PERSPECTIVE_DY_FACTOR * Math.sin(alpha));

		// The first stop grows from 0 to about 0.52; the fractions stay strictly increasing only
		// while sin(alpha) < 1.
		g.setPaint(new LinearGradientPaint(0, 0, BOUNDS.width, BOUNDS.height,
				new float[] {(float)Math.sin(alpha), 1}, new Color[] { MachineCover.METAL_BRIGHT, MachineCover.METAL_DARK }));
		g.fill(HATCH_OUTER_PERIMETER);
		g.setPaint(HATCH_ROUNDING_SHADOW);   // Shadow edge
		g.fill(HATCH_OUTER_PERIMETER);

		// At most 20 × sin(0.55) ≈ 10.5 left; window, inset and handle all share this shift.
		g.translate(-PERSPECTIVE_DX * Math.sin(alpha), 0);      // Perspective shift of the inner parts
		float glassAlpha = (float)Math.min(1, Math.max(0, 0.2 + 0.5 * alpha));  // Transparency of glass
		Color glassEdge = new Color(0.7f, 0.85f, 0.95f, glassAlpha);
		// TODO: Blurring; overlapping
		double offset = 3700 * (1 - Math.cos(alpha));  // Overlap reduction factor, to move the shine leftward.
		g.setPaint(new LinearGradientPaint((float)(HATCH_WINDOW.getMaxX() - offset), 0,
				(float)(HATCH_WINDOW.getMaxX() + HATCH_WINDOW.getWidth() - offset), 0,
				new float[] { 0f, 0.5f, 1f },
				new Color[] { glassEdge, GLASS_REFLECTION, glassEdge }));
		g.fill(HATCH_WINDOW);
		g.setStroke(OUTLINE_STROKE);
		g.setColor(MachineCover.METAL_DARK);
		g.draw(HATCH_WINDOW);

		// The bright stop falls from 1 to about 0.37 at 0.55. It must stay above 0, which needs
		// sin(alpha) < 1/1.2, i.e. alpha below about 0.985.
		g.setPaint(new LinearGradientPaint(HATCH_INSET_X, HATCH_INSET_Y, HATCH_INSET_X + HATCH_INSET_DIAMETER, HATCH_INSET_Y + HATCH_INSET_DIAMETER,
				new float[] { 0, (float)(1 - 1.2 * Math.sin(alpha)) },
				new Color[] { MachineCover.METAL_DARK, MachineCover.METAL_BRIGHT }));
		g.fill(HATCH_INSET);

		// The highlight angle turns from 135° towards the top, about 113° at 0.55. Past 30% of the
		// diameter the stroke uses METAL_INTERMEDIATE, whose alpha drops from 204 to 133.
		final double alpha_reflection = 3 * Math.PI / 4 - 0.7 * alpha;
		g.setStroke(OUTLINE_REFLECTION_STROKE);
		g.setPaint(new LinearGradientPaint(
				(float)(HATCH_CENTER_X + HATCH_INSET_RADIUS * Math.cos(alpha_reflection)),
				(float)(HATCH_CENTER_Y - HATCH_INSET_RADIUS * Math.sin(alpha_reflection)),
				(float)(HATCH_CENTER_X + HATCH_INSET_RADIUS * Math.cos(alpha_reflection + Math.PI)),
				(float)(HATCH_CENTER_Y - HATCH_INSET_RADIUS * Math.sin(alpha_reflection + Math.PI)),
				new float[] { 0, 0.3f },
				new Color[] { MachineCover.METAL_BRIGHT, new Color(
						MachineCover.METAL_INTERMEDIATE.getRed(),
						MachineCover.METAL_INTERMEDIATE.getGreen(),
						MachineCover.METAL_INTERMEDIATE.getBlue(),
						(int)(255 - 255 * glassAlpha)) }));
		g.draw(HATCH_INSET_PERIMETER);

		g.setColor(MachineCover.METAL_INTERMEDIATE);
		g.fill(HATCH_HANDLE);
		// Alpha 0.5 · sin(alpha): none when closed, about 0.26 at 0.55.
		g.setColor(new Color(1f, 1f, 1f, 0.5f * (float)Math.sin(alpha)));
		g.fill(HATCH_HANDLE);
		g.setColor(MachineCover.METAL_DARK);
		g.setStroke(OUTLINE_STROKE);
		g.draw(HATCH_HANDLE);
	}
}
