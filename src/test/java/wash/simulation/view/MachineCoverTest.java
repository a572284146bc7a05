/*
 * Paints the machine cover on a transparent image, then checks that the barrel's centre stays
 * see-through while a point near the left edge is opaque.
 */
package wash.simulation.view;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class MachineCoverTest {
	@Test
	void coverLeavesATransparentHoleOverTheBarrel() {
		final BufferedImage image = new BufferedImage(500, 585, BufferedImage.TYPE_INT_ARGB);
		final Graphics2D g = image.createGraphics();
		new MachineCover().render(g);
		g.dispose();
		// The unsigned shift by 24 keeps only the alpha byte, from 0 to 255.
		final int alphaInBarrel = image.getRGB((int) Hatch.BARREL_PERIMETER.getCenterX(),
				(int) Hatch.BARREL_PERIMETER.getCenterY()) >>> 24;
		assertEquals(0, alphaInBarrel);
		assertEquals(255, image.getRGB(20, 300) >>> 24);
	}
}
