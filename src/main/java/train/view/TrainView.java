/*
 * Shows a Swing window where worker threads drive trains over a shared track, and checks how those
 * threads use it. A thread gets a Route from loadRoute, calls next() for each Segment in turn, and
 * calls enter() and exit() on it. A ThreadLocal ties each thread to the route whose next() it
 * called last, so enter() and exit() must run on that thread. Entering a segment that is already
 * held throws, and the default uncaught-exception handler then turns that thread's sidebar label
 * red. A repaint timer draws a cached background plus the occupied segments, and a second timer
 * animates a spaceship that lands beside a segment once every route has a thread. The next train
 * to exit that segment is held until the ship is loaded.
 */
package train.view;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.Transparency;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.image.VolatileImage;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import se.evsavia.cs.concurrency_course.RateSlider;
import se.evsavia.cs.concurrency_course.SimulationClock;
import se.evsavia.cs.util.CachedScalableImage;
import se.evsavia.cs.util.GraphicsAcceleration;
import se.evsavia.cs.util.GraphicsInstrumentation;
import se.evsavia.cs.util.GraphicsSettings;
import se.evsavia.cs.util.HiResIcon;
import se.evsavia.cs.util.RandomSet;
import se.evsavia.cs.util.SwingAccess;

import train.model.Route;
import train.model.Segment;
import train.view.autogen.RouteData;

/**
 * This is the window that shows the track with the model trains running on it.
 */
public class TrainView {

	/**
	 * Radius in world units of a segment circle; the name-label icon reuses the same number as its
	 * diameter in pixels.
	 */
	private static final int SEGMENT_RADIUS = 7;
	/**
	 * Extra border around an occupied segment's image: drawForeground places it at x - RADIUS -
	 * MARGIN, so a 20 by 20 image covers the 14-unit circle plus 3 on each side.
	 */
	private static final int SEGMENT_MARGIN = 3;

	/**
	 * World coordinates: segments, route shapes and the spaceship are laid out in a 2000 by 1500
	 * space that updateScaleFactor fits into the panel.
	 */
	private static final int PANEL_WIDTH = 2000;
	private static final int PANEL_HEIGHT = 1500;

	/**
	 * The window owns the shared segment map, the per-thread state and the spaceship, so the inner
	 * classes reach all of them through the enclosing instance.
	 */
	static class TrackFrame extends JFrame {

		/**
		 * Sidebar model with one label per route that has a thread, kept sorted by thread name;
		 * the list is changed only inside tasks posted with invokeLater, so on the event dispatch
		 * thread.
		 */
		private class LabelListModel extends AbstractListModel<JLabel> {

			private final List<NameLabel> labels = new ArrayList<>();
			/**
			 * Set once any route's thread dies from an uncaught exception and never cleared, so
			 * after a failure the spaceship stays in INITIAL for the rest of the run.
			 */
			private boolean anyThreadFailed = false;

			/**
			 * Called from every next(); setOwner returns false when the same thread calls again,
			 * so the list changes only when a route gets its first thread or a new one. On a
			 * change the old label is removed and reinserted so the new name lands in sorted
			 * order.
			 */
			public void associateRoute(ViewRoute route, Thread thread) {
				if (route.setOwner(thread)) {
					SwingUtilities.invokeLater(() -> {
						if (route.label == null) {
							route.label = new NameLabel(route.color);
						} else {
							int j = labels.indexOf(route.label);
							labels.remove(j);
							fireIntervalRemoved(this, j, j);
						}
						route.label.setText(thread.getName());
						route.label.route = route;
						int i;
						// Linear scan for the first label that sorts after the new name; the <= 0
						// test places a name after any equal ones. Example: with Thread-1,
						// Thread-2, Thread-10 present, Thread-3 stops at index 2.
						for (i = 0; i < labels.size()
								&& compareThreadNames(labels.get(i).getText(), route.label.getText()) <= 0; i++)
							;
						labels.add(i, route.label);
						fireIntervalAdded(this, i, i);
					});
				}
			}

			/**
			 * Runs on the failing thread, because it is installed as the default
			 * uncaught-exception handler. The trace is printed at once, and the label search is
			 * posted to the event thread, where labels are read and written.
			 */
			public void indicateThreadFailed(Thread thread, Throwable e) {

				System.err.print("Exception in thread " + thread.getName() + " ");
				e.printStackTrace();

				SwingUtilities.invokeLater(() -> {
					for (int i = 0; i < labels.size(); i++) {
						final NameLabel label = labels.get(i);
						if (label.route != null) {
							// Matches on the route's current owner and stops at the first hit; a
							// thread that never called next() has no label, so only its trace is
							// printed.
							if (label.route.owner.get() == thread) {
								// Mark this label as unable to continue
								label.indicateError();
								fireContentsChanged(this, i, i);
								anyThreadFailed = true;
								break;
							}
						}
					}
				});
			}

			/**
			 * Skips the shared prefix and compares the rest as numbers, so Thread-9 against
			 * Thread-10 gives 9 - 10 = -1 and sorts first. If either rest is not a number,
			 * including the empty rest of two equal names, it falls back to case-insensitive text
			 * order.
			 */
			private int compareThreadNames(String first, String second) {
				int i;
				for (i = 0; i < first.length() && i < second.length() && first.charAt(i) == second.charAt(i); i++)
					;
				try {
					return Integer.parseInt(first.substring(i)) - Integer.parseInt(second.substring(i));
				} catch (NumberFormatException e) {
					return first.compareToIgnoreCase(second);
				}
			}

			/**
			 * Define completeness of the Train Lab as having a thread for each route, and
			 * that no exceptions were thrown (typically collisions).
			 * 
			 * @return true if every route has a thread and no thread has failed
			 */
			private boolean allRoutesDisplayedAndNoCollisions() {
				// Counts labels rather than routes; each route keeps a single label, so this
				// becomes true once every entry in RouteData.ROUTES has been driven by some
				// thread.
				return labels.size() >= RouteData.ROUTES.length && !anyThreadFailed;
			}

			@Override
			public int getSize() {
				return labels.size();
			}

			@Override
			public JLabel getElementAt(int i) {
				return labels.get(i);
			}
		}

		private enum SpaceshipPhase {
			INITIAL, ENTERING, LANDING, LANDED, TAKEOFF, ACCELERATING, EXITING, DISPERSE_SMOKETRAIL, DISABLED
		}

		/**
		 * Small sans-serif font with slightly widened letter spacing, used by every NameLabel.
		 */
		private final Font FONT = SwingAccess.fontWithTracking(new Font(Font.SANS_SERIF, Font.PLAIN, 10), 0.02);

		private final SpaceshipState spaceship = new SpaceshipState();
		private final TrackPanel panel = new TrackPanel();
		private final SimulationClock clock = new SimulationClock();
		private final LabelListModel nameLabels = new LabelListModel();
		/**
		 * Hands out indexes into RouteData atomically, so concurrent loadRoute calls each get a
		 * different route.
		 */
		private AtomicInteger nextRouteIndex = new AtomicInteger();

		/**
		 * Builds the window: the track panel in the centre, and on the east a sidebar with the
		 * rate slider above a scrolling list of thread labels. It then starts the repaint timer
		 * and installs the handler that marks failed threads.
		 */
		public TrackFrame() {
			super("Zorkian Widgetanium Mines");
			setDefaultCloseOperation(EXIT_ON_CLOSE);
			getContentPane().setBackground(Color.WHITE);
			add(panel, BorderLayout.CENTER);

			JComponent sidePanel = new JPanel(new BorderLayout());
			sidePanel.setPreferredSize(new Dimension(SIDEBAR_WIDTH, SCALED_PANEL_HEIGHT));
			add(sidePanel, BorderLayout.EAST);

			final RateSlider slider = new RateSlider(clock);
			slider.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(LABEL_BACKGROUND, 1, true), BorderFactory.createEmptyBorder(SIDEBAR_PADDING - 1, 0, SIDEBAR_PADDING - 1, 0)));
			final JList nameList = new JList(nameLabels);
			// Each list element is already a NameLabel, so the renderer returns the value itself
			// and ignores selection and focus.
			nameList.setCellRenderer((jlist, value, index, selected, hasFocus) -> (Component) value);

