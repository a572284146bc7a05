/*
 * Tests how TrainView hands out routes and segments, and provides helpers that other tests use to
 * find the newest track window, its JList of labels, and the labels' colors. A route string stores
 * each segment as two characters whose code values are its coordinates, and Route.next cycles
 * through the segments from a starting segment. Segment.enter fails when the segment is already
 * entered, and also when the calling thread never called next on a route. After each test every
 * open frame is disposed.
 */
package train.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Container;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import train.model.Route;
import train.model.Segment;
import train.view.autogen.RouteData;

public class TrainViewTest {

	@AfterEach
	void closeWindows() throws Exception {
		// Disposed frames are no longer displayable, so newestTrackFrame in later tests skips
		// them.
		SwingUtilities.invokeAndWait(() -> {
			for (Frame frame : Frame.getFrames()) {
				frame.dispose();
			}
		});
	}

	@Test
	void routeHandsOutItsSegmentsInOrderAroundTheLoop() {
		final Route route = new TrainView().loadRoute();
		final String data = RouteData.ROUTES[0];
		// Two characters per segment give n segments.
		final int n = data.length() / 2;
		final List<Segment> segments = new ArrayList<>();
		// n + 1 calls: the last one wraps around to the first segment handed out.
		for (int i = 0; i <= n; i++) {
			segments.add(route.next());
		}
		// After a full loop the very same Segment object comes back.
		assertSame(segments.get(0), segments.get(n));
		// The train starts at a random segment; from there on the route follows its data.
		int start = 0;
		while (!segments.get(0).toString().equals(coordinates(data, start))) {
			start++;
		}
		for (int i = 0; i < n; i++) {
			// The index wraps: for n = 10 and start = 7, i = 5 gives index 2.
			assertEquals(coordinates(data, (start + i) % n), segments.get(i).toString());
		}
	}

	@Test
	void enteringABusySegmentThrowsAndMarksTheThreadsLabel() throws Exception {
		final TrainView view = new TrainView();
		final AtomicReference<RuntimeException> thrown = new AtomicReference<>();
		final Thread train = new Thread(() -> {
			// The same thread takes a segment with next and then enters it twice, so the second
			// enter hits a segment it already holds.
			final Segment segment = view.loadRoute().next();
			segment.enter();
			try {
				segment.enter();
			} catch (RuntimeException e) {
				thrown.set(e);
				// Rethrowing lets the thread die from the exception, as a failing train thread
				// would.
				throw e;
			}
		});
		train.start();
		train.join(10000);
		assertTrue(thrown.get().getMessage().startsWith("Entered busy segment"));
		// Up to 100 checks 0.1 s apart, about 10 s for the label to turn red.
		assertTrue(waitForLabel(Color.RED, 100));
	}

	@Test
	void enterFromAThreadThatNeverCalledNextIsRefused() throws Exception {
		final TrainView view = new TrainView();
		final AtomicReference<Segment> segment = new AtomicReference<>();
		final Thread train = new Thread(() -> segment.set(view.loadRoute().next()));
		train.start();
		train.join(10000);
		// The segment was obtained by another thread, and this test thread never called next, so
		// enter is refused.
		assertThrows(IllegalStateException.class, segment.get()::enter);
	}

	/** True once some label in the newest track window has this background, checked this many times 0.1 s apart. */
	public static boolean waitForLabel(Color background, int checks) throws Exception {
		for (int i = 0; i < checks; i++) {
			// Carries the result out of the event thread, where the list model is read.
			final AtomicReference<Boolean> found = new AtomicReference<>(false);
			SwingUtilities.invokeAndWait(() -> {
				final ListModel<?> labels = labelList(newestTrackFrame()).getModel();
				for (int k = 0; k < labels.getSize(); k++) {
					// ORs the result over every label; the list model's elements are cast to
					// JLabel.
					found.set(found.get() || ((JLabel) labels.getElementAt(k)).getBackground().equals(background));
				}
			});
			if (found.get()) {
				return true;
			}
			Thread.sleep(100);
		}
		return false;
	}

	public static Frame newestTrackFrame() {
		Frame newest = null;
		// Keeps the last displayable TrackFrame in getFrames order; gives null if there is none.
		for (Frame frame : Frame.getFrames()) {
			if (frame.isDisplayable() && frame instanceof TrainView.TrackFrame) {
				newest = frame;
			}
		}
		return newest;
	}

	/**
	 * Depth-first search, giving the first JList found, or null.
	 */
	public static JList<?> labelList(Container container) {
		for (var child : container.getComponents()) {
			if (child instanceof JList<?> list) {
				return list;
			}
			if (child instanceof Container inner && labelList(inner) != null) {
				return labelList(inner);
			}
		}
		return null;
	}

	private static String coordinates(String data, int i) {
		// Turns each character's code value into a number; for example, character codes 3 and 7
		// give "(3,7)", the form compared with Segment.toString.
		return "(" + (int) data.charAt(2 * i) + "," + (int) data.charAt(2 * i + 1) + ")";
	}
}
