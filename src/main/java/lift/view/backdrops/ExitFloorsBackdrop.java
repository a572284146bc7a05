package lift.view.backdrops;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Transparency;
import java.awt.geom.Path2D;

/**
 * Backdrop for the exit floors.
 */
@SuppressWarnings("serial")
public class ExitFloorsBackdrop extends Backdrop {
	
	private final int nbrFloors;
	
	private final Shape floor;
	private final Shape wall;
	private final Shape shaftFloorCorner;
	
	private final Paint wallPaint;
	
	/**
	 * Creates a new backdrop image.
	 * 
	 * @param x         the x position of the left side
	 * @param nbrFloors the number of floors to draw
	 */
	public ExitFloorsBackdrop(int x, int nbrFloors) {
		super(x, 213, 90 * nbrFloors, Transparency.OPAQUE);
		
		this.nbrFloors = nbrFloors;
		// Width 214 is one more than the 213-pixel image, so the shapes overhang the right edge by
		// one pixel.
		wall = createWall(0, -9, 214);
		floor = createFloor(0, -9, 214);
		// Small triangle from (0,-9) to (19,0) that fills the corner where the shaft meets the
		// floor.
		Path2D corner = new Path2D.Double();
		corner.moveTo(0, -9);
		corner.lineTo(19, 0);
		corner.lineTo(0, 0);
		corner.closePath();
		shaftFloorCorner = corner;
		wallPaint = createWallPaint(-9);
	}
	
	/*
	 * (non-Javadoc)
	 * @see se.evsavia.cs.util.CachedScalableImage#render(java.awt.Graphics2D)
	 */
	@Override
	protected void render(Graphics2D g) {
		g.setStroke(OUTLINE);
		
		for (int i = 0; i < nbrFloors; i++) {
			g.setPaint(wallPaint);
			g.fill(wall);
			
			g.setColor(FLOOR_COLOR);
			g.fill(floor);
			g.setColor(FLOOR_OUTLINE_COLOR);
			g.draw(floor);
			
			g.translate(0, 90);
		}
		
		// Drawn after the loop, so the context has already moved down nbrFloors rows; the corner
		// lands just past the last row.
		g.setColor(Color.LIGHT_GRAY);
		g.fill(shaftFloorCorner);
		
		g.setColor(FLOOR_OUTLINE_COLOR);
		g.drawLine(0, -9, 19, 0);
	}
}