			final JLabel sampleLabel = new NameLabel(Color.BLACK);
			sampleLabel.setText("Thread-99");
			// A prototype value lets the list size every cell from this one label instead of
			// measuring each element.
			nameList.setPrototypeCellValue(sampleLabel);

			final JPanel snapPanel = new JPanel(new BorderLayout());
			// The wrapper's BorderLayout pins the list to its south edge, and the wrapper is what
			// the scroll pane shows.
			snapPanel.add(nameList, BorderLayout.SOUTH);
			snapPanel.setMinimumSize(new Dimension(SIDEBAR_WIDTH, 0));
			JScrollPane scrollPane = new JScrollPane(snapPanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			scrollPane.setBorder(BorderFactory.createEmptyBorder());
			scrollPane.getVerticalScrollBar().putClientProperty("JComponent.sizeVariant", "mini");

			sidePanel.add(slider, BorderLayout.NORTH);
			sidePanel.add(scrollPane, BorderLayout.CENTER);
			sidePanel.setBorder(BorderFactory.createEmptyBorder(SIDEBAR_PADDING, 0, SIDEBAR_PADDING, SIDEBAR_PADDING));

			// Each change of clock rate is passed to the spaceship, which recomputes its entry
			// delay.
			clock.addSwingListener(clock::getRate, spaceship::simulationRateChanged);
			// Moving focus to the frame whenever the window gains focus keeps key presses going to
			// the frame's key listener, which is the slider.
			this.addWindowFocusListener(new WindowAdapter() {
				@Override
				public void windowGainedFocus(WindowEvent e) {
					requestFocusInWindow();
				}
			});
			this.addKeyListener(slider);

			// Applies the current look and feel to every component created above; TrainView's
			// static block may have switched it to Nimbus.
			SwingUtilities.updateComponentTreeUI(this);
			pack();
			setLocationRelativeTo(null);
			setVisible(true);

			// A Swing timer repaints every FRAME_MILLIS (16 ms, or 33 ms with simplified
			// graphics); train threads never paint, they only change segment state that the next
			// frame reads.
			new Timer(FRAME_MILLIS, event -> panel.repaint()).start();

			// Any thread that dies from an uncaught exception, such as one entering a busy
			// segment, is reported through the label model.
			Thread.setDefaultUncaughtExceptionHandler(nameLabels::indicateThreadFailed);

			SwingAccess.setEdtPriorityToMax();
		}

		/**
		 * Builds the next route from RouteData and throws IllegalStateException once every entry
		 * is used. The route's constructor adds its segments to the shared map, so the background
		 * is flagged for redrawing to show the new outline and crossings.
		 */
		private ViewRoute loadRoute() {
			int index = nextRouteIndex.getAndIncrement();
			if (index >= RouteData.ROUTES.length) {
				throw new IllegalStateException("no more routes available");
			}
			ViewRoute route = new ViewRoute(RouteData.ROUTES[index], RouteData.SHAPES[index], new Color(RouteData.COLORS[index]));
			loadedRoutes.add(route);
			panel.refreshBackground();
			return route;
		}

		/**
		 * Each thread draws its own per-segment delay once: 25 plus 0..49, so 25 to 74 ms. Trains
		 * therefore run at different speeds, but each keeps a steady one.
		 */
		private final ThreadLocal<Integer> trainDelay = ThreadLocal.withInitial(() -> SEGMENT_DELAY_MILLIS_BASE + ThreadLocalRandom.current().nextInt(SEGMENT_DELAY_MILLIS_VARIANCE));
		/**
		 * One ViewSegment per coordinate pair, mapped to itself so that a lookup with a fresh
		 * equal key returns the shared instance; routes passing the same point share that
		 * instance.
		 */
		private final Map<ViewSegment, ViewSegment> segments = new ConcurrentHashMap<>();
		/**
		 * Route whose next() the current thread called last; enter() and exit() read it to find
		 * the acting train.
		 */
		private final ThreadLocal<ViewRoute> routeForCurrentThread = new ThreadLocal<>();
		/**
		 * Routes whose outlines form the background; loadRoute adds from caller threads while the
		 * event thread iterates, and the synchronized set's forEach holds its lock.
		 */
		private final Set<ViewRoute> loadedRoutes = Collections.synchronizedSet(new HashSet<>());
		/**
		 * Once true, next() stops walking the stack; it is set after the single warning or when
		 * any route first wraps around to its start.
		 */
		private static AtomicBoolean hasWarnedAboutConstructorCall = new AtomicBoolean(false);

		/**
		 * A route is a fixed cyclic list of shared segments, together with the shapes and color
		 * used to draw it and the thread currently driving it.
		 */
		class ViewRoute implements Route {

			private final List<Segment> track = new ArrayList<>();

			final Color color;
			private final Shape[] shapes;
			/**
			 * Index of the segment next() returns; it starts at a random position so routes do not
			 * all begin at their first segment.
			 */
			private int current;

			// Image of an occupied segment, drawn in the color of this route
			private final CachedScalableImage segmentImage = new OccupiedSegmentImage(this, 20, 20, Transparency.TRANSLUCENT);

			/**
			 * Thread that last called next() on this route; setOwner and indicateThreadFailed
			 * compare it by identity.
			 */
			private final AtomicReference<Thread> owner = new AtomicReference<>();
			/**
			 * Sidebar label, created on the event thread at first ownership and reused afterwards.
			 */
			private NameLabel label = null;

			/**
			 * Reads routeData as consecutive character pairs, each giving one segment's x and y; a
			 * trailing odd character is ignored. A coordinate already in the shared map, from this
			 * route or another, is reused and marked as a crossing. An empty string leaves the
			 * track empty, and nextInt(0) then throws IllegalArgumentException.
			 */
			public ViewRoute(String routeData, Shape[] shapeLayout, Color color) {
				final char[] c = routeData.toCharArray();
				for (int i = 0; i < c.length / 2; i++) {
					ViewSegment v = new ViewSegment(c[i * 2], c[i * 2 + 1]);
					final ViewSegment previous = segments.putIfAbsent(v, v);
					if (previous != null) {
						(v = previous).markAsCrossing();
					}
					track.add(v);
				}
				this.shapes = shapeLayout;
				this.color = color;
				current = ThreadLocalRandom.current().nextInt(track.size());
			}

			/**
			 * Swaps in the new owner and reports whether it differs from the old one: the first
			 * call and any change of thread return true, and repeated calls from the same thread
			 * return false.
			 */
			public boolean setOwner(Thread thread) {
				if (owner.getAndSet(thread) != thread) {
					return true;
				} else {
					return false;
				}
			}

			public void drawOutline(Graphics2D g) {
				for (Shape shape : shapes) {
					g.draw(shape);
				}
			}

			/**
			 * Returns the segments in order, wrapping at the end. The calling thread becomes the
			 * route's owner and the key that enter() and exit() use, so the stack check below
			 * rejects calls made inside a constructor and asks for them to be moved into run().
			 */
			public Segment next() {

				final Thread thread = Thread.currentThread();

				if (!hasWarnedAboutConstructorCall.get()) {
					// Any frame named <init> anywhere on the stack counts, not only the direct
					// caller. compareAndSet lets at most one thread print the message and throw.
					for (StackTraceElement element : thread.getStackTrace()) {
						if (element.getMethodName().equals("<init>")) {
							if (hasWarnedAboutConstructorCall.compareAndSet(false, true)) {
								System.err.println("** ERROR:\n");
								System.err.println("   Your code calls Route method next() from a constructor. The method must");
								System.err.println("   be called from the thread code. Move the code for creating a train,");
								System.err.println("   including this call, to your thread's run() method.\n");
								throw new IllegalStateException("Route.next() called from constructor");
							}
						}
					}
				}

				// Must happen before the caller's enter(), which reads this ThreadLocal to learn
				// the route.
				routeForCurrentThread.set(this);
				nameLabels.associateRoute(this, thread);

				Segment s = track.get(current);
				// Example: with 5 segments and current at 4, segment 4 is returned and current
				// wraps to 0, which also ends the stack checks.
				current = (current + 1) % track.size();
				if (current == 0)
					hasWarnedAboutConstructorCall.set(true);
				return s;
			}

