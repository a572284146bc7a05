/*
 * Starts TrainExample and finds its newest track window. It sets the window's slider to 5, which
 * the inline note marks as 32 times speed, and lets the trains run for 6 s. It then checks that
 * the label list has one entry per route and that no label is red, a color TrainViewTest's
 * busy-segment test also watches for. Finally it sets the slider to its minimum.
 */
package train.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.Color;
import java.awt.Container;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import train.view.TrainViewTest;
import train.view.autogen.RouteData;

class TrainExampleTest {

	@Test
	void everyRoutesTrainRunsAtAHighRateWithoutCollisions() throws Exception {
		TrainExample.main(new String[0]);
		final Container frame = TrainViewTest.newestTrackFrame();
		SwingUtilities.invokeAndWait(() -> slider(frame).setValue(5)); // 32x
		Thread.sleep(6000);
		final AtomicInteger labels = new AtomicInteger();
		SwingUtilities.invokeAndWait(() -> labels.set(TrainViewTest.labelList(frame).getModel().getSize()));
		assertEquals(RouteData.ROUTES.length, labels.get());
		// A single check with no waiting: the color must be absent right now.
		assertFalse(TrainViewTest.waitForLabel(Color.RED, 1));
		// Halting the clock parks the trains for the rest of the tests.
		SwingUtilities.invokeAndWait(() -> slider(frame).setValue(slider(frame).getMinimum()));
	}

	/**
	 * Depth-first search for the first JSlider among the container's children; gives null if there
	 * is none. A match found inside a child is looked up a second time to return it.
	 */
	private static JSlider slider(Container container) {
		for (var child : container.getComponents()) {
			if (child instanceof JSlider slider) {
				return slider;
			}
			if (child instanceof Container inner && slider(inner) != null) {
				return slider(inner);
			}
		}
		return null;
	}
}
