/*
 * Renders a simulated washing machine in a Swing frame, driven by a shared WashingState and
 * WashingSupervisor. The constructor stacks layered components: a machine canvas (barrel, water,
 * clothes, gears, cover and hatch), the button panel and display, and either fire/smoke and flood
 * overlays or, in simplified graphics, a water-level progress bar. Listeners registered on the
 * state update fields that the paint methods later read. A Swing timer drives updateAnimation,
 * which repaints regions according to the hatch state. On resize, one scale factor goes into
 * ScaleState and the machine is recentered. Overflow failures can open the hatch first and then
 * hand animation to a separate flooding timer.
 */
package wash.simulation.view;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import se.evsavia.cs.concurrency_course.ScaleState;
import se.evsavia.cs.util.GraphicsInstrumentation;
import se.evsavia.cs.util.GraphicsSettings;
import se.evsavia.cs.util.HiResIcon;

import wash.simulation.model.FailureMode;
import wash.simulation.model.WashingState;
import wash.simulation.model.WashingSupervisor;

/**
 * WashingView draws the simulated washing machine.
 *
 */
public class WashingView extends JFrame {
	
	// Color and font used for hacker-info indicator bars (and perhaps other parts of the GUI)
	
	public static final Color INDICATOR_COLOR = new Color(1f, 0.9f, 0.5f);
	public static final Font INDICATOR_FONT = new Font(Font.MONOSPACED, Font.BOLD, 12);

	/**
	 * Design-space size of the machine at origin. All canvas drawing uses these unscaled
	 * coordinates and multiplies by the ScaleState factor.
	 */
	private static final Rectangle MACHINE_RECT = new Rectangle(500, 585);

	/**
	 * Fully transparent colour, used as the far stop of gradients so they fade out instead of
	 * ending in a hard edge.
	 */
	private static final Color TRANSPARENT = new Color(1f, 0f, 0f, 0f);
	private static final Color BARREL_COLOR = new Color(243, 241, 240);
	private static final Color WATER_COLOR = new Color(0.2f, 0.5f, 1, 0.5f);
	private static final Color WAVE_COLOR = new Color(0.2f, 0.5f, 1, 0.2f);
	private static final Color STEAM_COLOR = new Color(1, 1, 1, 0.9f);
	private static final Color SMOKE_COLOR = new Color(0.2f, 0.1f, 0, 0.5f);

	// Timing parameters:
	
	private static final int REFRESH_PERIOD_MILLIS = GraphicsSettings.SIMPLIFIED_GRAPHICS ? 50 : 16;
	/**
	 * Slower refresh period, switched in once a failure mode other than USER_IN_DANGER or
	 * OVERFLOWING is set.
	 */
	private static final int ERROR_REFRESH_MILLIS = 100;

	/**
	 * Shared with the child components so they resize together when the frame's scale changes.
	 */
	private final ScaleState scaleState = new ScaleState();
	private final JLayeredPane centeredPane = new JLayeredPane();
	private final WashingState state;
	private final WashingSupervisor supervisor;
	private final MachineCanvas machineCanvas;
	private final Component hackerPanel;
	private final Hatch hatch = new Hatch();
	/**
	 * Created stopped. Ticks only begin after startRefreshTimer, and each tick calls
	 * updateAnimation on the Swing event thread.
	 */
	private final Timer refreshTimer = new Timer(REFRESH_PERIOD_MILLIS, (event) -> updateAnimation());

	/**
	 * Moves CLOSED to OPENING to OPEN. No code here moves it back to CLOSED.
	 */
	private HatchState hatchState = HatchState.CLOSED;
	/**
	 * Fraction of the opening done per millisecond, so 1 / 0.0005 = 2000 ms for the hatch to open
	 * fully.
	 */
	private static final double HATCH_OPEN_RATE = 0.0005;
	/**
	 * Time openHatch was called. It stays -1 until then and is read only while OPENING.
	 */
	private long hatchOpenTime = -1;
	/**
	 * No-op by default. updateAnimation runs it once, at the moment the hatch reaches OPEN.
	 */
	private Runnable onHatchOpen = () -> {};
	/**
	 * Written by OverflowLayer while painting and read by MachineCanvas to raise the water behind
	 * an open hatch. It is measured in overflow-layer pixels upward from that layer's bottom.
	 */
	private double overflowWaveTop = 0.0;

	/**
	 * The water rectangle reaches 20 px left and 25 px right of the hatch window, and extends
	 * above and below it by the perspective margin rounded up. For example, its width is the
	 * window width plus 45.
	 */
	private static final int WATER_X = Hatch.HATCH_WINDOW_RECT.x - 20;
	private static final int WATER_Y = Hatch.HATCH_WINDOW_RECT.y - (int) Math.ceil(Hatch.WINDOW_PERSPECTIVE_MARGIN_Y);
	private static final int WATER_W = Hatch.HATCH_WINDOW_RECT.width + 20 + 25;
	private static final int WATER_H = Hatch.HATCH_WINDOW_RECT.height + 2 * (int) Math.ceil(Hatch.WINDOW_PERSPECTIVE_MARGIN_Y);
	private static final Rectangle WATER_RECT = new Rectangle(WATER_X, WATER_Y, WATER_W, WATER_H);
	private static final int BOILING_MILLIS_BETWEEN_BUBBLES = 50;
	/**
	 * Cap on live bubbles per Bubbles instance. update adds nothing while this many exist.
	 */
	private static final int MAX_BUBBLES = 80;

	private static final float[] BUBBLE_SURFACE_GRADIENT_FRACTIONS = { 0.6f, 1f };
	private static final float[] BUBBLE_OUTLINE_GRADIENT_FRACTIONS = { 0f, 1f };
	private static final Color[] BUBBLE_SURFACE_GRADIENT_COLORS = { new Color(1f, 1f, 1f, 0.3f), new Color(0.2f, 0.5f, 1f, 0.7f) };
	private static final Color[] BUBBLE_OUTLINE_GRADIENT_COLORS = { new Color(1f, 1f, 1f, 0.8f), new Color(0.2f, 0.5f, 1f, 0.8f) };

	/**
	 * Orange-red glow that EffectLayer paints around the barrel centre when overheating.
	 */
	private static final Color PINK_TINT = new Color(1f, 0.3f, 0, 0.6f);
	/**
	 * Centre of the hatch window. MachineCanvas declares fields with the same names, which hide
	 * these inside that class.
	 */
	private static final int BARREL_CENTER_X = Hatch.HATCH_WINDOW_RECT.x + Hatch.HATCH_WINDOW_RECT.width / 2;
	private static final int BARREL_CENTER_Y = Hatch.HATCH_WINDOW_RECT.y + Hatch.HATCH_WINDOW_RECT.height / 2;
	/**
	 * About 30 flooding frames per second.
	 */
	private static final int OVERFLOW_FRAME_MILLIS = 33;
	private static final int OVERFLOW_BUBBLE_INTERVAL = 2500;
	private static final int JAWS_INITIAL_DELAY = 30000;
	/**
	 * The swimmer's x is in unscaled pixels and moves JAWS_DX per flooding tick. Starting at
	 * -9090, it needs 909 ticks, about 30 s at 33 ms each, to reach x = 0.
	 */
	private static final int JAWS_DX = 10;
	private static final int JAWS_INITIAL_X = -9090;
	private static final int JAWS_TURN_LEFT_X = 4545;
	private static final int JAWS_TURN_RIGHT_X = -JAWS_TURN_LEFT_X; // then back home