			public String toString() {
				return new StringBuilder("Route (").append(track.size()).append(" segments)").toString();
			}
		}

		/**
		 * Thick rounded stroke for route outlines in the cached background.
		 */
		private static final Stroke TRACK_STROKE = new BasicStroke(8, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
		static final Stroke SEGMENT_STROKE = new BasicStroke(3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);

		/**
		 * World-to-pixel factor shared by background rendering, per-frame drawing and
		 * drawForeground; updateScaleFactor rewrites it each time the background is rendered.
		 */
		private float scale = 0.5f;
		private static final Color TRACK_COLOR = new Color(210, 210, 210);

		/**
		 * Draws the track in two layers. The bottom layer is a VolatileImage of outlines and idle
		 * segment circles, rebuilt only when needed. The top layer, drawn every frame, holds the
		 * occupied segments and the spaceship.
		 */
		class TrackPanel extends JPanel {

			private final GraphicsInstrumentation instrumentation = new GraphicsInstrumentation("TrackPanel");
			private VolatileImage background;
			/**
			 * Written only by tasks on the event thread; refreshBackground posts the write instead
			 * of setting the flag directly.
			 */
			private boolean backgroundNeedsRedrawing;
			/**
			 * Calls the spaceship's update every SPACESHIP_UPDATE_PERIOD ms after an initial entry
			 * delay; restart() rewinds it, so each new ship waits that delay again.
			 */
			private final Timer spaceshipTimer;

			public TrackPanel() {
				setPreferredSize(new Dimension(SCALED_PANEL_WIDTH, SCALED_PANEL_HEIGHT));
				addComponentListener(new TrackPanelResizeListener(this));
				spaceshipTimer = new Timer(SPACESHIP_UPDATE_PERIOD, spaceship::update);
				spaceshipTimer.setInitialDelay(SPACESHIP_ENTRY_DELAY);
				if (!GraphicsSettings.SIMPLIFIED_GRAPHICS) {
					spaceshipTimer.start();
				}
			}

			public void refreshBackground() {
				SwingUtilities.invokeLater(() -> backgroundNeedsRedrawing = true);
			}

			/**
			 * Fits the world into the panel without distortion and never goes below 0.1. Examples:
			 * 1000x750 gives min(0.5, 0.5) = 0.5; 1200x750 gives min(0.6, 0.5) = 0.5; 100x100
			 * gives 0.05, which is raised to 0.1.
			 */
			final void updateScaleFactor(int width, int height) {
				scale = Math.min(width / (float) PANEL_WIDTH, height / (float) PANEL_HEIGHT);
				scale = Math.max(scale, 0.1f);
			}

			/**
			 * Redraws the whole background and repeats while the VolatileImage reports lost
			 * contents, since its memory can be reclaimed during drawing. The scale is recomputed
			 * here, so a resize takes effect with this render.
			 */
			private void renderBackground(final int width, final int height) {
				do {
					if (background.validate(getGraphicsConfiguration()) == VolatileImage.IMAGE_INCOMPATIBLE) {
						background = createVolatileImage(width, height);
					}
					updateScaleFactor(width, height);
					final Graphics2D g = background.createGraphics();
					g.setColor(Color.WHITE);
					g.fillRect(0, 0, width, height);
					g.scale(scale, scale);
					g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
					g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
					g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
					g.setColor(TRACK_COLOR);
					g.setStroke(TRACK_STROKE);
					// Outlines are drawn first, so the white-filled segment circles sit on top of
					// them.
					loadedRoutes.forEach(route -> route.drawOutline(g));

					g.setStroke(SEGMENT_STROKE);
					segments.forEach((seg, s) -> seg.drawIdle(g));
					g.dispose();
				} while (background.contentsLost());
				// Cleared only after a full render. A refresh requested meanwhile is a task posted
				// to the event thread, so it runs later and sets the flag again.
				backgroundNeedsRedrawing = false;
			}

			/**
			 * For each frame: centre the world in the panel, make sure the background image is
			 * current, draw it, then draw occupied segments and the spaceship in world units.
			 */
			@Override
			public void paintComponent(final Graphics graphics) {
				instrumentation.beginFrame();

				super.paintComponent(graphics);
				final Graphics2D g = (Graphics2D) graphics;
				// Centres the scaled world. For a 1200x750 panel at scale 0.5 the offset is ((1200
				// - 1000) / 2, (750 - 750) / 2) = (100, 0). It uses the scale from the last
				// render, because a size change is only handled in the loop below.
				g.translate((getWidth() - PANEL_WIDTH * scale) / 2f, (getHeight() - PANEL_HEIGHT * scale) / 2f);
				// These hints favour speed for the per-frame layer; the background got quality
				// hints when it was rendered.
				g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
				g.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_SPEED);
				g.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_DISABLE);
				g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
				g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
				g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_DEFAULT);

				do {
					final int width = getWidth();
					final int height = getHeight();

					// A null image counts as incompatible, so the first paint creates one; a size
					// mismatch after a resize also forces a new image.
					final int compat = background == null ? VolatileImage.IMAGE_INCOMPATIBLE : background.validate(getGraphicsConfiguration());
					if (compat == VolatileImage.IMAGE_INCOMPATIBLE || background.getWidth() != width || background.getHeight() != height) {
						background = createVolatileImage(width, height);
						renderBackground(width, height);
					} else if (compat == VolatileImage.IMAGE_RESTORED || backgroundNeedsRedrawing) {
						renderBackground(width, height);
					}
					g.drawImage(background, 0, 0, this);
				} while (background.contentsLost());

				// Limits drawing to the panel, then switches to world units, so segment images and
				// the spaceship use RouteData's coordinates.
				g.clipRect(0, 0, getWidth(), getHeight());
				g.scale(scale, scale);
				// Each segment's owner is read atomically; segments without an owner draw nothing.
				segments.forEach((seg, s) -> seg.drawForeground(g));

				if (!GraphicsSettings.SIMPLIFIED_GRAPHICS && spaceship.isVisible()) {
					// A second clip keeps the spaceship and its smoke inside the world rectangle.
					g.clipRect(0, 0, PANEL_WIDTH, PANEL_HEIGHT);
					spaceship.draw(g, this);
				}

