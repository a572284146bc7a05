/*
 * Renders nbrFloors stacked 90-unit floor bands into a translucent image 338 wide at X 0. Shapes
 * are built once with origin (-18,-9), so each slant starts outside the left edge. render then
 * shifts the graphics down 90 per floor instead of rebuilding the shapes. With simplified
 * graphics, each band is labelled with a floor number counting down from nbrFloors-1 at the top to
 * 0 at the bottom.
 */
package lift.view.backdrops;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import se.evsavia.cs.util.GraphicsSettings;

/**
 * Backdrop for the entry floors.
 */
@SuppressWarnings("serial")
public class EntryFloorsBackdrop extends Backdrop {
	
	private final int nbrFloors;
	
	private final Shape floor;
	private final Shape wall;
	
	private final Paint wallPaint;
	
	/**
	 * Bold 45-point sans-serif stretched 1.5 times horizontally.
	 */
	private final Font ENTRY_FONT = new Font(Font.SANS_SERIF, Font.BOLD, 45).deriveFont(AffineTransform.getScaleInstance(1.5, 1.0));
	
	/**
	 * Creates a new backdrop image.
	 * 
	 * @param nbrFloors the number of floors to draw
	 */
	public EntryFloorsBackdrop(int nbrFloors) {
		super(0, 338, 90 * nbrFloors, Transparency.TRANSLUCENT);
		
		this.nbrFloors = nbrFloors;
		wall = createWall(-18, -9, 338);
		floor = createFloor(-18, -9, 338);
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
			
			if (GraphicsSettings.SIMPLIFIED_GRAPHICS) {
				String label = Integer.toString(nbrFloors - i - 1);
				
				g.setFont(ENTRY_FONT);
				
				g.setColor(Color.LIGHT_GRAY);
				Rectangle2D stringBounds = g.getFontMetrics().getStringBounds(label, g);
				// The bounds' Y is the negative ascent, so subtracting it places the baseline such
				// that the text box is centred in the 90-unit band. For example, height 52 and Y
				// -42 give 19+42=61.
				float labelY = (float) ((90 - stringBounds.getHeight())/2 - stringBounds.getY());
				// Right-aligns the label so that it ends at X 275.
				g.drawString(label, 275f - (float)stringBounds.getWidth(), labelY);
			}
			
			g.setColor(FLOOR_COLOR);
			g.fill(floor);
			g.setColor(FLOOR_OUTLINE_COLOR);
			g.draw(floor);
			// Shifts cumulatively, so the next iteration draws the same shapes one band lower.
			g.translate(0, 90);
		}
	}
	
}