	/**
	 * Eight evenly spaced stops, paired with colours that fade from sea to wave and back, for the
	 * flood's moving reflection gradient.
	 */
	private static final float[] REFLECTION_WAVE_FRACTIONS = computeWaveFractions(8);
	private static final Color[] REFLECTION_WAVE_COLORS = computeWaveColors(8, WAVE_COLOR, WATER_COLOR);
	private static final int REFLECTION_WAVE_PERIOD_X = 20_000; // [ms] 
	private static final int REFLECTION_WAVE_PERIOD_Y = 12_000; // [ms]
	private static final int SURFACE_WAVE_PERIOD = 2500; // [ms]
	/**
	 * Half the surface-wave period. At flooding start t = 1250 gives cos = -1 and sin = 0, so the
	 * wave's control point sits at x = 0.5w - 0.8w = -0.3w, level with the water top.
	 */
	private static final int SURFACE_WAVE_PHASE = 1250; // [ms]

	// Use the Nimbus look&feel, if it is installed.
	static {
		// The Nimbus colour and margin keys are put before setLookAndFeel so the installed theme
		// picks them up. If Nimbus is absent or fails to load, the default look and feel stays.
		try {
			for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
				if ("Nimbus".equals(info.getName())) {
					UIManager.put("nimbusBlueGrey", new Color(0.7f, 0.73f, 0.79f));
					UIManager.put("nimbusOrange", WATER_COLOR.brighter());
					UIManager.put("Button.contentMargins", new Insets(0, 0, 0, 0));
					UIManager.setLookAndFeel(info.getClassName());
					break;
				}
			}
		} catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException e) {
		}
	}

	
	// The constructor:
	
	public WashingView(WashingState state, WashingSupervisor supervisor) {
		// The order below matters. Components are added before pack, and pack runs before
		// setLocationRelativeTo so centring uses the packed size. setVisible comes last, after the
		// resize listener exists.
		super("Washing Machine");

		// Let us use an absolute positioning policy:
		setLayout(null);

		this.state = state;
		this.supervisor = supervisor;

		machineCanvas = new MachineCanvas();

		Display display = new Display(state, supervisor, scaleState);
		ButtonPanel panel = new ButtonPanel(state, scaleState);
		hackerPanel = new HackerPanel(state, supervisor);
		OverflowLayer overflowLayer = new OverflowLayer(hatch);

		// Condition checked against the state: any failure except USER_IN_DANGER and OVERFLOWING
		// slows the refresh. Those two modes keep the fast rate for their stripe and hatch
		// animations.
		state.when(() -> {
			FailureMode mode = state.getFailureMode();
			return mode != null && mode != FailureMode.USER_IN_DANGER && mode != FailureMode.OVERFLOWING;
		}, () -> {
			// The timer delay is changed on the Swing event thread through invokeLater.
			SwingUtilities.invokeLater(() -> refreshTimer.setDelay(ERROR_REFRESH_MILLIS));
		});

		// Higher layer numbers paint on top: the canvas at 1, the controls at 2, and the effect
		// overlay at 3.
		centeredPane.add(machineCanvas, Integer.valueOf(1));
		centeredPane.add(panel, Integer.valueOf(2));
		centeredPane.add(display, Integer.valueOf(2));
		if (!GraphicsSettings.SIMPLIFIED_GRAPHICS) {
			centeredPane.add(new EffectLayer(), Integer.valueOf(3));
		}

		// Initial unscaled bounds. They hold until the first componentResized recomputes them.
		centeredPane.setBounds(MACHINE_RECT);

		// These go in the frame's own layered pane, not centeredPane. The hacker panel sits above
		// the machine, and the overflow layer above both, so the flood can cover the whole window.
		getLayeredPane().add(centeredPane, Integer.valueOf(1));
		getLayeredPane().add(hackerPanel, Integer.valueOf(2));
		if (!GraphicsSettings.SIMPLIFIED_GRAPHICS) {
			getLayeredPane().add(overflowLayer, Integer.valueOf(3));
		} else {
			// With simplified graphics, show the water level as a progress bar
			JProgressBar bar = new JProgressBar(JProgressBar.VERTICAL);
			bar.setFont(INDICATOR_FONT);
			scaleState.scaleAutomatically(bar, new Rectangle(
					455, Hatch.HATCH_WINDOW_RECT.y, 25, Hatch.HATCH_WINDOW_RECT.height));
			scaleState.scaleFontAutomatically(bar);
			bar.setStringPainted(true);
			// Values are tenths of a litre, so 200 is full at 20 L. For example, 12.34 L rounds to
			// 123, giving a bar at 123 and the text "WATER: 12.3 L".
			bar.setMaximum(200);
			state.addSwingListener(
					() -> (int) Math.round(10 * state.getWaterLevel()),
					(Integer level) -> {
						bar.setValue(level);
						bar.setString(String.format(Locale.US,
								"WATER: %4.1f L", level / 10.0));
					});
			centeredPane.add(bar, Integer.valueOf(3));
		}

		// The preferred size is set on the content pane so pack makes the window fit the machine
		// at scale 1.
		getContentPane().setPreferredSize(new Dimension(MACHINE_RECT.width, MACHINE_RECT.height));
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		pack();
		setLocationRelativeTo(null); // Now center the window
		
		// Each scale change asks the hatch to prepare its open-hatch rendering for the new factor
		// and graphics configuration.
		scaleState.addScaleChangeListener((s) -> hatch.ensurePreRenderedOpenHatchAvailable(getGraphicsConfiguration(), s));

		// Rescale and center the machine whenever the window is resized.
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				final int cw = getContentPane().getWidth(), ch = getContentPane().getHeight();
				// The factor is the smaller of the width and height ratios, never below 0.1. For
				// example, a 1000 × 585 content pane gives min(2.0, 1.0) = 1.0, a 500 × 585
				// machine and px = 250.
				final double scale = Math.max(Math.min(
						cw / (double) WashingView.MACHINE_RECT.width,
						ch / (double) WashingView.MACHINE_RECT.height),
						0.1f);
				scaleState.setScale(scale);
				final int pw = (int) Math.round(scale * WashingView.MACHINE_RECT.width);
				final int ph = (int) Math.round(scale * WashingView.MACHINE_RECT.height);
				final int px = (cw - pw) / 2;
				// The hacker panel's height is subtracted so the machine centres in the space
				// above it. The result is clamped at 0 so the top never goes off-screen.
				final int py = Math.max(0, (ch - ph - HackerPanel.SIZE.height) / 2);
				centeredPane.setBounds(px, py, pw, ph);
				hackerPanel.setBounds(0, ch - HackerPanel.SIZE.height, cw, HackerPanel.SIZE.height);
				hackerPanel.revalidate();
				// The overflow layer spans the whole content pane, not just the machine.
				overflowLayer.setBounds(0, 0, cw, ch);
			}
		});

		setVisible(true);
	}

	
	// Public API:
	
	public WashingView startRefreshTimer() {
		// Returns this so the call can be chained onto the constructor.
		refreshTimer.start();
		return this;
	}

	
	// Internal API:
	
	private void openHatch() {
		// getHatchOpenRatio derives the opening progress from this start time on every frame.
		hatchState = HatchState.OPENING;
		hatchOpenTime = System.currentTimeMillis();
	}

	private void openHatchAndThen(Runnable onHatchOpen) {
		// The callback is stored before the opening starts, so updateAnimation sees it when the
		// ratio reaches 1.
		this.onHatchOpen = onHatchOpen;
		openHatch();
	}

	/**
	 * Runs on each refresh tick. While CLOSED, only the hatch window area is repainted. While
	 * OPENING, the whole canvas is repainted because the hatch sweeps across it. While OPEN, the
	 * water rectangle is repainted, which is wider than the window.
	 */
	private void updateAnimation() {
		switch (hatchState) {
		case CLOSED:
			scaleState.repaint(machineCanvas, Hatch.HATCH_WINDOW_RECT);
			break;

		case OPENING:
			if (machineCanvas.getHatchOpenRatio() >= 1) {
				// The state is set to OPEN before the callback runs, so later ticks take the OPEN
				// branch and the callback runs only once.
				hatchState = HatchState.OPEN;
				onHatchOpen.run();
			}
			machineCanvas.repaint();
			break;

		case OPEN:
			scaleState.repaint(machineCanvas, GraphicsSettings.SIMPLIFIED_GRAPHICS ? Hatch.HATCH_WINDOW_RECT : WATER_RECT);
			break;
		}
	}

	
	// Nested enums and helper classes:
	
	private static float[] computeWaveFractions(int n) {
		// Evenly spaced stops from 0 to 1; n = 8 gives 0, 1/7, …, 1. n must be at least 2, since n
		// = 1 divides 0 by 0 and yields NaN.
		final float[] fractions = new float[n];

		for (int i = 0; i < n; i++) {
			fractions[i] = i / (float) (n - 1);
		}

		return fractions;
	}

	private static Color[] computeWaveColors(int n, Color wave, Color sea) {
		final Color[] colors = new Color[n];

		for (int i = 0; i < n; i++) {
			// k = 0.5 + 0.5·cos(π + 2πi/(n-1)) is 0 at both ends and peaks mid-array. For n = 8, i
			// = 0 gives k = 0, pure sea colour; i = 3 gives cos(π/7) ≈ 0.90 and k ≈ 0.95, nearly
			// wave colour. Each channel, alpha included, is blended linearly by k.
			final float k = 0.5f + 0.5f
					* (float) Math.cos(Math.PI + 2 * Math.PI * i
							/ (n - 1));
			final float r = k * wave.getRed() / 255f + (1 - k) * sea.getRed() / 255f;
			final float g = k * wave.getGreen() / 255f + (1 - k) * sea.getGreen() / 255f;
			final float b = k * wave.getBlue() / 255f + (1 - k) * sea.getBlue() / 255f;
			final float a = k * wave.getAlpha() / 255f + (1 - k) * sea.getAlpha() / 255f;
			colors[i] = new Color(r, g, b, a);
		}

		return colors;
	}

	/**
	 * Helper class Bubbles draws simulated "air blobs" floating upwards.
	 *
	 */
	
	private class Bubbles {
		/**
		 * Helper class Bubble represents a single blob.
		 *
		 */
		
		private class Bubble {
			/**
			 * Position is in the coordinates of the Graphics later passed to draw. The radius is
			 * unscaled; draw multiplies it by the scale.
			 */
			float x, y;
			final int r; // Radius
			final float dy;

			Bubble(int x1, int y1, int dx, int minR) {
				// x falls in [x1, x1 + dx) and r in [minR, 2·minR - 1]. dy is 1.5 plus up to
				// dyVariance. nextInt rejects a zero or negative bound, so dx and minR must be
				// positive.
				x = x1 + ThreadLocalRandom.current().nextInt(dx);
				y = y1;
				r = minR + ThreadLocalRandom.current().nextInt(minR);
				dy = 1.5f + ThreadLocalRandom.current().nextFloat() * dyVariance;
			}
		}

		/**
		 * A linked list, because expired bubbles are removed through the iterator while walking
		 * it.
		 */
		private final Collection<Bubble> bubbles = new LinkedList<>();
		private final int millisBetweenBubbles;
		/**
		 * Starts at the smallest long, so the first update call adds a bubble at once.
		 */
		private long timeOfNextBubble = Long.MIN_VALUE;
		private final float dyVariance;

		/**
		 * @param millisBetweenBubbles
		 *            = Typical time gap between independent blob
		 *            conjurations.
		 * @param dyVariance
		 *            = Upper limit of deviance around average ascend speed for
		 *            individual blobs.
		 */
		
		public Bubbles(int millisBetweenBubbles, float dyVariance) {
			this.millisBetweenBubbles = millisBetweenBubbles;
			this.dyVariance = dyVariance;
		}

		/**
		 * updateWithoutNewBubbles is the "no-new-blob" special case or sibling
		 * of the update method (qv).
		 */
		
		public void updateWithoutNewBubbles(double yTop, float timeFrame) {
			Iterator<Bubble> it = bubbles.iterator();
			while (it.hasNext()) {
				Bubble p = it.next();
				// Let's give every blob a quasi-random 'drunk walking' by
				// keeping up continually small left-or-right variations to it's
				// ascent path
				p.x += timeFrame * (4 * ThreadLocalRandom.current().nextFloat() - 2);
				p.y -= p.dy * timeFrame;
				if (p.y - p.r < yTop || p.y < -p.r) { // Top of bubble above water surface (or above screen edge),
					it.remove(); // get rid of it
				}
			}
		}

		/**
		 * Move all current blobs, plus add new ones as necessary (ie
		 * at average time gaps of millisBetweenBubbles millliseconds).
		 *
		 * @param x
		 *            = Leftmost x-coordinate for new blobs
		 * @param y
		 *            = Y-coordinate of origin/emergence level for new blobs
		 * @param width
		 *            = Width of the range of x-coordinates for new blobs
		 * @param minR
		 *            = Minimum radius for new blobs
		 * @param yTop
		 *            = Height threshold for disappearing blobs
		 */
		
		public void update(int x, int y, int width, int minR, double yTop, float timeFrame) {
			long now = System.currentTimeMillis();
			// At most one bubble is added per call. The next gap is random in [0,
			// 2·millisBetweenBubbles), averaging that value; for 50 ms it is 0–99 ms. Calls spaced
			// further apart than the gap limit the real rate.
			if (bubbles.size() < MAX_BUBBLES && now >= timeOfNextBubble) {
				bubbles.add(new Bubble(x, y, width, minR));
				timeOfNextBubble = now + ThreadLocalRandom.current().nextInt(2 * millisBetweenBubbles);
			}
			// Moves every bubble, including one just added.
			updateWithoutNewBubbles(yTop, timeFrame);
		}

		public void draw(Graphics2D g, float scale) {
			for (Bubble p : bubbles) {
				// The radial fill is centred 2r above the bubble with radius 3.3r, which lightens
				// its top. The outline gradient runs from white at the top to blue at the bottom,
				// with a stroke the caller sets.
				g.setPaint(new RadialGradientPaint(p.x, p.y - scale * p.r * 2,
						scale * p.r * 3.3f, BUBBLE_SURFACE_GRADIENT_FRACTIONS,
						BUBBLE_SURFACE_GRADIENT_COLORS));
				g.fillOval(Math.round(p.x - scale * p.r), Math.round(p.y - scale * p.r), Math.round(scale * p.r * 2), Math.round(scale * p.r * 2));
				g.setPaint(new LinearGradientPaint(p.x, p.y - scale * p.r, p.x, p.y + scale * p.r, BUBBLE_OUTLINE_GRADIENT_FRACTIONS, BUBBLE_OUTLINE_GRADIENT_COLORS));
				g.drawOval(Math.round(p.x - scale * p.r), Math.round(p.y - scale * p.r), Math.round(scale * p.r * 2), Math.round(scale * p.r * 2));
			}
		}
	}

	/**
	 * Helper class EffectLayer draws simulated overheating or mechanical
	 * error effects.
	 *
	 */
	
	public class EffectLayer extends JPanel {
		/**
		 * Set by error listeners and never cleared, so once shown the effect stays for the rest of
		 * the run.
		 */
		private boolean fire = false;
		private boolean smoke = false;

		public EffectLayer() {
			super(null);
			// Non-opaque, so the machine below shows through everywhere except the gradients.
			setOpaque(false);
			scaleState.scaleAutomatically(this, MACHINE_RECT);
			setVisible(false);
			// Overheating turns on both fire and smoke; a mechanical failure turns on smoke only.
			state.addErrorSwingListener(FailureMode.OVERHEATING, () -> {
				fire = smoke = true;
				setVisible(true);
				repaint();
			});
			state.addErrorSwingListener(FailureMode.MECHANICAL_FAILURE, () -> {
				smoke = true;
				setVisible(true);
				repaint();
			});
		}

		@Override
		public void paintComponent(Graphics g1) {
			Graphics2D g = (Graphics2D) g1;
			final double zoom = scaleState.getScale();
			// Scaled so the fill coordinates below can stay in design units.
			g.scale(zoom, zoom);

			if (fire) {
				// A glow of radius 250 centred on the barrel, fading to transparent. It is painted
				// over the full machine rectangle.
				g.setPaint(new RadialGradientPaint(BARREL_CENTER_X, BARREL_CENTER_Y, 250, new float[] { 0, 1 }, new Color[] { PINK_TINT, TRANSPARENT }));
				g.fillRect(0, 0, MACHINE_RECT.width, MACHINE_RECT.height);
			}
			if (smoke) {
				// The smoke is darkest at the top and clear by the hatch window's middle. Below
				// that point the gradient holds its transparent end colour down to the window's
				// bottom.
				g.setPaint(new GradientPaint(0, 0, SMOKE_COLOR, 0, Hatch.HATCH_WINDOW_RECT.y + Hatch.HATCH_WINDOW_RECT.height / 2, TRANSPARENT));
				g.fillRect(0, 0, MACHINE_RECT.width, Hatch.HATCH_WINDOW_RECT.y + Hatch.HATCH_WINDOW_RECT.height);
			}
		}
	}

	/**
	 * Where water trickles from during flooding: the open hatch, the closed
	 * hatch, or nowhere.
	 *
	 */
	
	private enum FloodingMode {
		TRICKLE_FROM_OPEN_HATCH,
		TRICKLE_FROM_CLOSED_HATCH,
		NO_TRICKLE
	}

	/**
	 * Full-window overlay that draws floodwater rising from the bottom, driven by its own timer.
	 * While the water is low, a moving wave polygon is merged with a trickle area from the hatch.
	 * Once the water passes half the height, bubbles are added; once it fills the layer, the
	 * swimmer moves back and forth.
	 */
	public class OverflowLayer extends JPanel implements ActionListener {
		private final GraphicsInstrumentation instrumentation = new GraphicsInstrumentation("OverflowLayer");
		/**
		 * Starts stopped; startOverflowAnimation starts it. Each tick calls actionPerformed.
		 */
		private final Timer floodingTimer = new Timer(OVERFLOW_FRAME_MILLIS, this);
		private final Bubbles bubbles = new Bubbles(OVERFLOW_BUBBLE_INTERVAL, 1f);
		private final HiResIcon jawsIcon = new HiResIcon("wash/jaws", false);
		/**
		 * Unscaled x of the swimmer. paintComponent multiplies it by the zoom.
		 */
		private double jawsX = JAWS_INITIAL_X;
		private int jawsDx = JAWS_DX;

		private final Hatch hatch;
		private FloodingMode mode = FloodingMode.NO_TRICKLE;
		private long floodingTime;
		/**
		 * Measured in layer pixels upward from the layer's bottom edge.
		 */
		private double overflowWaterHeight = 0; // Height of overflowed water

		private void startOverflowAnimation(FloodingMode mode) {
			this.mode = mode;
			floodingTime = System.currentTimeMillis();
			setVisible(true);
			floodingTimer.start();
			// The machine's refresh timer stops here, so from now on frames are driven by
			// floodingTimer ticks.
			WashingView.this.refreshTimer.stop();
		}

		public OverflowLayer(Hatch hatch) {
			super(null);
			setOpaque(false);
			scaleState.scaleAutomatically(this, MACHINE_RECT);
			setVisible(false);
			// OVERFLOWING first opens the hatch and starts the flood only once the hatch is fully
			// open. DRAIN_OVERFLOWING floods with no trickle, and OVERFILLING trickles from the
			// closed hatch.
			state.addErrorSwingListener(FailureMode.OVERFLOWING,
					() -> openHatchAndThen(
							() -> startOverflowAnimation(FloodingMode.TRICKLE_FROM_OPEN_HATCH)));
			state.addErrorSwingListener(FailureMode.DRAIN_OVERFLOWING,
					() -> startOverflowAnimation(FloodingMode.NO_TRICKLE));
			state.addErrorSwingListener(FailureMode.OVERFILLING,
					() -> startOverflowAnimation(FloodingMode.TRICKLE_FROM_CLOSED_HATCH));
			this.hatch = hatch;
		}

		@Override
		public void paintComponent(Graphics g1) {
			instrumentation.beginFrame();
			
			Graphics2D g = (Graphics2D) g1;
			g.setRenderingHint(
					RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_OFF);
			
			// Render an overcasted sea, or a gray puddle on somebody's living-room floor...
			final double rotateX = Math.PI / 12
					* Math.cos(System.currentTimeMillis() * Math.PI * 2 / REFLECTION_WAVE_PERIOD_X);
			final float endX = (float) (getHeight() * Math.sin(rotateX));
			final float m = 0.5f + (float) (0.2 * getHeight()
					* Math.cos(System.currentTimeMillis() * Math.PI * 2 / REFLECTION_WAVE_PERIOD_Y));
			
			g.setPaint(new LinearGradientPaint(0, m, endX, m + getHeight(), REFLECTION_WAVE_FRACTIONS, REFLECTION_WAVE_COLORS));
			
			// Clamped at 0, because overflowWaterHeight is later set far above the layer height.
			int waterTop = (int) Math.round(Math.max(0, getHeight() - overflowWaterHeight));
			double zoom = scaleState.getScale();
			
			if (overflowWaterHeight < getHeight() / 3 && !GraphicsSettings.SIMPLIFIED_GRAPHICS) {
				// The rising sea begins to meet standing objects...
				final double waveHeight = (getHeight() - 3 * overflowWaterHeight) / 10;
				final Path2D waveOutline = new Path2D.Double();
				double t = (System.currentTimeMillis() - floodingTime + SURFACE_WAVE_PHASE) % SURFACE_WAVE_PERIOD;
				double waveX = 0.5 * getWidth() + 0.8 * getWidth() * Math.cos(t * Math.PI * 2 / SURFACE_WAVE_PERIOD);
				final double waveY = waterTop - waveHeight * Math.sin(t * Math.PI * 2 / SURFACE_WAVE_PERIOD);
				
				waveOutline.moveTo(0, waterTop);
				waveOutline.quadTo(waveX, waveY, getWidth(), waterTop);
				waveOutline.lineTo(getWidth(), getHeight());
				waveOutline.lineTo(0, getHeight());
				waveOutline.closePath();
				
				// Records how high the highest point of the wave shape reaches above the layer
				// bottom, for MachineCanvas to use.
				overflowWaveTop = getHeight() - waveOutline.getBounds2D().getMinY();
				
				// Now we need to cut out the top areas of some other objects from the ocean polygon...
				AffineTransform overflowTransform = AffineTransform.getTranslateInstance(centeredPane.getX(),
						centeredPane.getY());
				overflowTransform.scale(zoom, zoom);
				Area ocean;
				
				switch (mode) {
				case TRICKLE_FROM_OPEN_HATCH:
				case TRICKLE_FROM_CLOSED_HATCH:
					ocean = new Area(
						hatch.getTrickleArea(mode == FloodingMode.TRICKLE_FROM_OPEN_HATCH)
						.createTransformedArea(overflowTransform));
					break;
				
				case NO_TRICKLE:
				default:
					ocean = new Area();
					break;
				}
				
				// The hacker panel's rectangle is cut only from the trickle. The wave polygon is
				// added afterwards, so water over the panel comes only from the rising sea.
				if (hackerPanel.isVisible()) {
					ocean.subtract(new Area(hackerPanel.getBounds()));
				}
				ocean.add(new Area(waveOutline));
				
				g.fill(ocean);
			} else {
				// ... or have passed them all
				g.fillRect(0, waterTop, getWidth(), (int) Math.round(overflowWaterHeight));
				// Past a third of the height the surface is flat, so the top equals the water
				// height.
				overflowWaveTop = overflowWaterHeight;
			}
			
			// Bubbles are drawn only above half height, matching the condition under which
			// actionPerformed updates them.
			if (overflowWaterHeight > getHeight() / 2) {
				g.setStroke(new BasicStroke((float) zoom, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
				bubbles.draw(g, (float) zoom);
			}
			
			// The negative x scale mirrors the icon when jawsDx is negative. Drawing at -iconWidth
			// means jawsX marks the leading edge in both directions. The vertical offset keeps the
			// icon's bottom on the layer's bottom.
			g.translate(zoom * jawsX, getHeight() - zoom*jawsIcon.getIconHeight());
			g.scale(zoom * Math.signum(jawsDx), zoom);
			jawsIcon.paintIcon(this, g, -jawsIcon.getIconWidth(), 0);
			instrumentation.endFrame();
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			final double zoom = scaleState.getScale();
			if (overflowWaterHeight < getHeight()) {
				// Scale with resolution:
				final double dv = (System.currentTimeMillis() - floodingTime) / 1000.0 * zoom;
				overflowWaterHeight += dv;
			} else {
				// The sea has reached its full extent: let the shark swim
				// back and forth.
				overflowWaterHeight = 214748.0;
				// Moving right, the direction flips once x passes both JAWS_TURN_LEFT_X plus the
				// unscaled width and the width itself. Moving left, it flips at JAWS_TURN_RIGHT_X.
				if ((jawsDx > 0 && jawsX >= JAWS_TURN_LEFT_X + getWidth()/zoom && jawsX >= getWidth()) ||
					(jawsDx < 0 && jawsX <= JAWS_TURN_RIGHT_X)) {
					jawsDx = -jawsDx;
				}
				jawsX += jawsDx;
			}
			double yTop = getHeight() - overflowWaterHeight;
			
			if (overflowWaterHeight > getHeight() / 2) {
				// Bubbles rise from the layer bottom across its full width with a minimum radius
				// of 5. Passing zoom as the time frame makes their speed follow the scale.
				bubbles.update(0, getHeight(), getWidth(), 5, yTop, (float) zoom);
			}
			
			repaint();
		}
	}

	private enum HatchState {
		CLOSED, OPENING, OPEN
	}

	/**
	 * Opaque canvas for the machine itself, painted in design coordinates scaled by the current
	 * zoom. Its state listeners set the water height, dirtiness and clothes. paintComponent layers
	 * the barrel background, danger stripes, failure effects, clothes, water or fire, bubbles, and
	 * finally the cover and hatch.
	 */
	private class MachineCanvas extends JPanel {
		private final GraphicsInstrumentation instrumentation = new GraphicsInstrumentation("MachineCanvas");
		private final MachineCover cover = new MachineCover();

		private final HiResIcon shirt = new HiResIcon("wash/shirt");
		private final HiResIcon socks = new HiResIcon("wash/socks");
		private final HiResIcon shirtDirt = new HiResIcon("wash/shirtdirt");
		private final HiResIcon sockDirt = new HiResIcon("wash/socksdirt");
		
		/**
		 * Centres a 224 × 224 clothes image in the hatch window. The barrel centre is 112 px into
		 * it, and the barrel bottom is at its lower edge.
		 */
		private final int CLOTHES_X = Hatch.HATCH_WINDOW_RECT.x + (Hatch.HATCH_WINDOW_RECT.width - 224) / 2;
		private final int CLOTHES_Y = Hatch.HATCH_WINDOW_RECT.y + (Hatch.HATCH_WINDOW_RECT.height - 224) / 2;
		private final int BARREL_CENTER_X = CLOTHES_X + 112;
		private final int BARREL_CENTER_Y = CLOTHES_Y + 112;
		private final int BARREL_BOTTOM_Y = CLOTHES_Y + 224;
		
		private final Color FIRE_ORANGE = new Color(0.8f, 0.3f, 0f);
		private final Color FIRE_OVERLAY_COLOR = new Color(1f, 1f, 0f, 0.3f);
		/**
		 * A radial gradient from the barrel bottom, clear at the centre and whitening toward 0.7
		 * of its 224 px radius, so steam thickens higher up.
		 */
		private final Paint STEAM = new RadialGradientPaint(BARREL_CENTER_X, BARREL_BOTTOM_Y, 224f,
				new float[] { 0, 0.7f }, new Color[] { TRANSPARENT, STEAM_COLOR });
		private final Paint MECHANICAL_DAMAGE_PAINT = new RadialGradientPaint(BARREL_CENTER_X, BARREL_CENTER_Y,
				Hatch.HATCH_WINDOW_RECT.height, new float[] { 0.3f, 0.8f }, new Color[] { new Color(255, 64, 64), Color.BLACK });
		
		/**
		 * A band from x = 335 that bulges right toward the control point at x = 440. It then runs
		 * along the water rectangle's bottom edge to the hatch's right edge and back up. It is
		 * filled with moving stripes when the user is in danger.
		 */
		private final Shape USER_DANGER_AREA = new Path2D.Double() { {
			moveTo(335, WATER_Y);
			quadTo(440, WATER_Y + WATER_H/2, 336, WATER_Y + WATER_H);
			lineTo(Hatch.BOUNDS.x + Hatch.BOUNDS.width, WATER_Y + WATER_H);
			lineTo(Hatch.BOUNDS.x + Hatch.BOUNDS.width, WATER_Y);
			closePath();
		} };
		
		private final int GEARWHEEL1_RADIUS = 55;
		private final int GEARWHEEL1_X = Hatch.HATCH_WINDOW_RECT.x + Hatch.HATCH_WINDOW_RECT.width - GEARWHEEL1_RADIUS;
		private final int GEARWHEEL1_Y = Hatch.HATCH_WINDOW_RECT.y + GEARWHEEL1_RADIUS;
		private final int GEARWHEEL2_RADIUS = 45;
		private final int GEARWHEEL2_X = Hatch.HATCH_WINDOW_RECT.x + Hatch.HATCH_WINDOW_RECT.width - 112;
		private final int GEARWHEEL2_Y = Hatch.HATCH_WINDOW_RECT.y;
		private final Paint GEARWHEEL1_PAINT = new LinearGradientPaint(GEARWHEEL1_X + 45, GEARWHEEL1_Y - GEARWHEEL1_RADIUS, GEARWHEEL1_X - 45, GEARWHEEL1_Y + 45,
				new float[] { 0.3f, 0.8f }, new Color[] { Color.BLACK, MachineCover.METAL_INTERMEDIATE });
		private final Area GEARWHEEL1_HUB = new Area(new Ellipse2D.Double(GEARWHEEL1_X - 4, GEARWHEEL1_Y - 4, 8, 8));
		/**
		 * The template wheel has radius 50. Each tooth is a trapezoid from about radius 42 to
		 * about radius 50. Rotating it by π/12 twenty-four times covers the full circle. Appending
		 * with connect = true joins the teeth into one outline.
		 */
		private final Area GEARWHEEL_PROTOTYPE = new Area(new Path2D.Double() { {
			// One tooth; repeated around the wheel below
			Path2D sub = new Path2D.Double() { {
				final double PHI1 = 1.6689710972195777, PHI2 = 1.6362461737446838;
				moveTo(-4, -42 * Math.sin(PHI1));
				lineTo(-2, -50 * Math.sin(PHI2));
				lineTo(2, -50 * Math.sin(PHI2));
				lineTo(4, -42 * Math.sin(PHI1));
			} };
			for (int i = 0; i < 24; i++) {
				append(sub, true);
				sub.transform(AffineTransform.getRotateInstance(Math.PI / 12));
			}
		} });
		/**
		 * The template is scaled by radius/50, 55/50 here, then moved to the wheel's centre.
		 */
		private final Area GEARWHEEL1 = GEARWHEEL_PROTOTYPE
				.createTransformedArea(AffineTransform.getScaleInstance(GEARWHEEL1_RADIUS / 50.0, GEARWHEEL1_RADIUS / 50.0))
				.createTransformedArea(AffineTransform.getTranslateInstance(GEARWHEEL1_X, GEARWHEEL1_Y));
		private final Area GEARWHEEL2 = GEARWHEEL_PROTOTYPE
				.createTransformedArea(AffineTransform.getScaleInstance(GEARWHEEL2_RADIUS / 50.0, GEARWHEEL2_RADIUS / 50.0))
				.createTransformedArea(AffineTransform.getTranslateInstance(GEARWHEEL2_X, GEARWHEEL2_Y));

		/**
		 * Boiling bubbles, 50 ms apart on average, with no speed variance.
		 */
		private final Bubbles bubbles = new Bubbles(BOILING_MILLIS_BETWEEN_BUBBLES, 0);
		private HiResIcon currentClothes = null;
		private HiResIcon currentDirt = null;
		/**
		 * Built on the first overheated paint and then reused, so the sooted clothes stay frozen
		 * at that angle.
		 */
		private Icon sootedClothes = null;
		
		/**
		 * In design pixels, measured up from the bottom of WATER_RECT.
		 */
		private int waterHeight = 0;
		/**
		 * 1 means fully dirty and 0 clean. It is the alpha used for the dirt overlay.
		 */
		private float dirtiness = 1;
		private double mechErrorRotation = 0;

		public MachineCanvas() {
			super(null);
			setOpaque(true);
			scaleState.scaleAutomatically(this, MACHINE_RECT);
			if (!GraphicsSettings.SIMPLIFIED_GRAPHICS) {
				// Only full graphics tracks the height here; simplified mode shows the level with
				// the progress bar instead.
				state.addSwingListener(
						() -> waterHeightForLevel(state.getWaterLevel()),
						(Integer h) -> waterHeight = h);
			}
			state.addSwingListener(
					supervisor::getWashingProgress,
					(Integer p) -> {
						// Dirtiness freezes once any failure mode is set. Otherwise a progress of
						// 25 gives (100 - 25) / 100 = 0.75.
						if (state.getFailureMode() == null) {
							dirtiness = (100 - p) / 100f;
							if (!GraphicsSettings.SIMPLIFIED_GRAPHICS) {
								repaint();
							}
						}
					});
			state.addSwingListener(
					state::getCurrentProgram,
					(Integer p) -> {
						// Program 1 shows the shirt and 2 the socks. Any other value keeps the
						// previous clothes but still repaints.
						switch (p) {

						case 1:
							currentClothes = shirt;
							currentDirt = shirtDirt;
							break;

						case 2:
							currentClothes = socks;
							currentDirt = sockDirt;
							break;
						}
						
						repaint();
					});
			// Opens the hatch with no callback, so onHatchOpen stays whatever it was, the no-op by
			// default.
			state.addErrorSwingListener(FailureMode.USER_IN_DANGER, WashingView.this::openHatch);

			state.when(() -> supervisor.clothesDamage() > 0,
					() -> state.warn("Water too hot -- clothes damaged!"));

			// A global dispatcher, so the shortcuts work whatever component has focus. Ctrl+F
			// toggles filling and Ctrl+L toggles the lock, and both keystrokes are consumed. All
			// other keys pass on.
			KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(new KeyEventDispatcher() {
				@Override
				public boolean dispatchKeyEvent(KeyEvent e) {
					if (e.getID() == KeyEvent.KEY_PRESSED && e.isControlDown()) {
						switch (e.getKeyCode()) {
						case KeyEvent.VK_F:
							state.fill(!state.isFilling());
							// Do eat this keystroke!
							return true;

						case KeyEvent.VK_L:
							state.lock(!state.isLocked());
							return true;
						}
					}

					return false;
				}
			});
		}

		private int waterHeightForLevel(double litres) {
			// A piecewise curve around half of 20 L. For example, 5 L gives k = 0.25 and
			// 0.5·0.5^0.75 ≈ 0.30 of the height, while 15 L mirrors it to about 0.70. Negative
			// litres make pow return NaN, which the int cast turns into 0.
			final double k = litres / 20.0;
			if (k >= 1) {
				return WATER_RECT.height;
			} else if (k < 0.5) {
				return (int) (0.5 * WATER_RECT.height * Math.pow(2 * k, 3 / 4.0));
			} else {
				return (int) (WATER_RECT.height - 0.5 * WATER_RECT.height * Math.pow(2 - 2 * k, 3 / 4.0));
			}
		}

		private double getHatchOpenRatio() {
			switch (hatchState) {
			case OPENING:
				// For example, 1000 ms after openHatch the ratio is 0.5. From 2000 ms on it stays
				// at 1.
				return Math.min(1, (System.currentTimeMillis() - hatchOpenTime) * HATCH_OPEN_RATE);

			case OPEN:
				return 1;

			case CLOSED:
			default:
				return 0;
			}
		}

		@Override
		public void paintComponent(Graphics g1) {
			instrumentation.beginFrame();
			
			Graphics2D g = (Graphics2D) g1;
			final double zoom = scaleState.getScale();
			g.scale(zoom, zoom);

			final FailureMode failureMode = state.getFailureMode();
			// Nearest-neighbour is the default. Clothes switch to bilinear below in full graphics.
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
			
			if (GraphicsSettings.SIMPLIFIED_GRAPHICS) {
				g.setColor(MachineCover.METAL_INTERMEDIATE);
				g.fill(Hatch.HATCH_WINDOW_RECT);
			} else {
				g.setRenderingHint(
						RenderingHints.KEY_ANTIALIASING,
						RenderingHints.VALUE_ANTIALIAS_ON);
				
				if (failureMode == FailureMode.OVERHEATING) {
					// The overheated barrel's glow radius is redrawn each frame at 0.6–0.9 of the
					// water height, so it flickers.
					g.setPaint(new RadialGradientPaint(BARREL_CENTER_X, BARREL_CENTER_Y,
							WATER_RECT.height * (0.6f + 0.3f * ThreadLocalRandom.current().nextFloat()),
							new float[] { 0f, 1f },
							new Color[] { Color.YELLOW, FIRE_ORANGE }));
				} else {
					g.setColor(BARREL_COLOR);
				}
				
				g.fill(WATER_RECT);
			}
			
			if (failureMode == FailureMode.USER_IN_DANGER) {
				// t steps 0…29 every 20 ms, one 600 ms cycle. Shifting the repeating 30 px
				// gradient by t moves the stripes sideways.
				final int t = (int) ((System.currentTimeMillis()/20) % 30);
				g.setPaint(new LinearGradientPaint(t, 0, 30 + t, 0,
						new float[] { 0.25f, 0.5f, 0.75f },
						new Color[] { Color.YELLOW, Color.BLACK, Color.YELLOW },
						MultipleGradientPaint.CycleMethod.REPEAT));
				g.fill(USER_DANGER_AREA);
			}
			
			// A separate copy so translating, rotating and changing composites for the barrel and
			// clothes leave g unchanged. It is disposed after the water is drawn.
			Graphics2D barrelGraphics = (Graphics2D) g.create();
			
			if (failureMode == FailureMode.MECHANICAL_FAILURE && !GraphicsSettings.SIMPLIFIED_GRAPHICS) {
				g.setPaint(MECHANICAL_DAMAGE_PAINT);
				g.fill(WATER_RECT);
				
				// One revolution per 45 s. The two wheels turn in opposite directions about their
				// own centres.
				double phi = (System.currentTimeMillis() % 45000) * 2 * Math.PI / 45000;
				Area gear1 = GEARWHEEL1.createTransformedArea(AffineTransform.getRotateInstance(-phi, GEARWHEEL1_X, GEARWHEEL1_Y));
				Area gear2 = GEARWHEEL2.createTransformedArea(AffineTransform.getRotateInstance(phi, GEARWHEEL2_X, GEARWHEEL2_Y));
				
				g.setColor(Color.GRAY);
				g.fill(gear2);
				g.setPaint(GEARWHEEL1_PAINT);
				g.fill(gear1);
				g.setColor(Color.BLACK);
				g.draw(gear1);
				g.fill(GEARWHEEL1_HUB);
				
				// Good grief, let us trash the barrel's bearing too, while we're at it
				mechErrorRotation += ThreadLocalRandom.current().nextGaussian() * 0.03;
				barrelGraphics.translate(-80 + ThreadLocalRandom.current().nextInt(3), 70 + ThreadLocalRandom.current().nextInt(3));
				barrelGraphics.rotate(mechErrorRotation, BARREL_CENTER_X, BARREL_CENTER_Y);
				barrelGraphics.setColor(BARREL_COLOR);
				barrelGraphics.fill(Hatch.BARREL_PERIMETER);
				barrelGraphics.setStroke(new BasicStroke(5));
				barrelGraphics.setPaint(new GradientPaint(50, 0, Color.LIGHT_GRAY, WATER_RECT.width, WATER_RECT.height, Color.DARK_GRAY));
				barrelGraphics.draw(Hatch.BARREL_PERIMETER);
			}
			
			if (currentClothes != null) {
				double barrelRotationAngle = state.getBarrelRotationAngle();
				if (failureMode == FailureMode.MECHANICAL_FAILURE) {
					// The added jitter has a mean of -0.02 rad, so the clothes also lag slightly.
					barrelRotationAngle += (ThreadLocalRandom.current().nextGaussian() - 1) * 0.02;
				}
				// Damaged clothes shrink
				final double xZoom = 1 - 0.4 * supervisor.clothesDamage();
				final double yZoom = 1 - 0.6 * supervisor.clothesDamage();
				
				if (failureMode == FailureMode.OVERHEATING) {
					if (sootedClothes == null) {
						sootedClothes = createSootedClothes(barrelRotationAngle, xZoom, yZoom);
					}
					
					sootedClothes.paintIcon(null, barrelGraphics, Hatch.HATCH_WINDOW_RECT.x,
							Hatch.HATCH_WINDOW_RECT.y);
				} else {
					if (!GraphicsSettings.SIMPLIFIED_GRAPHICS) {
						barrelGraphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
								RenderingHints.VALUE_INTERPOLATION_BILINEAR);
					}
					
					currentClothes.paintTransformed(barrelGraphics, CLOTHES_X, CLOTHES_Y, barrelRotationAngle, xZoom, yZoom);
					
					if (currentDirt != null && dirtiness > 0 && !GraphicsSettings.SIMPLIFIED_GRAPHICS) {
						// Dirt is drawn over the clothes with alpha equal to dirtiness, fading as
						// washing progresses. It is skipped entirely at 0.
						barrelGraphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, dirtiness));
						currentDirt.paintTransformed(barrelGraphics, CLOTHES_X, CLOTHES_Y, barrelRotationAngle, xZoom, yZoom);
					}
				}
			}
			
			if (!GraphicsSettings.SIMPLIFIED_GRAPHICS) {
				if (failureMode == FailureMode.OVERHEATING) {
					g.setPaint(new RadialGradientPaint(BARREL_CENTER_X, BARREL_CENTER_Y,
							Hatch.HATCH_WINDOW_RECT.height * (0.6f + 0.4f * ThreadLocalRandom.current().nextFloat()),
							new float[] { 0f, 1f },
							new Color[] { FIRE_OVERLAY_COLOR, TRANSPARENT }));
					g.fill(WATER_RECT);
				} else {
					g.setColor(WATER_COLOR);
					
					final double overflowHeight;
					if (hatchState == HatchState.CLOSED) {
						overflowHeight = 0;
					} else {
						// Converts the flood's wave top, measured from the content pane's bottom,
						// to a height above WATER_RECT's bottom. It subtracts the gap below
						// centeredPane and the scaled gap below WATER_RECT. Dividing by zoom then
						// brings it into design units.
						final int bottomBorderWidth = getContentPane().getHeight() - centeredPane.getY() - centeredPane.getHeight();
						final double canvasBottomBorderWidth = zoom * (MACHINE_RECT.height - WATER_RECT.y - WATER_RECT.height);
						overflowHeight = overflowWaveTop - canvasBottomBorderWidth - bottomBorderWidth;
					}
					
					// Upper surface of the water, measured from the bottom of the full water rect
					final int surfaceHeight = Math.min(WATER_RECT.height,
							(int) Math.round(Math.max(waterHeight, overflowHeight / zoom)));
					
					if (state.isBoiling()) {
						// A random 0–5 px band of water above the surface makes it look agitated.
						// Steam fills from the rectangle's top down to that band.
						final int bubbleTop = ThreadLocalRandom.current().nextInt(6);
						g.fillRect(WATER_RECT.x, WATER_RECT.y + WATER_RECT.height - surfaceHeight - bubbleTop,
								WATER_RECT.width, bubbleTop);
						g.setPaint(STEAM);
						g.fillRect(WATER_RECT.x, WATER_RECT.y,
								WATER_RECT.width, WATER_RECT.height - surfaceHeight - bubbleTop);
						g.setColor(WATER_COLOR);
					}
					
					g.fillRect(WATER_RECT.x, WATER_RECT.y + WATER_RECT.height - surfaceHeight, WATER_RECT.width, surfaceHeight);
					
					if (state.isBoiling()) {
						// Hints are saved so antialiasing can be turned off just for the bubbles
						// and then restored.
						RenderingHints originalHints = g.getRenderingHints();
						g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
						// Bubbles emerge along the middle 112 px of the clothes area at the
						// rectangle's bottom. They vanish at the current surface.
						bubbles.update(CLOTHES_X + 56, WATER_RECT.y + WATER_RECT.height,
								112, 2, WATER_RECT.y + WATER_RECT.height - surfaceHeight, 1);
						bubbles.draw(g, 1);
						g.setRenderingHints(originalHints);
					}
				}
			}
			
			barrelGraphics.dispose();
			
			if (!GraphicsSettings.SIMPLIFIED_GRAPHICS) {
				GraphicsConfiguration gc = getGraphicsConfiguration();
				// The cover and hatch are drawn last, on top of everything else.
				cover.draw(gc, g, 0, 0, zoom);
				hatch.draw(gc, g, getHatchOpenRatio(), zoom);
			}
			
			instrumentation.endFrame();
		}

		private Icon createSootedClothes(double rotationAngle, double xZoom, double yZoom) {
			// Renders at twice the window size for sharpness, with the origin moved to the hatch
			// window's corner. SRC_ATOP with black at 0.7 darkens only pixels already covered by
			// clothes or dirt. The returned icon reports the window size and paints at half scale
			// with 30% opacity.
			BufferedImage soot = new BufferedImage(2 * Hatch.HATCH_WINDOW_RECT.width, 2 * Hatch.HATCH_WINDOW_RECT.height, BufferedImage.TYPE_INT_ARGB_PRE);
			Graphics2D sg = soot.createGraphics();
			sg.scale(2.0, 2.0);
			sg.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			sg.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			sg.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			currentClothes.paintTransformed(sg, CLOTHES_X - Hatch.HATCH_WINDOW_RECT.x,
					CLOTHES_Y - Hatch.HATCH_WINDOW_RECT.y, rotationAngle, xZoom, yZoom);

			if (dirtiness > 0) {
				sg.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, dirtiness));
				currentDirt.paintTransformed(sg, CLOTHES_X - Hatch.HATCH_WINDOW_RECT.x,
						CLOTHES_Y - Hatch.HATCH_WINDOW_RECT.y, rotationAngle, xZoom, yZoom);
			}
			
			sg.setColor(Color.BLACK);
			sg.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, 0.7f));
			sg.fillRect(0, 0, Hatch.HATCH_WINDOW_RECT.width, Hatch.HATCH_WINDOW_RECT.height);
			sg.dispose();
			
			return new ImageIcon(soot) {
				@Override
				public int getIconWidth() {
					return Hatch.HATCH_WINDOW_RECT.width;
				}
				
				@Override
				public int getIconHeight() {
					return Hatch.HATCH_WINDOW_RECT.height;
				}
				
				@Override
				public void paintIcon(Component c, Graphics g1, int x, int y) {
					Graphics2D g = (Graphics2D) g1.create();
					g.translate(x, y);
					g.scale(0.5, 0.5);
					g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f));
					super.paintIcon(c, g, 0, 0);
					g.dispose();
				}
			};
		}
	}
}
