/*
 * Renders one lift cage into a translucent image at X 320, with a fading shadow beneath it. The
 * image is shaftWidth+18 wide, which leaves room for the slanted floor. For example, the floor
 * reaches X 1+(shaftWidth-2)+18 = shaftWidth+17. Wall and floor are inset one unit on each side. A
 * roof quadrilateral shares the wall's 18-across, 8-down slant. render paints the shadow first,
 * then wall and floor, then roof on top.
 */
package lift.view.backdrops;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Transparency;
import java.awt.geom.Path2D;

/**
 * Backdrop for the lift cage.
 */
@SuppressWarnings("serial")
public class LiftCageBackdrop extends Backdrop {
	
	private final int shaftWidth;
	
	private final Shape floor;
	private final Shape wall;
	private final Path2D roof;
	
	private final Paint cageShadowPaint;
	private final Paint wallPaint;
	
	/**
	 * Creates a new backdrop image.
	 * 
	 * @param shaftWidth the width of the lift shaft
	 */
	public LiftCageBackdrop(int shaftWidth) {
		super(320, shaftWidth + 18, 90 + SHADOW_HEIGHT, Transparency.TRANSLUCENT);
		
		this.shaftWidth = shaftWidth;
		wall = createWall(1, 0, shaftWidth - 2);
		floor = createFloor(1, 0, shaftWidth - 2);
		roof = new Path2D.Double();
		roof.moveTo(1, 0);
		roof.lineTo(shaftWidth - 1, 0);
		roof.lineTo(shaftWidth - 1 + 18, 8);
		roof.lineTo(19, 8);
		roof.closePath();
		
		// Dark gray at the cage bottom (Y 90) fades to fully transparent 27 units lower, filling
		// the extra image height.
		cageShadowPaint = new LinearGradientPaint(0, 90, 0, 90 + SHADOW_HEIGHT, new float[] {0.0f, 1.0f}, new Color[] {Color.DARK_GRAY, TRANSPARENT});
		wallPaint = createWallPaint(0);
	}
	
	/*
	 * (non-Javadoc)
	 * @see se.evsavia.cs.util.CachedScalableImage#render(java.awt.Graphics2D)
	 */
	@Override
	protected void render(Graphics2D g) {
		g.setStroke(OUTLINE);
		
		g.setPaint(cageShadowPaint);
		// Shadow rectangle spans only the shaft width, not the 18-unit overhang.
		g.fillRect(0, 90, shaftWidth, SHADOW_HEIGHT);
		
		g.setPaint(wallPaint);
		g.fill(wall);
		
		g.setColor(FLOOR_COLOR);
		g.fill(floor);
		g.setColor(FLOOR_OUTLINE_COLOR);
		g.draw(floor);
		
		g.setColor(ROOF_COLOR);
		// Painted last so it covers the wall's slanted top corner.
		g.fill(roof);
	}
}
