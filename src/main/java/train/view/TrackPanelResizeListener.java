/*
 * Recomputes the track panel's scale factor from its current width and height each time the panel
 * is resized.
 */
package train.view;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class TrackPanelResizeListener extends ComponentAdapter {
	final TrainView.TrackFrame.TrackPanel trackPanel;

	TrackPanelResizeListener(TrainView.TrackFrame.TrackPanel trackPanel) {
		this.trackPanel = trackPanel;
		super();
	}

	@Override
	public void componentResized(ComponentEvent e) {
		trackPanel.updateScaleFactor(trackPanel.getWidth(), trackPanel.getHeight());
	}
}
