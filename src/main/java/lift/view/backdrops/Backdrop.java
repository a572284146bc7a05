/*
 * Base class for cached, scalable backdrop images that are placed at a fixed X and drawn at a
 * caller-chosen Y and scale. Each subclass renders into the inherited image through render. The
 * static helpers build one 90-unit floor cell from two pieces: a wall whose top-left corner is cut
 * by a slant, and a floor strip below it. The floor strip is shifted 18 right and 8 down. A
 * vertical gradient shades the top 27 units of the wall.
 */
package lift.view.backdrops;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Path2D;

import se.evsavia.cs.util.CachedScalableImage;

/**
 * Cached backdrop image.
 */
public abstract class Backdrop extends CachedScalableImage {
	
	protected static final Color ROOF_COLOR = new Color(156, 97, 20);
	protected static final Color FLOOR_COLOR = new Color(0.9f, 0.9f, 0.9f);
	protected static final Color FLOOR_OUTLINE_COLOR = new Color(0.7f, 0.7f, 0.7f);
	protected static final Color TRANSPARENT = new Color(0, 0, 0, 0);
	
	protected static final int SHADOW_HEIGHT = 27;
	protected static final Stroke OUTLINE = new BasicStroke(0.5f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER);
	
	/**
	 * Fixed X offset passed to every draw; only the Y varies per call.
	 */
	private final int x;

	/**
	 * Creates a new backdrop image.
	 * 
	 * @param x		    the X position
	 * @param width     the width of the backdrop image
	 * @param height    the height of the backdrop image
	 * @param transparency the transparency of the image, a java.awt.Transparency constant
	 */
	protected Backdrop(int x, int width, int height, int transparency) {
		super(width, height, transparency);
		this.x = x;
	}
	
	public void draw(GraphicsConfiguration configuration, Graphics2D g, double scale, int y) {
		super.draw(configuration, g, x, y, scale);
	}
	
	/**
	 * Traces (x,y), then (x+18,y+8), (x+width+0.5,y+8), (x+width+0.5,y+90), (x,y+90). With x=-18,
	 * y=-9 the slant ends at (0,-1) and the bottom sits at 81.
	 */
	protected static Shape createWall(int x, int y, int width) {
		Path2D path = new Path2D.Double();
		path.moveTo(x, y);
		path.lineTo(x+18, y+9-1);
		path.lineTo(x+width+0.5, y+9-1);
		path.lineTo(x+width+0.5, y+90);
		path.lineTo(x, y+90);
		path.closePath();
		return path;
	}
	
	/**
	 * Parallelogram 8 units deep along the wall's bottom edge, skewed 18 right to match the wall's
	 * top slant.
	 */
	protected static Shape createFloor(int x, int y, int width) {
		Path2D path = new Path2D.Double();
		path.moveTo(x, y+90);
		path.lineTo(x+18, y+90+9-1);
		path.lineTo(x+width+18, y+90+9-1);
		path.lineTo(x+width, y+90);
		path.closePath();
		return path;
	}
	
	protected static Paint createWallPaint(int y) {
		// Gray at y blends to white at y+27. LinearGradientPaint's default no-cycle mode keeps
		// white below that point.
		return new LinearGradientPaint(0, y, 0, SHADOW_HEIGHT + y, new float[] {0.0f, 1.0f}, new Color[] {Color.GRAY, Color.WHITE});
	}
}
