/*
 * Draws the marker for an occupied track segment: a circle filled with its route's colour and
 * outlined in black, painted through the cached scalable image base class.
 */
package train.view;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import se.evsavia.cs.util.CachedScalableImage;

class OccupiedSegmentImage extends CachedScalableImage {
	final TrainView.TrackFrame.ViewRoute route;

	OccupiedSegmentImage(TrainView.TrackFrame.ViewRoute route, int baseWidth, int baseHeight,
			int transparency) {
		this.route = route;
		super(baseWidth, baseHeight, transparency);
	}

	@Override
	protected void render(Graphics2D gr) {
		// Pure stroke control keeps the outline on the exact oval geometry instead of nudging it
		// to pixel positions.
		gr.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
		gr.setStroke(TrainView.TrackFrame.SEGMENT_STROKE);
		gr.setColor(route.color);
		gr.fillOval(3, 3, 14, 14);
		gr.setColor(Color.BLACK);
		gr.drawOval(3, 3, 14, 14);
	}
}
