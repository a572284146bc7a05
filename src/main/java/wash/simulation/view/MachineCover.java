/*
 * Paints the machine's static front into a 500 × 585 translucent image. It covers the chassis and
 * upper panel with mirrored metal gradients, a detergent slot, a display frame, and a metal ring
 * round the hatch whose barrel disc is cleared to full transparency. render runs its fills in
 * order, each painting over earlier ones, and takes the hatch geometry from Hatch, which in turn
 * uses the METAL colours defined here.
 */
package wash.simulation.view;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.Transparency;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

import se.evsavia.cs.util.CachedScalableImage;

public class MachineCover extends CachedScalableImage {

	// Texts and displays
	public static final Rectangle DISPLAY_RECT =        new Rectangle(186,  22, 290, 28);

	// Buttons
	public static final Rectangle BUTTONS_RECT =        new Rectangle(184,  62, 294, 32);

	// Colours
	public static final Color METAL_DARK =              new Color(195, 201, 209);
	public static final Color METAL_INTERMEDIATE =      new Color(221, 224, 229);
	public static final Color METAL_BRIGHT =            new Color(241, 244, 249);
	public static final Color GRAY_SHADOW =                 new Color(220, 220, 220);
	/**
	 * Grey at the barrel's top and bottom (y 175 and 505) and METAL_DARK at its centre height 340.
	 */
	private static final Paint BARREL_OUTLINE_PAINT = new LinearGradientPaint(0, (float) Hatch.BARREL_PERIMETER.getMinY(),
			0, (float) Hatch.BARREL_PERIMETER.getMaxY(), new float[]{0f, 0.5f, 1f},
			new Color[]{ Color.GRAY, METAL_DARK, Color.GRAY });
	private static final Color TRANSPARENT = new Color(1f, 1f, 1f, 0f);
	private static final Color TRANSPARENT_SHADOW = new Color(0.5f, 0.5f, 0.5f, 0.2f);

	// Geometry
	private static final Rectangle DISPLAY_RECT_OUTER = new Rectangle(
			DISPLAY_RECT.x - 2, DISPLAY_RECT.y - 2, DISPLAY_RECT.width + 4, DISPLAY_RECT.height + 4);
	/**
	 * Covers y 1 to 113, overlapping the top of MAIN_CHASSIS, which starts at 100.
	 */
	private static final RoundRectangle2D UPPER_PANEL_OUTLINE = new RoundRectangle2D.Double(1, 1, 498, 112, 4, 10);
	/**
	 * On the outer frame (184, 20, 294, 32), with integer height/2 = 16, this covers the lower
	 * half from (184, 52) via (200, 36) to (462, 36). It also covers a triangle up to the
	 * top-right corner (478, 20).
	 */
	private static final Path2D DISPLAY_REFLECTION = new Path2D.Double() {{
		moveTo(DISPLAY_RECT_OUTER.x, DISPLAY_RECT_OUTER.y + DISPLAY_RECT_OUTER.height);
		lineTo(DISPLAY_RECT_OUTER.x + DISPLAY_RECT_OUTER.height / 2,
				DISPLAY_RECT_OUTER.y + DISPLAY_RECT_OUTER.height / 2);
		lineTo(DISPLAY_RECT_OUTER.x + DISPLAY_RECT_OUTER.width - DISPLAY_RECT_OUTER.height / 2,
				DISPLAY_RECT_OUTER.y + DISPLAY_RECT_OUTER.height / 2);
		lineTo(DISPLAY_RECT_OUTER.x + DISPLAY_RECT_OUTER.width,
				DISPLAY_RECT_OUTER.y);
		lineTo(DISPLAY_RECT_OUTER.x + DISPLAY_RECT_OUTER.width,
				DISPLAY_RECT_OUTER.y + DISPLAY_RECT_OUTER.height);
		closePath();
	}};
	private static final Rectangle2D DETERGENT_SLOT = new Rectangle2D.Double(30, 30, 124, 54);
	/**
	 * Strip x 40 to 144, y 74 to 94 with 10-unit curved corners, reaching 10 below
	 * DETERGENT_SLOT's bottom at 84.
	 */
	private static final Path2D DETERGENT_SLOT_CUT = new Path2D.Double() {{
		moveTo(40, 74);
		lineTo(40, 84);
		quadTo(40, 94, 50, 94);
		lineTo(134, 94);
		quadTo(144, 94, 144, 84);
		lineTo(144, 74);
		closePath();
	}};
	private static final Rectangle2D MAIN_CHASSIS = new Rectangle2D.Double(1, 100, 498, 484);