				instrumentation.endFrame();
			}

		}

		/**
		 * JVM thread-management bean used to see which lock each thread is waiting for.
		 */
		private static final ThreadMXBean threadSupervisor = ManagementFactory.getThreadMXBean();

		/**
		 * Detects a thread in exit() that holds a monitor other threads are blocked on. It checks
		 * at most once every 3 seconds and goes silent after the first warning.
		 */
		private class MonitorChecker {

			/**
			 * Long.MIN_VALUE + 3000 is still far below any clock reading and does not overflow, so
			 * the first call always runs the check.
			 */
			private long lastMonitorCheck = Long.MIN_VALUE;
			private boolean hasWarnedAboutExcessiveLocking = false;
			private static final long MONITOR_CHECK_INTERVAL_MILLIS = 3000;

			public void checkIfOtherThreadsBlocked() {

				// Only the timestamp test is locked, so concurrent exits agree on which one runs
				// the check; the costly thread dump runs outside the lock.
				synchronized (this) {
					final long now = System.currentTimeMillis();
					if (hasWarnedAboutExcessiveLocking || now < lastMonitorCheck + MONITOR_CHECK_INTERVAL_MILLIS) {
						return;
					}
					lastMonitorCheck = now;
				}

				// Dumps every live thread along with its locked monitors and synchronizers; null
				// entries are skipped.
				for (ThreadInfo t : threadSupervisor.dumpAllThreads(true, true)) {
					if (t == null) {
						continue;
					}
					// getLockOwnerId names the thread holding the lock a blocked thread waits for.
					// If that is the current thread, it is inside exit() while holding a lock
					// another thread needs.
					if (t.getLockOwnerId() == Thread.currentThread().getId()) {
						System.err.println("** ERROR:\n");
						System.err.println("   Your code calls Segment method exit() while holding the monitor lock.");
						System.err.println("   As exit() includes a delay (see lab instructions), this leads to other");
						System.err.println("   threads being locked out of the monitor for the duration of the delay.\n");
						System.err.println("   You can probably see that only one thread can run at a time, and this is why.");
						hasWarnedAboutExcessiveLocking = true;
						return;
					}
				}
			}
		}

		private final MonitorChecker monitorChecker = new MonitorChecker();

		/**
		 * One track position shared by every route that passes it. Its identity is the coordinate
		 * pair, and owner records which route's train is on it. Train threads call enter() and
		 * exit() while the event thread reads for drawing, hence the atomic and volatile fields.
		 */
		private class ViewSegment implements Segment {

			private final int x, y;

			private final AtomicReference<ViewRoute> owner = new AtomicReference<>(null);
			/**
			 * Set while routes are built, when a coordinate appears a second time; drawIdle
			 * outlines crossings in black.
			 */
			private volatile boolean isCrossing = false;
			/**
			 * Set when the spaceship lands here, and cleared once a train has loaded it or the
			 * ship resets.
			 */
			private volatile boolean dockedSpaceship = false;

			public ViewSegment(int x, int y) {
				this.x = x;
				this.y = y;
			}

			public void markAsCrossing() {
				isCrossing = true;
			}

			/**
			 * Background circle: a white fill with a black outline for crossings and a track-gray
			 * outline otherwise.
			 */
			public final void drawIdle(Graphics2D g) {
				g.setColor(Color.WHITE);
				g.fillOval(x - SEGMENT_RADIUS, y - SEGMENT_RADIUS, 2 * SEGMENT_RADIUS, 2 * SEGMENT_RADIUS);
				g.setColor(isCrossing ? Color.BLACK : TRACK_COLOR);
				g.drawOval(x - SEGMENT_RADIUS, y - SEGMENT_RADIUS, 2 * SEGMENT_RADIUS, 2 * SEGMENT_RADIUS);
			}

			/**
			 * Draws the owning route's colored image over the circle, passing the current scale
			 * and graphics configuration to the cached image.
			 */
			public final void drawForeground(Graphics2D g) {
				ViewRoute route = owner.get();
				if (route != null) {
					route.segmentImage.draw(getGraphicsConfiguration(), g, x - SEGMENT_RADIUS - SEGMENT_MARGIN, y - SEGMENT_RADIUS - SEGMENT_MARGIN, scale);
				}
			}

			/**
			 * Claims the segment for the current thread's route. getAndSet makes the claim atomic:
			 * when two trains enter together, the second sees a non-null previous owner and
			 * throws. The uncaught handler then marks its label, and the new owner stays stored.
			 */
			public void enter() {

				final ViewRoute route = routeForCurrentThread.get();
				// Null means this thread never called next() on any route.
				if (route == null) {
					System.err.println("** ERROR:\n");
					System.err.println("   Route.next() and Segment.enter() were called from different threads.");
					System.err.println("   They should be used by the same thread: the thread that retrieves a Segment");
					System.err.println("   (using Route.next()) should also be the one to use it (using Segment.enter()).\n");
					throw new IllegalStateException("Route.next() and Segment.enter() called from different threads");
				}

				if (owner.getAndSet(route) != null) {
					throw new IllegalStateException("Entered busy segment: " + this);
				}
			}

			// A docked spaceship is loaded only when the train has exited the segment
			public void exit() {
				// Order matters here. The owner is cleared first, so other trains may enter during
				// the delay. A docked spaceship then holds this train until loading ends, and only
				// after that does the per-thread delay run. The lock check comes last, after the
				// delay, so any monitor the caller held across exit() has had time to block
				// others.
				final ViewRoute route = routeForCurrentThread.get();
				owner.set(null);
				// A thread with no route only frees the segment and waits out its delay.
				if (route != null && dockedSpaceship) {
					try {
						// Passes the train's color, which starts loading in update(), and blocks
						// until the ship leaves LANDED.
						spaceship.dockTrainAndLoadSpaceship(route.color);
						dockedSpaceship = false;
					} catch (InterruptedException ie) {
						// Rethrown as an unchecked Error because exit() declares no checked
						// exceptions.
						throw new Error("Interruption unexpected in this lab", ie);
					}
				}
				// The pause goes through the simulation clock, using this thread's fixed
				// trainDelay value.
				clock.delay(trainDelay.get());

				monitorChecker.checkIfOtherThreadsBlocked();
			}

			/**
			 * Coordinate equality lets segments.get(new ViewSegment(x, y)) find the shared
			 * instance, as the spaceship does in INITIAL.
			 */
			@Override
			public boolean equals(Object obj) {
				return (obj instanceof ViewSegment) && ((ViewSegment) obj).x == x && ((ViewSegment) obj).y == y;
			}

			@Override
			public int hashCode() {
				// x + y * 2000 is distinct for every x from 0 to 1999; for example, (1950, 630)
				// hashes to 1950 + 1260000 = 1261950.
				return x + y * PANEL_WIDTH;
			}

			/**
			 * Renders as (x,y) or (x,y; owner=name); the busy-segment exception message uses this
			 * text.
			 */
			public String toString() {
				final StringBuilder s = new StringBuilder("(").append(x).append(',').append(y);
				ViewRoute route = owner.get();
				if (route != null) {
					Thread t = route.owner.get();
					if (t != null) {
						s.append("; owner=").append(t.getName());
					}
				}
				return s.append(')').toString();
			}

			/**
			 * Called when the ship lands beside this segment; the next train to exit it waits for
			 * loading.
			 */
			private void dockSpaceship() {
				dockedSpaceship = true;
			}
		}

		/*************************** JLabel code **************************************************/

		private static final Color LABEL_BACKGROUND = new Color(240, 240, 240);
		/**
		 * Vertical padding inside each label; the spacing below is a white strip above each label
		 * that separates list rows.
		 */
		private static final int NAME_LABEL_PADDING = 2;
		private static final int NAME_LABEL_SPACING = 2;

		/**
		 * A sidebar row shows a small dot in the route color followed by the thread name;
		 * associateRoute sets route so that a failure can be traced to its label.
		 */
		@SuppressWarnings("serial")
		private class NameLabel extends JLabel {

			private ViewRoute route;

			public NameLabel(final Color color) {
				// The icon draws a 7-pixel disc with a thin black rim at the position the label
				// gives it.
				super(new Icon() {

					@Override
					public void paintIcon(Component c, Graphics graphics, int x, int y) {
						final Graphics2D g = (Graphics2D) graphics;
						g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
						g.setColor(color);
						g.fillOval(x, y, SEGMENT_RADIUS, SEGMENT_RADIUS);
						g.setColor(Color.BLACK);
						g.setStroke(new BasicStroke(0.5f));
						g.drawOval(x, y, SEGMENT_RADIUS, SEGMENT_RADIUS);
					}

					@Override
					public int getIconWidth() {
						return SEGMENT_RADIUS;
					}

					@Override
					public int getIconHeight() {
						return SEGMENT_RADIUS;
					}
				}, JLabel.LEFT);
				setBackground(LABEL_BACKGROUND);
				setOpaque(true);
				setFont(FONT);
				setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(NAME_LABEL_SPACING, 0, 0, 0, Color.WHITE), BorderFactory.createEmptyBorder(NAME_LABEL_PADDING, 4, NAME_LABEL_PADDING, 4)));
			}

			/**
			 * White on red marks the thread as failed; the colors stay, since nothing resets them,
			 * even if the label is reused for a new thread.
			 */
			public void indicateError() {
				setBackground(Color.RED);
				setForeground(Color.WHITE);
			}
		}

		/******************************* SPACESHIP CODE *********************************************/

		private static final int SPACESHIP_ENTRY_DELAY = UI_TEST_MODE ? 2000 : 30000;
		/**
		 * Spaceship animation step in ms, about 60 updates per second.
		 */
		private static final int SPACESHIP_UPDATE_PERIOD = 16;
		/**
		 * Above this clock rate the ship is hidden and update() resets it on every tick.
		 */
		private static final int MAX_SIMULATION_RATE_FOR_SPACESHIPS = 4;

		/*
		 * Each entry is segmentX, segmentY, spaceportX, spaceportY: the segment where
		 * a landed spaceship docks, and the position where it lands.
		 */
		private static final RandomSet<int[]> SPACESHIP_BASES = new RandomSet<>(
				new int[][]
					{{1950, 630, 1875, 600}, {650, 1110, 575, 1070}, {750, 730, 825, 765}, {1150, 390, 1225, 300}, {410, 350, 400, 430}, {290, 1150, 250, 1075}, {988, 358, 1050, 275}, {1650, 490, 1575, 415}, {1670, 1148, 1775, 1165}, {950, 1150, 1025, 1150}, {1570, 852, 1675, 825}, {848, 1070, 875, 1170}, {1850, 450, 1875, 320}});

		// Shadow drawn beneath the spaceship
		private final HiResIcon spaceshipShadow = new HiResIcon("widgets/shadow");

		/**
		 * State machine for the landing ship, stepped by spaceshipTimer on the event thread
		 * through update(). It moves from INITIAL through ENTERING, LANDING, LANDED, TAKEOFF,
		 * ACCELERATING, EXITING and DISPERSE_SMOKETRAIL, and restart() brings it back to INITIAL.
		 * A train thread takes part only in LANDED, through the synchronized
		 * dockTrainAndLoadSpaceship, which waits on this object until update() or restart()
		 * notifies it.
		 */
		private class SpaceshipState {

			private static final double VELOCITY = 0.80;
			private static final double ACCELERATION = 0.0004;
			private static final double LOADING_RATE = 0.0003;
			private static final double TURNING_RATE = 0.00015707963267948965;
			private static final double TAKEOFF_RATE = 0.0004;
			private static final double SMOKE_DISPERSION_RATE = 7;
			private static final double SMOKE_DISPERSION_THRESHOLD = 110;

			/**
			 * Shadow offset at full altitude; draw() scales it by altitude, so shadow and ship
			 * meet on the ground.
			 */
			private static final int SHADOW_DX = -40;
			private static final int SHADOW_DY = 80;

			/**
			 * World distance above the spaceport over which the ship descends; it is also the unit
			 * for the fading of the spaceport rings.
			 */
			private static final int LANDING_LENGTH = 200;

			/**
			 * Turn radius of a ship moving 0.8 units per ms while turning TURNING_RATE radians per
			 * ms, taken over one 16 ms step: 12.8 / tan(0.00251) is about 5093 world units.
			 */
			private final double TURN_RADIUS = (VELOCITY * SPACESHIP_UPDATE_PERIOD) / Math.tan(TURNING_RATE * SPACESHIP_UPDATE_PERIOD);
			/**
			 * Bounding size of ship plus shadow: hypot(145, 200) = 247. The ship starts and leaves
			 * half of this outside the world.
			 */
			private final int SPACESHIP_DIAGONAL = (int) Math.hypot(105 + Math.abs(SHADOW_DX), 120 + Math.abs(SHADOW_DY));

			private final Random rand = new Random();
			private SpaceshipPhase phase = SpaceshipPhase.INITIAL;
			/**
			 * These starting values are replaced by initialize() in the constructor.
			 */
			private double x, y = 1580;
			private double v = 0;
			private double direction = Math.PI / 2;
			private double exitDirection;
			private int spaceportX, spaceportY;
			private int segmentX, segmentY;
			/**
			 * Segment at the chosen base, looked up in INITIAL; it receives the dock flag on
			 * landing.
			 */
			private ViewSegment segment;
			/**
			 * Runs from 0 to 1 and grows only in LANDED, after a train has set color.
			 */
			private double load = 0;
			/**
			 * Color of the docked train, written under this object's lock by
			 * dockTrainAndLoadSpaceship; null means no train has arrived yet.
			 */
			private Color color = null;
			/**
			 * Signed turn rate for the entry arc; positive turns counter-clockwise on screen.
			 */
			private double entryTurn;
			/**
			 * 1 in flight and 0 on the pad; it drives the shadow offset, the ship's scale and the
			 * takeoff heading.
			 */
			private double altitude = 1;
			/**
			 * Accumulator for smoke emission in update().
			 */
			private double smokeDispersion = 0;
			/**
			 * nanoTime of the previous update; reset when leaving INITIAL so the first flying step
			 * does not include the waiting time.
			 */
			private long lastUpdate;
			private final List<SmokeCloud> smokeTrail = new ArrayList<>();

			private final Paint ROCKET_FLAME_PAINT = new RadialGradientPaint(0, 0, SPACESHIP_FLAME_HEIGHT, new float[] {0, 0.9f, 1}, new Color[] {Color.YELLOW, Color.ORANGE, Color.RED.brighter()});
			private final Color SPACESHIP_CANOPY_COLOR = new Color(0.5f, 0.95f, 1f);
			private final Color SPACESHIP_WING_COLOR = new Color(0.7f, 0.7f, 0.7f);
			private final Color SPACESHIP_FIN_COLOR = new Color(0.5f, 0.5f, 0.5f);
			private final Color SPACESHIP_OUTLINE_COLOR = SPACESHIP_WING_COLOR;

			private final Stroke SPACEPORT_OUTER_STROKE = new BasicStroke(6, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
			private final Stroke SPACEPORT_INNER_STROKE = new BasicStroke(4, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL, 10, new float[] {11.9f}, 12.23f);

			private final Stroke SPACESHIP_STROKE = new BasicStroke(3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
			private final Stroke CANOPY_STROKE = new BasicStroke(2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);

			private static final int SPACEPORT_RADIUS_OUTER = 48;
			/**
			 * 48 * 17 / 24 = 34 in integer arithmetic.
			 */
			private static final int SPACEPORT_RADIUS_INNER = SPACEPORT_RADIUS_OUTER * 17 / 24;
			private static final int SPACEPORT_DY = 10;
			private static final int SPACESHIP_WIDTH = 120;
			private static final int SPACESHIP_HEIGHT = 80;
			private static final int SPACESHIP_FLAME_HEIGHT = 25;
			/**
			 * A smoke cloud is dropped once its alpha falls to this value or below.
			 */
			private static final double MINIMUM_VISIBLE_OPACITY = 5;

			private final Shape SPACESHIP_FUSELAGE = createSpaceshipFuselage();
			private final Shape SPACESHIP_LEFT_WING = createSpaceshipLeftWing();
			private final Shape SPACESHIP_RIGHT_WING = createSpaceshipRightWing();
			private final Shape SPACESHIP_LEFT_FIN = createSpaceshipLeftFin();
			private final Shape SPACESHIP_RIGHT_FIN = createSpaceshipRightFin();
			private final Shape SPACESHIP_CANOPY = createSpaceshipCanopy();
			private final Shape SPACESHIP_FLAME = createSpaceshipFlame();

			/*
			 * Smoke emitted from the spaceship - it disperses over time, becomes more
			 * transparent and slowly moves using a random walk. Each SmokeCloud is
			 * responsible for its own dispersion logic, smoke trail just takes care of when
			 * they are created and removed. SmokeCloud coordinates are given in world space.
			 */
			private final RandomSet<Point2D> SPACESHIP_TAKEOFF_SMOKEPOINTS = new RandomSet<>(
					new Point2D[] {
							new Point2D.Double(-40, 0),
							new Point2D.Double(0, 16.080000000000002),
							new Point2D.Double(0, -16.080000000000002)});

			private SpaceshipState() {
				initialize();
			}

			/**
			 * Hidden while waiting in INITIAL, when DISABLED, and whenever the clock runs faster
			 * than rate 4.
			 */
			boolean isVisible() {
				return phase != SpaceshipPhase.INITIAL && phase != SpaceshipPhase.DISABLED && clock.getRate() <= MAX_SIMULATION_RATE_FOR_SPACESHIPS;
			}

			/**
			 * One animation step. dt is the real elapsed time in ms, and motion is multiplied by
			 * the clock rate, so at rate 2 the ship covers twice the distance per tick. Directions
			 * are angles with y pointing up, hence y -= dy on the screen, whose y grows downward.
			 */
			private void update(ActionEvent event) {

				final double rate = clock.getRate();
				// Too fast to animate: reset, which also wakes any train waiting to load.
				if (rate > MAX_SIMULATION_RATE_FOR_SPACESHIPS) {
					restart();
					return;
				}

				final long now = System.nanoTime();
				final double dt = (now - lastUpdate) * 1e-6;
				lastUpdate = now;
				final double dx = rate * v * dt * Math.cos(direction);
				final double dy = rate * v * dt * Math.sin(direction);
				switch (phase) {
				case INITIAL:
					// Starts only when every route has a thread, none has failed, and the chosen
					// base's segment lies on a loaded route. Otherwise restart() picks another
					// base and waits the timer's initial delay again.
					if (rate <= MAX_SIMULATION_RATE_FOR_SPACESHIPS && nameLabels.allRoutesDisplayedAndNoCollisions()) {
						if ((segment = segments.get(new ViewSegment(segmentX, segmentY))) != null) {
							lastUpdate = System.nanoTime();
							phase = SpaceshipPhase.ENTERING;
							return;
						} else {
							restart();
							return;
						}
					} else {
						restart();
						return;
					}
				case ENTERING:
					x += dx;
					y -= dy;
					// Turns until heading straight up; the sign of entryTurn decides from which
					// side PI/2 is reached.
					direction += rate * dt * entryTurn;
					if ((entryTurn > 0 && direction >= Math.PI / 2) || (entryTurn < 0 && direction <= Math.PI / 2)) {
						direction = Math.PI / 2;
						phase = SpaceshipPhase.LANDING;
					}
					// The ship flew off the top before lining up, so start over.
					if (y < -SPACESHIP_DIAGONAL / 2) {
						restart();
					}
					break;
				case LANDING:
					// landingState falls from 1 at LANDING_LENGTH above the pad to 0 on it.
					// Altitude is atan(10 s) / (PI/2): s = 1 gives 0.94 and s = 0.1 gives 0.5, so
					// the ship stays high and drops late. Speed shrinks with s but never below
					// 0.008, so the ship always arrives.
					final double landingState = Math.max(0, Math.min(1, (y - spaceportY) / LANDING_LENGTH));
					altitude = Math.atan(landingState * 10) / (Math.PI / 2);
					direction = Math.PI / 2;
					v = Math.max(0.008, landingState * VELOCITY * 0.95);
					final double ds = rate * v * dt;
					// Drifts sideways toward the pad at 0.3 units per ms times rate, without
					// overshooting it.
					if (x < spaceportX) {
						x = Math.min(spaceportX, x + rate * dt * 0.3);
					} else if (x > spaceportX) {
						x = Math.max(spaceportX, x - rate * dt * 0.3);
					}
					y -= ds;
					// Touchdown: snap onto the pad and mark the segment, so the next train exiting
					// it waits to load the ship.
					if (y <= spaceportY) {
						x = spaceportX;
						y = spaceportY;
						altitude = 0;
						v = 0;
						phase = SpaceshipPhase.LANDED;
						segment.dockSpaceship();
					}
					break;
				case LANDED:
					// Locked because the train thread writes color in dockTrainAndLoadSpaceship.
					synchronized (this) {
						if (color != null) {
							// At rate 1, loading takes 1 / 0.0003, about 3333 ms.
							load = load + rate * dt * LOADING_RATE;
							if (load >= 1) {
								load = 1;
								phase = SpaceshipPhase.TAKEOFF;
								// Wakes the train waiting in dockTrainAndLoadSpaceship; the phase
								// is no longer LANDED, so its loop ends.
								notifyAll();
							}
						}
					}
					break;
				case TAKEOFF:
					// Climbs for 2500 ms at rate 1 while the heading turns linearly from straight
					// up toward exitDirection; halfway up, it has turned halfway.
					altitude = altitude + rate * dt * TAKEOFF_RATE;
					direction = Math.PI / 2 + (exitDirection - Math.PI / 2) * altitude;
					if (altitude >= 1) {
						altitude = 1;
						phase = SpaceshipPhase.ACCELERATING;
					}
					break;
				case ACCELERATING:
					x += dx;
					y -= dy;
					// Speed grows from 0 to VELOCITY at 0.0004 per ms, taking 2000 ms, then stays
					// constant.
					v += dt * ACCELERATION;
					if (v >= VELOCITY) {
						v = VELOCITY;
						phase = SpaceshipPhase.EXITING;
					}
					break;
				case EXITING:
					x += dx;
					y -= dy;
					if (y < -SPACESHIP_DIAGONAL / 2) {
						phase = SpaceshipPhase.DISPERSE_SMOKETRAIL;
					}
					break;
				case DISPERSE_SMOKETRAIL:
					x += dx;
					y -= dy;
					// The ship keeps moving off-screen until every smoke cloud has faded, then
					// resets.
					if (smokeTrail.isEmpty()) {
						restart();
					}
					break;
				}

				// The index only advances when a cloud survives, because remove(i) shifts the next
				// cloud into position i.
				for (int i = 0; i < smokeTrail.size();) {
					if (!smokeTrail.get(i).disperse(dt)) {
						smokeTrail.remove(i);
					} else {
						i++;
					}
				}
				if (phase == SpaceshipPhase.ENTERING || phase == SpaceshipPhase.TAKEOFF || phase == SpaceshipPhase.ACCELERATING || phase == SpaceshipPhase.EXITING) {
					// Emits one cloud for each 110 units accumulated. At rate 1 that is 7 per ms,
					// about one cloud every 16 ms, and a long tick emits several.
					smokeDispersion += dt * rate * SMOKE_DISPERSION_RATE;
					while (smokeDispersion >= SMOKE_DISPERSION_THRESHOLD) {
						smokeTrail.add(new SmokeCloud());
						smokeDispersion -= SMOKE_DISPERSION_THRESHOLD;
					}
				}
			}

			// Spaceship should be scaled to 0.65 when landed and 1.0 at full altitude
			private double altitudeScaleFactor() {
				// For example, altitude 0.5 gives 0.65 + 0.35 * 0.5 = 0.825.
				return 0.65 + (1 - 0.65) * altitude;
			}

			/**
			 * Draws in world units on a graphics already scaled by the panel: spaceport rings,
			 * shadow, ship, then all smoke clouds. Shadow and ship both start from the same saved
			 * transform, so each is placed in world coordinates.
			 */
			private void draw(Graphics2D g, Component component) {

				g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
				g.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_SPEED);
				g.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_DISABLE);
				g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
				g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
				g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

				if (phase != SpaceshipPhase.DISPERSE_SMOKETRAIL && phase != SpaceshipPhase.DISABLED) {
					// Distance in units of LANDING_LENGTH. Rings appear within 400 world units and
					// fade in: distance 1.5 gives opacity 0.5, and 1 or less gives full opacity.
					final float distance = (float) (Math.hypot(x - spaceportX, y - spaceportY) / LANDING_LENGTH);
					if (distance < 2) {
						final float opacity = Math.max(0, Math.min(2 - distance, 1));
						g.setStroke(SPACEPORT_OUTER_STROKE);
						g.setColor(new Color(0.9f, 0.8f, 0.8f, opacity));
						g.drawOval(spaceportX - SPACEPORT_RADIUS_OUTER, spaceportY + SPACEPORT_DY - SPACEPORT_RADIUS_OUTER, SPACEPORT_RADIUS_OUTER * 2, SPACEPORT_RADIUS_OUTER * 2);
						g.setStroke(SPACEPORT_INNER_STROKE);
						g.setColor(new Color(0.92f, 0.92f, 0.92f, opacity));
						g.drawOval(spaceportX - SPACEPORT_RADIUS_INNER, spaceportY + SPACEPORT_DY - SPACEPORT_RADIUS_INNER, SPACEPORT_RADIUS_INNER * 2, SPACEPORT_RADIUS_INNER * 2);
					}

					g.setStroke(SPACESHIP_STROKE);

					// The shadow is offset according to altitude and rotated like the spaceship.
					final AffineTransform tPrev = g.getTransform();
					g.translate(x + altitude * SHADOW_DX, y + altitude * SHADOW_DY);
					// The angle is negated because screen y points down, while direction is
					// measured with y up.
					g.rotate(-direction);

					spaceshipShadow.paintIcon(component, g, -spaceshipShadow.getIconWidth() / 2, -spaceshipShadow.getIconHeight() / 2);

					g.setTransform(tPrev);

					g.translate(x, y);
					g.rotate(-direction);
					g.scale(altitudeScaleFactor(), altitudeScaleFactor());

					// The flame appears only under power; its size is randomised each frame so it
					// flickers.
					if (phase != SpaceshipPhase.LANDED && phase != SpaceshipPhase.LANDING && phase != SpaceshipPhase.TAKEOFF) {
						final AffineTransform flamePrev = g.getTransform();
						g.translate(-SPACESHIP_WIDTH * 0.2, 0);
						g.scale(0.6 + 0.4 * rand.nextDouble(), 0.15 + 0.1 * rand.nextDouble());
						g.setPaint(ROCKET_FLAME_PAINT);
						g.fill(SPACESHIP_FLAME);
						g.setTransform(flamePrev);
					}

					g.setColor(SPACESHIP_WING_COLOR);
					g.fill(SPACESHIP_LEFT_WING);
					g.fill(SPACESHIP_RIGHT_WING);

					// Draw the colored left and white right part of the fuselage with a loading
					// bar.
					final int loadBarX = (int) Math.round(320.0 * load / 5);
					final Shape prevClip = g.getClip();
					// Clipping to the fuselage trims both rectangles to its outline.
					g.clip(SPACESHIP_FUSELAGE);
					g.setColor(Color.WHITE);
					g.fillRect(loadBarX - SPACESHIP_WIDTH / 5, -24, 64 - loadBarX, 48);
					if (color != null) {
						g.setColor(color);
						g.fillRect(-SPACESHIP_WIDTH / 5, -24, loadBarX, 48);
					}
					g.setClip(prevClip);
					g.setColor(SPACESHIP_OUTLINE_COLOR);
					g.draw(SPACESHIP_FUSELAGE);

					g.setColor(SPACESHIP_FIN_COLOR);
					g.fill(SPACESHIP_LEFT_FIN);
					g.fill(SPACESHIP_RIGHT_FIN);
					g.setColor(SPACESHIP_CANOPY_COLOR);
					g.fill(SPACESHIP_CANOPY);
					g.setColor(Color.GRAY);
					g.setStroke(CANOPY_STROKE);
					g.draw(SPACESHIP_CANOPY);

					g.setTransform(tPrev);
				}

				// Smoke is drawn even when the ship is not, so the trail fades after the ship
				// leaves.
				for (SmokeCloud smokeCloud : smokeTrail) {
					smokeCloud.draw(g);
				}
			}

			/**
			 * Runs on a train thread from exit(). Setting color lets update() start loading; the
			 * thread then waits on this object until the phase leaves LANDED, after loading or
			 * after restart(). If the phase is already past LANDED, it returns at once.
			 */
			private synchronized void dockTrainAndLoadSpaceship(Color color) throws InterruptedException {
				this.color = color;
				while (phase == SpaceshipPhase.LANDED) {
					wait();
				}
			}

			/**
			 * Returns to INITIAL with a new base and rewinds the timer, so the next ship waits the
			 * initial delay. notifyAll releases any train waiting to load, whose loop then sees
			 * INITIAL.
			 */
			private void restart() {
				panel.spaceshipTimer.restart();
				// A ship reset before a train loaded it leaves no dock behind for later trains.
				if (segment != null) {
					segment.dockedSpaceship = false;
				}
				smokeTrail.clear();
				initialize();
				synchronized (this) {
					notifyAll();
				}
			}

			/**
			 * Recomputes the wait before the next ship: SPACESHIP_ENTRY_DELAY * (1 + random) /
			 * min(rate, 1). With the 30000 ms delay, rate 0.5 gives 60 to 120 s and any rate of 1
			 * or more gives 30 to 60 s. Rate 0 or infinity sets Integer.MAX_VALUE. A ship that is
			 * waiting is restarted so the new delay applies.
			 */
			private void simulationRateChanged(double rate) {
				if (!GraphicsSettings.SIMPLIFIED_GRAPHICS) {
					int initialDelay = Integer.MAX_VALUE;
					if (rate > 0 && rate < Double.POSITIVE_INFINITY) {
						rate = Math.min(rate, 1);
						initialDelay = (int) (SPACESHIP_ENTRY_DELAY * (1 + Math.random()) / rate);
					}
					panel.spaceshipTimer.setInitialDelay(initialDelay);
					if (phase == SpaceshipPhase.DISABLED || phase == SpaceshipPhase.INITIAL || rate == Double.POSITIVE_INFINITY) {
						restart();
					}
				}
			}

			/**
			 * Picks a random base and places the ship below the world, so that an arc of
			 * TURN_RADIUS ends heading straight up, LANDING_LENGTH above the pad.
			 */
			private void initialize() {

				phase = SpaceshipPhase.INITIAL;
				load = 0;
				color = null;
				altitude = 1;

				final int[] base = SPACESHIP_BASES.pick();
				segmentX = base[0];
				segmentY = base[1];
				spaceportX = base[2];
				spaceportY = base[3];

				/*
				 * The spaceship enters from below, turning either to the left or to the right.
				 * The horizontal offset is chosen so that the entry turn ends with the ship
				 * heading straight up, above the spaceport.
				 */

				v = VELOCITY;
				// Vertical run of the entry arc, from half a diagonal below the world's bottom
				// edge up to LANDING_LENGTH above the pad. For base (1950, 630, 1875, 600): 1500 -
				// 800 + 123 = 823.
				final double d = PANEL_HEIGHT - (spaceportY + LANDING_LENGTH) + SPACESHIP_DIAGONAL / 2;
				// a is the heading off vertical needed to straighten out after rising d: asin(823
				// / 5093) is about 0.162 rad. The arc's sideways drift is 5093 * (1 - cos a),
				// about 67 units.
				final double a = Math.asin(d / TURN_RADIUS);
				double offset = TURN_RADIUS * (1 - Math.cos(a));
				// The sign of offset picks the side. Starting on the left, the ship heads up-right
				// and turns counter-clockwise to PI/2; the right side is the mirror image.
				if (rand.nextBoolean()) {
					offset = -offset;
					entryTurn = TURNING_RATE;
					direction = Math.PI / 2 - a;
				} else {
					entryTurn = -TURNING_RATE;
					direction = Math.PI / 2 + a;
				}

				/*
				 * After takeoff, the direction turns from PI / 2 towards exitDirection in
				 * proportion to altitude, aiming at a random point along the top edge.
				 */

				final double exitX = SPACESHIP_DIAGONAL + (PANEL_WIDTH - SPACESHIP_DIAGONAL * 2) * Math.random();
				// Heading from the pad toward (exitX, 0) on the top edge, with y up: atan2 of the
				// pad's height above that edge and the horizontal gap. exitX is kept one diagonal
				// away from either side.
				exitDirection = Math.atan2(spaceportY, exitX - spaceportX);

				x = spaceportX + offset;
				// The starting y always equals PANEL_HEIGHT + SPACESHIP_DIAGONAL / 2, just below
				// the visible world, whatever the base.
				y = spaceportY + LANDING_LENGTH + d;
			}

			/**
			 * Ship shapes are built in ship coordinates, with the nose along +x and the body from
			 * x = -24 to 40; draw() rotates them by the heading.
			 */
			private Shape createSpaceshipFuselage() {
				final Path2D fuselage = new Path2D.Double();
				fuselage.moveTo(40, 0); // point nose to the right
				fuselage.quadTo(13, 24, -24, 12);
				fuselage.lineTo(-24, -12);
				fuselage.quadTo(13, -24, 40, 0);
				return fuselage;
			}

			private Shape createSpaceshipLeftWing() {
				final Path2D leftWing = new Path2D.Double();
				leftWing.moveTo(-24, -12);
				leftWing.lineTo(-36, -60);
				leftWing.lineTo(-28, -60);
				leftWing.lineTo(0, -16.080000000000002);
				return leftWing;
			}

			private Shape createSpaceshipLeftFin() {
				final Path2D leftFin = new Path2D.Double();
				leftFin.moveTo(-8, -8.4);
				leftFin.lineTo(-37.599999999999994, -30);
				leftFin.lineTo(-41.6, -30);
				leftFin.lineTo(-24, -8.4);
				leftFin.closePath();
				return leftFin;
			}

			private Shape createSpaceshipRightWing() {
				final Path2D rightWing = new Path2D.Double();
				rightWing.moveTo(-24, 12);
				rightWing.lineTo(-36, 60);
				rightWing.lineTo(-28, 60);
				rightWing.lineTo(0, 16.080000000000002);
				return rightWing;
			}

			private Shape createSpaceshipRightFin() {
				final Path2D rightFin = new Path2D.Double();
				rightFin.moveTo(-8, +8.4);
				rightFin.lineTo(-37.599999999999994, 30);
				rightFin.lineTo(-41.6, 30);
				rightFin.lineTo(-24, 8.4);
				rightFin.closePath();
				return rightFin;
			}

			private Shape createSpaceshipCanopy() {
				final Path2D sideCanopy = new Path2D.Double();
				sideCanopy.moveTo(40 - 12, 3.5999999999999996);
				sideCanopy.quadTo(40 - 12 - 8, 7.800000000000001, 16, 8.4);
				sideCanopy.lineTo(16, -8.4);
				sideCanopy.quadTo(40 - 12 - 8, -7.800000000000001, 40 - 12, -3.5999999999999996);
				sideCanopy.closePath();
				return sideCanopy;
			}

			/**
			 * The flame bulges backwards from the tail edge to about x = -32; draw() shifts it to
			 * x = -24 and squashes it.
			 */
			private Shape createSpaceshipFlame() {
				final Path2D flame = new Path2D.Double();
				flame.moveTo(0, -24);
				flame.quadTo(-65, 0, 0, 24);
				flame.closePath();
				return flame;
			}

			/**
			 * A smoke puff with its own position, size and fading, in world coordinates.
			 */
			private class SmokeCloud {
				private double radiusX = 1;
				private double radiusY = 1;
				private double opacity = 40 + Math.random() * 20;
				private final int shade;
				private double x, y;

				public SmokeCloud() {
					double dx, dy;
					// During TAKEOFF, puffs come from one of three ship-local points and are
					// fainter the higher the ship is; otherwise they come from 77 units behind the
					// ship's origin.
					if (phase == SpaceshipPhase.TAKEOFF) {
						final Point2D p = SPACESHIP_TAKEOFF_SMOKEPOINTS.pick();
						dx = p.getX();
						dy = p.getY();
						opacity *= 0.9 - 0.2 * altitude;
					} else {
						dx = -77;
						dy = 0;
					}
					// Converts ship-local to world coordinates with y up. With heading PI/2 and
					// (dx, dy) = (-77, 0), x is unchanged and y gains 77, directly below the ship.
					x = SpaceshipState.this.x + dx * Math.cos(direction) - dy * Math.sin(direction);
					y = SpaceshipState.this.y - dx * Math.sin(direction) - dy * Math.cos(direction);
					shade = rand.nextInt(70);
				}

				/**
				 * Fades by dt * rate * 7 / 100, which is 0.07 alpha per ms at rate 1, so a cloud
				 * starting at 40 to 60 lives about 500 to 786 ms. Its radii grow, and its centre
				 * takes a Gaussian step with spread 3 * rate on each update. Returns whether the
				 * cloud is still visible.
				 */
				public boolean disperse(double dt) {
					dt = dt * clock.getRate() * SMOKE_DISPERSION_RATE / 100;
					opacity -= dt;
					radiusX += dt * (Math.random() + 0.5);
					radiusY += dt * (Math.random() + 0.5);
					x += rand.nextGaussian() * 3 * clock.getRate();
					y += rand.nextGaussian() * 3 * clock.getRate();
					return opacity > MINIMUM_VISIBLE_OPACITY;
				}

				public void draw(Graphics2D g) {
					// shade is 0..69, so the channels stay within 178..247 and 186..255.
					g.setColor(new Color(shade + 178, shade + 178, shade + 186, (int) opacity));
					g.fillOval((int) (x - radiusX), (int) (y - radiusY), (int) (radiusX * 2), (int) (radiusY * 2));
				}
			}

		}
	}

	/**
	 * Built through SwingAccess.getConfined when a TrainView is constructed, after the class's
	 * static initialisers have run.
	 */
	private final TrackFrame frame = SwingAccess.getConfined(TrackFrame::new);

	/**
	 * Each call hands out the next unused route, and throws once all of them are used.
	 */
	public Route loadRoute() {
		return frame.loadRoute();
	}

	static {
		// Runs before the constants below are set and before any frame exists.
		GraphicsAcceleration.enable();
	}

	private static final int FRAME_MILLIS = GraphicsSettings.SIMPLIFIED_GRAPHICS ? 33 : 16;
	/**
	 * Any non-empty value of this system property shortens the spaceship entry delay to 2000 ms.
	 */
	private static final boolean UI_TEST_MODE = System.getProperty("se.evsavia.cs.trains.uitest", "").length() > 0;
	private static final int SIDEBAR_PADDING = GraphicsSettings.SIMPLIFIED_GRAPHICS ? 15 : 25;
	private static final int SIDEBAR_WIDTH = 120;
	private static final int SCALED_PANEL_WIDTH = GraphicsSettings.SIMPLIFIED_GRAPHICS ? 600 : 1000;
	private static final int SCALED_PANEL_HEIGHT = GraphicsSettings.SIMPLIFIED_GRAPHICS ? 450 : 750;
	private static final int SEGMENT_DELAY_MILLIS_BASE = 25;
	private static final int SEGMENT_DELAY_MILLIS_VARIANCE = 50;

	static {
		// Switches to Nimbus with lighter base colors if it is installed; if it is not, or setting
		// it fails, the default look and feel stays.
		try {
			for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
				if ("Nimbus".equals(info.getName())) {
					UIManager.setLookAndFeel(info.getClassName());
					UIManager.put("control", Color.WHITE);
					UIManager.put("nimbusBase", new Color(0.4f, 0.4f, 0.6f));
					UIManager.put("nimbusBlueGrey", new Color(0.85f, 0.85f, 0.85f));
					break;
				}
			}
		} catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException e) {
		}
	}

}