	public MachineCover() {
		super(500, 585, Transparency.TRANSLUCENT);
	}

	@Override
	public void render(Graphics2D g) {
		// REFLECT mirrors x 1..250 onto 250..499, so both edges are dark and the bright band runs
		// from about x 150 to 350.
		g.setPaint(new LinearGradientPaint((float)MAIN_CHASSIS.getX(), 0,
				(float)(MAIN_CHASSIS.getX() + (MAIN_CHASSIS.getWidth()/2.0)), 0,
				new float[] {0, 0.04f, 0.6f}, new Color[] { METAL_DARK, METAL_INTERMEDIATE, METAL_BRIGHT },
				MultipleGradientPaint.CycleMethod.REFLECT));
		g.fill(MAIN_CHASSIS);
		// GradientPaint pads with the shadow colour above y = 112 and fades out by y = 119. The
		// padded part is later covered by the panel, which reaches y = 113.
		g.setPaint(new GradientPaint(0, (float)UPPER_PANEL_OUTLINE.getHeight(), TRANSPARENT_SHADOW,
				0, (float)(UPPER_PANEL_OUTLINE.getHeight() + 7), TRANSPARENT));
		g.fill(MAIN_CHASSIS);
		// Mirrored about y = 56, so the panel is dark at its top and bottom edges.
		g.setPaint(new LinearGradientPaint(0, 0, 0, (float)(UPPER_PANEL_OUTLINE.getHeight() / 2),
				new float[] {0, 0.07f, 0.2f}, new Color[] { METAL_DARK, METAL_INTERMEDIATE, METAL_BRIGHT },
				MultipleGradientPaint.CycleMethod.REFLECT));
		g.fill(UPPER_PANEL_OUTLINE);
		final Rectangle d = DETERGENT_SLOT_CUT.getBounds();
		g.setPaint(new GradientPaint(0, d.y, Color.LIGHT_GRAY, 0, d.y + d.height, METAL_BRIGHT));
		g.fill(DETERGENT_SLOT_CUT);
		g.setStroke(new BasicStroke(1f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
		g.setColor(METAL_INTERMEDIATE);
		g.draw(DETERGENT_SLOT);

		g.setColor(METAL_DARK);
		g.fill(DISPLAY_RECT_OUTER);
		g.setColor(METAL_BRIGHT);
		g.fill(DISPLAY_REFLECTION);
		g.setStroke(new BasicStroke(0.5f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
		g.setColor(METAL_DARK);
		g.draw(DISPLAY_RECT_OUTER);

		// Barrel outline
		g.setPaint(new RadialGradientPaint((float)Hatch.BOUNDS.getCenterX(), (float)Hatch.BOUNDS.getCenterY(),
				(float)(Hatch.BOUNDS.getHeight() / 2.0), new float[] { 0.92f, 0.96f, 1.0f },
				new Color[] { METAL_INTERMEDIATE, METAL_DARK, METAL_BRIGHT }));
		// Centred at (250, 340) with radius 195: solid METAL_INTERMEDIATE inside about 179,
		// darkest at 187 and bright at the rim.
		g.fill(new Ellipse2D.Double(Hatch.BOUNDS.x, Hatch.BOUNDS.y, Hatch.BOUNDS.width, Hatch.BOUNDS.height));
		// SRC mode replaces the pixels rather than blending with them, so filling with a fully
		// transparent colour cuts the barrel out.
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC));
		g.setColor(TRANSPARENT);
		g.fill(Hatch.BARREL_PERIMETER);
		// Restores normal blending so the outline stroke is composited over the existing pixels.
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER));
		g.setStroke(new BasicStroke(4f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
		g.setPaint(BARREL_OUTLINE_PAINT);
		g.draw(Hatch.BARREL_PERIMETER);
	}
}
