/*
 * Builds and drives a Swing window that animates a factory conveyor with a press tool and a paint
 * tool, and shows per-kind pass/fail counters, a running clock and a benchmark result. The frame,
 * canvas and statistics panel are built during field initialization; the constructor body then
 * creates the Simulation and registers tool listeners that repaint the canvas's small indicator
 * regions. startSimulation starts the simulation, a statistics thread that blocks on finished
 * conveyor items and updates the counters and benchmark labels, and Swing timers for the clock and
 * frame repaints. The canvas draws in a fixed logical space 440 units wide, scaled to the panel by
 * one shared factor, over a cached background image of the static parts.
 */
package factory.view;

import factory.control.Debris;
import factory.control.DynamicState;
import factory.control.Simulation;
import factory.model.Conveyor;
import factory.model.Tool;
import factory.model.Widget;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.VolatileImage;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.EtchedBorder;

import se.evsavia.cs.util.GraphicsAcceleration;
import se.evsavia.cs.util.GraphicsInstrumentation;
import se.evsavia.cs.util.GraphicsSettings;
import se.evsavia.cs.util.SwingAccess;

/**
 * View component in MVC architecture.  Sets up, updates, and draws factory GUI.
 */
public class FactoryView
{
    /**
     * Spacing of the moving belt marks in logical units; the conveyor position is also taken
     * modulo this value so the marks repeat seamlessly.
     */
    private static final int BELT_MARK_DISTANCE = 20;
    /**
     * Period of the repaint timer: 16 ms gives roughly 60 frames per second, and 66 ms roughly 15
     * under simplified graphics.
     */
    private static final int FRAME_MILLIS =
        GraphicsSettings.SIMPLIFIED_GRAPHICS ? 66 : 16;
    private static final int CONVEYOR_WHEEL_NBR_SPOKES = 6;
    private static final int CONVEYOR_WHEEL_HUB_RADIUS = 6;
    private static final int CONVEYOR_WHEEL_RIM = 6;
    private static final int PRESS_HEAD_HEIGHT = 12;
    private static final int PRESS_HEAD_WIDTH = 32;
    private static final int PRESS_RETRACTED_PISTON_LENGTH = 25;
    /**
     * Vertical reference for the belt: marks sit at SENSOR_Y - 5, and the rails at SENSOR_Y - 8
     * and SENSOR_Y + 36.
     */
    private static final int SENSOR_Y = 116;
    private static final int TOOL_BOX_HEIGHT = 20;
    private static final int TOOL_BOX_WIDTH = 60;
    private static final int TOOL_BOX_ROUNDING = 4;
    private static final int TOOL_INDICATOR_RADIUS = 3;
    /**
     * The per-frame repaint region starts this far down, at the bottom of the tool nozzles; the
     * area above is repainted only through repaintToolIndicator or a full repaint.
     */
    private static final int TOOL_TOTAL_HEIGHT = 42;
    /**
     * Canvas height under simplified graphics; the full canvas adds 40 units for the wheels and
     * lower belt run.
     */
    private static final int FACTORY_REDUCED_HEIGHT = 124;
    public static final int TUBE_WIDTH = 10;

    /**
     * Number of passed widgets, with no failures, at which the benchmark result is shown.
     */
    private static final int BENCHMARK_COUNT = 10;
    /**
     * Time limit in milliseconds, shortened by the simulation rate and rounded up; with a rate of
     * 2, 27500 / 2 gives 13750 ms.
     */
    private static final long BENCHMARK_TIME =
        (long) Math.ceil( 27500.0 / GraphicsSettings.SIMULATION_RATE);

    /**
     * Creates a fresh view for each Widget constant and throws an Error for a constant it has no
     * case for; the simulation and the statistics icons both use it.
     */
    private static final Function<Widget, WidgetView> widgetFactory =
        item -> {
            switch (item) {
                case ORANGE_MARBLE: return new OrangeWidgetView();
                case GREEN_BLOB: return new GreenWidgetView();
                case BLUE_EGG: return new BlueWidgetView();
                default:
                    throw new Error("Unknown item kind: " + item);
            }
        };

    private final Simulation<WidgetView> sim;

    /**
     * Indexed in Widget.values() order; runStatistics finds the index with indexOf on that same
     * order.
     */
    private final CounterLabel[] passCounters = new CounterLabel[Widget.values().length];
    private final CounterLabel[] failCounters = new CounterLabel[Widget.values().length];

    /**
     * Shows m:ss elapsed, updated once per second by the clock timer in startSimulation.
     */
    private final JLabel tickerLabel =
        SwingAccess.getConfined(() -> new JLabel("0:00", SwingConstants.CENTER));

    private static final Font COUNTER_FONT = new Font("SansSerif", Font.BOLD, 14);


    private static final Font TICKER_FONT =
            SwingAccess.fontWithTracking(new Font("Monospaced", Font.PLAIN, 16), 0.08);

    /**
     * Shared by the statistics panel, the benchmark label and the status label, whose text starts
     * out in this colour so it stays invisible.
     */
    private static final Color STATS_PANEL_BACKGROUND =
            new Color(245, 245, 245);

    /**
     * Hidden until the benchmark completes; runStatistics fills in its text.
     */
    private final JLabel benchmarkLabel =
             SwingAccess.getConfined(() -> new JLabel(" ", SwingConstants.CENTER));
    /**
     * Reserves its space in the layout from the start, but its text only appears once
     * runStatistics colours it.
     */
    private final JLabel benchmarkStatus =
            SwingAccess.getConfined(() -> new JLabel("BENCHMARK TEST PASSED",
                                                         SwingConstants.CENTER));


    /**
     * Field initializers run before the constructor body, so createFrame runs while sim is still
     * null and must not read it; the canvas it assigns keeps its value because the later canvas
     * field has no initializer.
     */
    private final JFrame frame = SwingAccess.getConfined(this::createFrame);

    static {
        // Runs once per class load, before any view is built; if the cross-platform look and feel
        // cannot be set, the exception is ignored and the default remains.
        GraphicsAcceleration.enable();

        try {
          UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
        } catch (Exception e) { /* Just tough luck... */ }
    }


    private FactoryCanvas canvas;

    /**
     * Sole constructor for this class.
     */
    public FactoryView() {
        // Each paint spray fragment is created as a PaintDrop from the belt speed passed in.
        sim = new Simulation<>(widgetFactory, speed ->
                new PaintDrop(speed));

        // Registers a supplier that reads the press's active flag and a callback that repaints
        // only the indicator dot centred at x 95, the press's tool position.
        sim.press.addOnStateChangeListener(
                () -> sim.press.isActive(),
                state -> canvas.repaintToolIndicator(95.0));

        // Same as the press listener, for the painter, whose tool box is centred at x 345.
        sim.painter.addOnStateChangeListener(
                () -> sim.painter.isActive(),
                state -> canvas.repaintToolIndicator(345.0));

        SwingAccess.setEdtPriorityToMax();
    }

    /**
     * The canvas fills the centre and the statistics panel goes south. The panel's grid has a
     * spacer in column 0, icons in column 1, PASS and FAIL in columns 2 and 3 with one row per
     * widget kind, then a spacer, the benchmark column, a spacer, the clock and a final spacer.
     */
    private JFrame createFrame() {
        final JFrame frame = new JFrame("Widget Factory");
        canvas = new FactoryCanvas(frame);

        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.add(canvas, BorderLayout.CENTER);

        // GUI for statistics

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.BOTH;

        JPanel statsPanel = new JPanel(new GridBagLayout());
        statsPanel.setBackground(STATS_PANEL_BACKGROUND);
        statsPanel.setBorder(
            BorderFactory.createCompoundBorder(
                BorderFactory.createEtchedBorder(EtchedBorder.RAISED),
                BorderFactory.createEmptyBorder(8, 0, 8, 0)));

        // The empty label with weight 0.1 soaks up part of the spare width, keeping the counter
        // block off the left edge.
        gbc.weightx = 0.1;
        statsPanel.add(new JLabel(), gbc);

        JLabel passHeading = new JLabel("PASS", SwingConstants.CENTER);
        JLabel failHeading = new JLabel("FAIL", SwingConstants.CENTER);

        passHeading.setFont(COUNTER_FONT);
        passHeading.setForeground(Color.GRAY);
        failHeading.setFont(COUNTER_FONT);
        failHeading.setForeground(Color.GRAY);

        // ipady 8 makes the heading row taller; it is reset to 0 right after so the widget rows
        // are not padded.
        gbc.insets = new Insets(1, 1, 1, 1);
        gbc.gridx = 2;
        gbc.gridy = 0;
        gbc.weightx = 0;
        gbc.ipady = 8;
        statsPanel.add(passHeading, gbc);
        ++gbc.gridx;
        statsPanel.add(failHeading, gbc);
        gbc.ipady = 0;


        Widget[] widgetKinds = Widget.values();
        // A freshly constructed state that every icon draws its sample widget with.
        DynamicState stationary = new DynamicState();

        // Widens each icon and counter cell by 8 pixels for the loop only; reset at the end.
        gbc.ipadx = 8;
        for (int i = 0; i < widgetKinds.length; ++i) {
            final int captureHeight;
            final WidgetView captureWidget = widgetFactory.apply(widgetKinds[i]);

            // Each kind gets a fixed pose and a capture height that centres it in the icon: a
            // height of 30 gives y - 108 + 40 = y - 68 in the translate below, and 50 gives y -
            // 58.
            switch(widgetKinds[i]) {
                case ORANGE_MARBLE:
                    captureWidget.setState(0, 1);
                    captureHeight = 30;
                    break;
                case GREEN_BLOB:
                    captureWidget.setState(0.7, 0);
                    captureHeight = 30;
                    break;
                case BLUE_EGG:
                default:
                    captureHeight = 50;
                    break;
            }
            // Draws the sample widget at half size into a 16 by 26 icon; the copied Graphics keeps
            // the scale and translate out of the label's own painting and is disposed afterwards.
            JLabel widgetLabel =
                    new JLabel(new Icon() {
                        @Override
                        public void paintIcon(Component c, Graphics g, int x, int y) {
                            Graphics2D g2 = (Graphics2D) g.create();
                            g2.setRenderingHint(
                                RenderingHints.KEY_ANTIALIASING,
                                RenderingHints.VALUE_ANTIALIAS_ON);
                            // The translate comes after the scale, so its offsets are in the
                            // widget's unscaled units and move the result by half as many pixels.
                            g2.scale(0.5, 0.5);
                            g2.translate(x + 15.0,
                                 y - 108 + (50 + captureHeight) / 2);
                            g2.setColor(Color.RED);
                            captureWidget.draw(g2, stationary);
                            g2.dispose();
                        }
                        @Override public int getIconWidth() { return 16; }
                        @Override public int getIconHeight() { return 26; }
                    }, SwingConstants.CENTER);
            gbc.gridx = 1;
            ++gbc.gridy;
            statsPanel.add(widgetLabel, gbc);

            // Counters stay light grey showing 0 until their first increase, which switches to
            // these colours: green with black text for passes, red with white for failures.
            passCounters[i] = new CounterLabel(Color.GREEN, Color.BLACK);
            ++gbc.gridx;
            statsPanel.add(passCounters[i], gbc);

            failCounters[i] = new CounterLabel(Color.RED, Color.WHITE);
            ++gbc.gridx;
            statsPanel.add(failCounters[i], gbc);
        }
        gbc.ipadx = 0;

        // The spacer after the counter columns lands in column 4 on the last widget row, again
        // weighted 0.1.
        gbc.weightx = 0.1;
        ++gbc.gridx;
        gbc.insets = new Insets(0, 0, 0, 0);
        statsPanel.add(new JLabel(), gbc);


        // Weight 1.0 gives the benchmark column most of the spare width; the label spans rows 0
        // and 1 and the status spans rows 2 and 3.
        ++gbc.gridx;
        gbc.gridy = 0;
        gbc.weightx = 1.0;
        gbc.gridheight = 2;
        gbc.insets = new Insets(1, 8, 1, 8);
        statsPanel.add(benchmarkLabel, gbc);
        gbc.gridy += 2;
        statsPanel.add(benchmarkStatus, gbc);

        ++gbc.gridx;
        gbc.gridy = 0;
        gbc.weightx = 0.1;
        gbc.insets = new Insets(0, 0, 0, 0);
        statsPanel.add(new JLabel(), gbc);

        // The clock spans rows 2 and 3 next to the status label and takes no spare width.
        ++gbc.gridx;
        gbc.gridy = 2;
        gbc.gridheight = 2;
        gbc.weightx = 0.0;
        tickerLabel.setFont(TICKER_FONT);
        tickerLabel.setForeground(Color.DARK_GRAY);
        statsPanel.add(tickerLabel, gbc);

        ++gbc.gridx;
        gbc.gridy = 0;
        gbc.weightx = 0.1;
        gbc.insets = new Insets(0, 0, 0, 0);
        statsPanel.add(new JLabel(), gbc);


        frame.add(statsPanel, BorderLayout.SOUTH);


        // Opaque with the panel colour so the label blends in; it stays hidden until a result is
        // set.
        benchmarkLabel.setOpaque(true);
        benchmarkLabel.setBackground(STATS_PANEL_BACKGROUND);
        benchmarkLabel.setForeground(Color.GRAY);
        benchmarkLabel.setVisible(false);

        benchmarkStatus.setOpaque(true);
        benchmarkStatus.setBackground(STATS_PANEL_BACKGROUND);
        // The foreground equals the background, so the initial "BENCHMARK TEST PASSED" text takes
        // space but cannot be seen until a result colour is applied.
        benchmarkStatus.setForeground(STATS_PANEL_BACKGROUND);
        if (!GraphicsSettings.SIMPLIFIED_GRAPHICS) {
            benchmarkStatus.setFont(SwingAccess.fontWithTracking(
                    new Font(Font.SANS_SERIF, Font.BOLD, 16), 0.08));
        }

        // pack sizes the window from the preferred sizes, including the canvas's; a null reference
        // centres it on the screen.
        frame.pack();
        frame.setLocationRelativeTo(null);

        return frame;
    }

    /**
     * Begins simulation, launches a thread for collecting statistics,
     * and starts a {@link javax.swing.Timer}, for animation.
     */
    public void startSimulation() {
        // The simulation is started before the statistics thread, so the benchmark clock starts
        // after it.
        sim.start();

        // The statistics loop never returns normally, so the thread runs for the life of the
        // program.
        new Thread(this::runStatistics).start();

        // Timers and showing the frame are done in one task, so the first frame and the first
        // clock tick follow the same event queue.
        SwingUtilities.invokeLater(() -> {
            // Counts seconds since the GUI started; secs lives in the listener and changes only in
            // its callback, 75 seconds showing as 1:15.
            new Timer(1000, new ActionListener() {
                private int secs = 0;

                @Override
                public void actionPerformed(ActionEvent e) {
                    ++secs;
                    tickerLabel.setText(String.format("%d:%02d",
                                    secs / 60, secs % 60));
                }
            }).start();

            // Each tick asks only for the animated region to be repainted, not the whole canvas.
            new Timer(FRAME_MILLIS,
                e -> canvas.repaintAnimation()).start();
            frame.setVisible(true);
        });
    }

    /**
     * Expose the simulation's conveyor and its two tools to callers outside the view.
     */
    public Conveyor getConveyor() { return sim.conveyor; }

    public Tool getPressTool() { return sim.press; }

    public Tool getPaintTool() { return sim.painter; }

    /** Returns a gradient going from color0 to color1, with
     * gradient points bunched closer together towards the end of the
     * gradient.
     * @param color0 initial color
     * @param color1 final color
     * @param nPoints number of gradient points to use (gradient has 1 fewer segments)
     * @return fractions and colors of the gradient.
     */
    static GradientParams createRoundedGradient(Color color0, Color color1,
                                                int nPoints) {
        // Fractions are sin(t * pi / 2) for t evenly spaced from 0 to 1, so gaps shrink toward the
        // end: with 4 points, t = 0, 1/3, 2/3, 1 gives 0, 0.5, 0.866, 1. nPoints must be at least
        // 2 so that steps is nonzero.
        GradientParams params = new GradientParams();
        final int steps = nPoints - 1;

        params.colors = new Color[nPoints];
        params.fractions = new float[nPoints];

        for (int i = 0; i < nPoints; ++i) {
            double tt = (double) i / steps;
            params.fractions[i] = (float) Math.cos(
                        0.5 * Math.PI - tt * 0.5 * Math.PI);
            // The last point has t = 1, which interpolateColor returns as color1 exactly.
            params.colors[i] = interpolateColor(tt, color0, color1);
        }

        return params;
    }

    /** Returns a gradient which is a mirrored version of the
     *  input gradient around a center point. The fraction points
     *  will be weighted to be closer together toward the endpoints.
     * @param gradient input gradient.
     * @return mirrored gradient.
     */
    static GradientParams mirrorGradient(GradientParams gradient) {
        // The result has 2n - 1 points: the input reversed and squeezed into 0 to 0.5, then the
        // input squeezed into 0.5 to 1, so the input's first colour sits in the middle and its
        // last colour at both ends.
        final int nPointsInput = gradient.fractions.length;
        GradientParams mirroredParams = new GradientParams();
        mirroredParams.fractions = new float[nPointsInput * 2 - 1];
        mirroredParams.colors = new Color[nPointsInput * 2 - 1];
        for (int i = 0; i < nPointsInput; ++i) {
            // For input fractions 0, 0.7071, 1 the output is 0, 0.1464, 0.5, 0.8536, 1, with
            // colours c2, c1, c0, c1, c2.
            mirroredParams.fractions[i] = 0.5f -
                    0.5f * gradient.fractions[nPointsInput - i - 1];
            // The middle index n - 1 is written twice; the left-half write at i = n - 1 comes
            // last, and both put colors[0] there.
            mirroredParams.fractions[i + nPointsInput - 1] = 0.5f +
                    0.5f * gradient.fractions[i];
            mirroredParams.colors[i] = gradient.colors[nPointsInput - i - 1];
            mirroredParams.colors[i + nPointsInput - 1] = gradient.colors[i];
        }

        return mirroredParams;
    }

    // Weighted average of two colors, (1-t)*color1 + t*color2.
    // Returns color1 unchanged for t <= 0 and color2 unchanged
    // for t > 0.99.
    static Color interpolateColor(double t, Color color1, Color color2) {
        if (t > 0.99) {
            return color2;
        } else if (t <= 0) {
            return color1;
        } else {
            int r1 = color1.getRed();
            int g1 = color1.getGreen();
            int b1 = color1.getBlue();
            int a1 = color1.getAlpha();

            int r2 = color2.getRed();
            int g2 = color2.getGreen();
            int b2 = color2.getBlue();
            int a2 = color2.getAlpha();

            // Each channel is truncated toward zero: t = 0.5 between (0, 0, 0) and (200, 101, 51)
            // gives (100, 50, 25).
            return new Color((int) (r1 * (1 - t) + r2 * t),
                             (int) (g1 * (1 - t) + g2 * t),
                             (int) (b1 * (1 - t) + b2 * t),
                             (int) (a1 * (1 - t) + a2 * t));
        }
    }




    /**
     * Numeric label for one pass or fail cell; count changes on the statistics thread and is read
     * by total and by the Swing task, hence volatile.
     */
    private class CounterLabel extends JLabel {
        private volatile int count = 0;
        private final Color background;
        private final Color foreground;

        /**
         * Starts as a light grey 0 and takes the given colours only on the first increase; 40 by
         * 26 pixels preferred.
         */
        public CounterLabel(Color background, Color foreground) {
            super("0", SwingConstants.CENTER);

            this.background = background;
            this.foreground = foreground;

            setBackground(Color.LIGHT_GRAY);
            setOpaque(true);
            setFont(COUNTER_FONT);
            setPreferredSize(new Dimension(40, 26));
        }

        /**
         * The Swing task reads count when it runs, so after several quick increases it may show
         * the latest value more than once.
         */
        public void increase() {
            ++count;
            SwingUtilities.invokeLater(() -> {
                setBackground(background);
                setForeground(foreground);
                setText(Integer.toString(count));
            });
        }

        public int get() { return count; }
    }

    /**
     * Sum of all kinds' counts in one column.
     */
    private int total(CounterLabel[] counters) {
        return Arrays.stream(counters).mapToInt(CounterLabel::get).sum();
    }


    /**
     * Blocks on the conveyor for each completed item, credits it to its kind's pass or fail
     * counter, and once exactly BENCHMARK_COUNT have passed with no failures posts the timing
     * result to the Swing thread.
     */
    private void runStatistics() {
        final long start = System.currentTimeMillis();

        // A list view of the same values() order used to fill the counter arrays, so indexOf gives
        // the matching counter slot.
        final List<Widget> kinds = Arrays.asList(Widget.values());

        try {
            //noinspection InfiniteLoopStatement
            while (true) {
                // Blocks until the conveyor hands over a finished item; an interruption turns into
                // an Error that ends this thread.
                final WidgetView item = sim.conveyor.awaitNextCompletedItem();
                CounterLabel[] column = item.isOk() ? passCounters : failCounters;
                column[kinds.indexOf(item.kind)].increase();

                final int passed = total(passCounters);
                final int failed = total(failCounters);
                // Besides having no failures, this requires at least one pass of the first Widget
                // kind; it only controls whether the timing label becomes visible.
                final boolean benchmarkPassed = (failed == 0) && (passCounters[0].get() > 0);

                // If all required items have been processed OK, show benchmark result:
                //
                if (passed == BENCHMARK_COUNT && failed == 0) {
                    // Measured from the start of this thread, which begins just after the
                    // simulation.
                    final long elapsed = System.currentTimeMillis() - start;
                    final boolean fastEnough = elapsed <= BENCHMARK_TIME;
                    SwingUtilities.invokeLater(() -> {
                        // With 12340 ms elapsed and a 13750 ms limit the full-mode text is "10
                        // widgets in 12.34s  (requirement: 13.75s)"; Locale.US fixes the decimal
                        // point.
                        String bStr =
                            GraphicsSettings.SIMPLIFIED_GRAPHICS ?
                                    "%s widgets in %5.2fs (max: %.1fs)" :
                                    "%s widgets in %5.2fs  (requirement: %.2fs)";
                        benchmarkLabel.setVisible(benchmarkPassed);
                        benchmarkLabel.setText(
                                String.format(Locale.US,
                                        bStr,
                                        BENCHMARK_COUNT,
                                        elapsed / 1000.0,
                                        BENCHMARK_TIME / 1000.0));

                        // Green with black text reveals the "BENCHMARK TEST PASSED" text already
                        // on the label.
                        if (fastEnough) {
                            benchmarkStatus.setBackground(Color.GREEN);
                            benchmarkStatus.setForeground(Color.BLACK);
                        } else {
                            benchmarkStatus.setBackground(Color.RED);
                            benchmarkStatus.setForeground(Color.WHITE);
                            // The preferred size is pinned to the current size before the shorter
                            // text is set, so the cell does not shrink.
                            benchmarkStatus.setPreferredSize(benchmarkStatus.getSize());
                            benchmarkStatus.setText("TOO SLOW");
                            // Every 500 ms the colours are swapped, making the label blink red and
                            // white; the timer is never stopped.
                            new Timer(500,
                                    event -> {
                                        Color o = benchmarkStatus.getBackground();
                                        benchmarkStatus.setBackground(
                                                benchmarkStatus.getForeground());
                                        benchmarkStatus.setForeground(o);
                                    }).start();
                        }
                    });
                }
            }
        } catch (InterruptedException e) {
            throw new Error(e);
        }
    }





    /**
     * Y of both wheel hubs; also the pivot for the half-turn that draws the lower belt run.
     */
    private static final int WHEEL_MARK_CENTER_Y = 132;

    /**
     * sqrt(24^2 - 22^2) = sqrt(92), about 9.59: the x offset of the first belt mark from the left
     * edge.
     */
    private static final double BELT_MARK_MIN_X =
            Math.sqrt( 24.0 * 24.0 - Math.pow(22.0, 2.0));


    /** Colors used throughout the view. */
    private static final Color TRANSPARENT = new Color(1f, 0f, 0f, 0f);

    /**
     * Metal tones used for the press, the gun halves and the wheel hubs, bright in highlights and
     * dark in shadow.
     */
    private static final Color TOOL_METAL = new Color(160, 160, 180);
    private static final Color TOOL_METAL_BRIGHT = new Color(220, 220, 242);
    private static final Color TOOL_METAL_DARK = new Color(150, 150, 172);

    /**
     * Colour of the two belt rails drawn in the background.
     */
    private static final Color LU_WARM_GREY = new Color(191, 184, 175);

    private static final Color FACTORY_BACKGROUND = Color.WHITE;
    private static final Color WHEEL_COLOR = TOOL_METAL;



    /**
     * Spray fragment created by the simulation for each drop; it keeps its own random translucent
     * paint colour and is drawn stretched by its vertical speed.
     */
    private static class PaintDrop extends Debris.Fragment {
        private final Color color;
        private static final double MIN_ANGLE = 0.125 * Math.PI;

        /**
         * A teardrop pointing up: a point at (0, -3) joined to the lower half of a circle of
         * radius 1 centred at (0, 1).
         */
        private static final Shape PAINT_DROP_SHAPE = new Path2D.Double() {{
            moveTo(0, -3);
            append(new Arc2D.Double(-1, 0, 2, 2, 180, 180, Arc2D.CHORD), true);
            closePath();
        }};

        private PaintDrop(double speed) {
            // x starts within 11 units of 345, the painter's centre, and y at 108; the third
            // argument is a random value within 15 of zero minus 0.3 times the belt speed, and the
            // fourth runs from -150 to 0, squaring the random number to favour small values.
            super(345.0 + 22 * (Math.random() - 0.5),
                    108.0, 30 * (Math.random() - 0.5) - 0.3 * speed,
                -150 * Math.pow(Math.random(), 2), 0, 0);
            // The shared paint colour with a random alpha between 0.1 and 0.3.
            color = new Color(
                WidgetView.PAINT_COLOR.getRed() / 255.0f,
                WidgetView.PAINT_COLOR.getGreen() / 255.0f,
                WidgetView.PAINT_COLOR.getBlue() / 255.0f,
                (float) (0.1 + 0.2 * Math.random()));
        }

        @Override
        public void draw(Graphics2D g) {
            // The transform is left changed; paintComponent restores it after each fragment.
            g.translate(x, y);
            // The drop's vertical size follows sin(angle), with magnitude kept at least sin(pi /
            // 8) and the sign of vy: vy = -50 gives about -0.71 (flipped and squashed), vy = -5 is
            // clamped to about -0.38.
            final double angle = Math.atan2(vy, 50.0);

            g.scale(1.0, Math.sin(
                    Math.max(Math.abs(angle), MIN_ANGLE) * Math.signum(angle)));

            g.setColor(color);
            g.fill(PAINT_DROP_SHAPE);
        }
    }

    /**
     * Logical canvas size; all drawing uses these units and is scaled by scale, the height being
     * 124 simplified and 164 otherwise.
     */
    private static final int CANVAS_WIDTH = 440;
    private static final int CANVAS_HEIGHT = GraphicsSettings.SIMPLIFIED_GRAPHICS ?
            FACTORY_REDUCED_HEIGHT : FACTORY_REDUCED_HEIGHT + 40;

    /**
     * Logical-to-pixel factor, set by updateScaleFactor and read by painting and by both
     * repaint-region methods.
     */
    private double scale = 1.0;
    /**
     * Clip in logical units, reapplied after each item and fragment because their drawing may
     * change the clip.
     */
    private static final Shape DEFAULT_CLIP = new Rectangle2D.Double(
            0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);

    /**
     * The canvas keeps a VolatileImage of the static parts (gun halves, retracted piston, tool
     * boxes, rails, wheel rims and hubs) at the panel's pixel size and draws the moving parts over
     * it each frame.
     */
    private class FactoryCanvas extends JPanel {
        private final Path2D paintShapeLeft = new Path2D.Double();
        private final Path2D paintShapeRight = new Path2D.Double();
        private final Path2D paintSprayShape = new Path2D.Double();
        private final Path2D toolBoxShape = new Path2D.Double();
        private final Path2D pressShape = new Path2D.Double();

        private final float PAINT_GRADIENT_RADIUS = 50;
        private final Paint pressPistonPaint;
        private final Paint pressHeadPaintRadial;
        private final Paint pressHeadPaintLinear;
        /**
         * Radial gradients centred 50 units either side of x 345: the left half spans distances 45
         * to 50 from (295, 30), fractions 0.9 to 1, so it turns bright only at its right edge; the
         * right half mirrors this, so both are brightest at the seam.
         */
        private final Paint PAINT_GUN_PAINT_LEFT = GraphicsSettings.SIMPLIFIED_GRAPHICS ?
            TOOL_METAL_DARK :
            new RadialGradientPaint(295f, 30f, PAINT_GRADIENT_RADIUS,
                new float[] { 0.0f, 0.93f, 1.0f },
                new Color[] { TOOL_METAL_DARK, TOOL_METAL_DARK, TOOL_METAL_BRIGHT });
        private final Paint PAINT_GUN_PAINT_RIGHT = GraphicsSettings.SIMPLIFIED_GRAPHICS ?
            TOOL_METAL_DARK :
            new RadialGradientPaint(395f, 30f, PAINT_GRADIENT_RADIUS,
                new float[] { 0f, 0.93f, 1f },
                new Color[] { TOOL_METAL_DARK, TOOL_METAL_DARK, TOOL_METAL_BRIGHT });

        /**
         * Rebuilt by paintComponent when missing, the wrong size, incompatible or restored, or
         * when backgroundNeedsRedrawing is true; renderBackground clears the flag.
         */
        private VolatileImage background;
        private boolean backgroundNeedsRedrawing;


        /**
         * Brackets each paintComponent call with beginFrame and endFrame.
         */
        private final GraphicsInstrumentation instrumentation =
                new GraphicsInstrumentation("FactoryCanvas");

        /**
         * The preferred size is doubled outside simplified mode, 880 by 328 instead of 440 by 124,
         * which sets the initial scale to 2.
         */
        private FactoryCanvas(JFrame frame) {
            setPreferredSize(
                new Dimension(GraphicsSettings.SIMPLIFIED_GRAPHICS ?
                    CANVAS_WIDTH : 2 * CANVAS_WIDTH,
                    GraphicsSettings.SIMPLIFIED_GRAPHICS ?
                        CANVAS_HEIGHT : 2 * CANVAS_HEIGHT));
            setBackground(Color.WHITE);

            if (GraphicsSettings.SIMPLIFIED_GRAPHICS) {
                // Simplified graphics paint the whole press in one flat metal colour.
                pressPistonPaint = pressHeadPaintRadial = pressHeadPaintLinear = TOOL_METAL_DARK;
            } else {
                // Press piston
                GradientParams pistonParams = mirrorGradient(
                    createRoundedGradient(TOOL_METAL_BRIGHT, TOOL_METAL_DARK, 3));
                // The piston's x range 92 to 98 matches its 6-unit-wide rectangles, so the
                // mirrored gradient is brightest at x 95 and darkest at both sides.
                pressPistonPaint = new LinearGradientPaint(92, 0, 98, 0,
                    pistonParams.fractions, pistonParams.colors);

                // Press head
                GradientParams headParams = createRoundedGradient(
                        TOOL_METAL_BRIGHT, TOOL_METAL_DARK, 4);
                GradientParams linearHeadParams = mirrorGradient(headParams);
                // Head paints are in head-local coordinates, centred on x 0 with the base at y 0;
                // the linear gradient spans the 32-unit head width.
                pressHeadPaintLinear = new LinearGradientPaint(-16, 0, 16, 0,
                    linearHeadParams.fractions, linearHeadParams.colors);
                pressHeadPaintRadial = new RadialGradientPaint(0f, -4f, PRESS_HEAD_WIDTH / 2f,
                    headParams.fractions, headParams.colors);
            }

            // The left half runs to 345.1 while the right starts at 345, so the halves overlap by
            // 0.1 and no gap shows at the seam; the quad curves give each half a concave outer
            // side.
            paintShapeLeft.moveTo(340, 20);
            paintShapeLeft.quadTo(343, 32, 340, 42);
            paintShapeLeft.lineTo(345.1, 42);
            paintShapeLeft.lineTo(345.1, 20);
            paintShapeLeft.closePath();

            paintShapeRight.moveTo(345.0, 20);
            paintShapeRight.lineTo(345.0, 42);
            paintShapeRight.lineTo(350, 42);
            paintShapeRight.quadTo(347, 32, 350, 20);
            paintShapeRight.closePath();

            // A wedge from the nozzle (x 342 to 348 at y 42) to the chord of a circle of radius 25
            // around (345, 42) between 250 and 290 degrees, so it points straight down.
            paintSprayShape.moveTo(348, 42);
            paintSprayShape.lineTo(342, 42);
            paintSprayShape.append(
                new Arc2D.Double(
                    320, 17, 50, 50, 250, 40, Arc2D.CHORD),
                true);
            paintSprayShape.closePath();

            toolBoxShape.moveTo(0, 0);
            toolBoxShape.append(
                new Arc2D.Double(0, 16, 4, 4, 180, 90, Arc2D.OPEN),
                true);
            toolBoxShape.append(
                new Arc2D.Double(56, 16, 4, 4, 270, 90, Arc2D.OPEN),
                true);
            toolBoxShape.lineTo(60, 0);
            toolBoxShape.closePath();

            // Head dome in head-local coordinates: two elliptical quarter arcs (13 by 8 radii,
            // centres 6 units apart) rising from y -4 at x -16 and x 16 to a flat top at y -12,
            // over a base line at y -3.9 that meets the band drawn at y -4 to 0.
            pressShape.append(new Arc2D.Double(-16, -12, 26, 16, 90, 90, Arc2D.OPEN), false);
            pressShape.lineTo(-16, -3.9);
            pressShape.lineTo(16, -3.9);
            pressShape.append(new Arc2D.Double(-10, -12, 26, 16, 0, 90, Arc2D.OPEN), true);
            pressShape.closePath();

            // A resize recomputes the scale and repaints everything; paintComponent then sees the
            // size mismatch and rebuilds the background.
            addComponentListener(new ComponentAdapter() {
                @Override
                public void componentResized(ComponentEvent e) {
                    updateScaleFactor(getWidth(), getHeight());
                    repaint();
                }
            });
        }

        /**
         * Draws the belt marks shifted by the conveyor position and the spokes of the left wheel
         * turned by the wheel angle; called a second time under a half-turn it draws the lower run
         * and the right wheel. The transform is left changed for the caller to restore.
         */
        private void drawBoltsAndBeltMarks(Graphics2D g) {
            g.setColor(FACTORY_BACKGROUND);

            // Java's % keeps the sign, so position 47.5 gives 7.5 and a negative position gives a
            // negative offset.
            final double offset =
                FactoryView.this.sim.conveyor.getPosition() % BELT_MARK_DISTANCE;

            // Anti-aliasing off keeps the 2 by 1 marks crisp.
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                               RenderingHints.VALUE_ANTIALIAS_OFF);

            g.translate(offset + BELT_MARK_MIN_X, 0);

            // With offset 0: (440 - 19.18 - 0 - 2) / 19 is about 22.04, so 22 marks are drawn.
            final int bound =
                (int) ((CANVAS_WIDTH - 2 * BELT_MARK_MIN_X - offset - 2) /
                            (BELT_MARK_DISTANCE - 1));

            for (int i = 0; i < bound; ++i) {
                g.fillRect(i * BELT_MARK_DISTANCE, SENSOR_Y - 5, 2, 1);
            }

            if (!GraphicsSettings.SIMPLIFIED_GRAPHICS) {
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);
            }

            // Undoes the mark shift and moves the origin to the left wheel hub at (0, 132).
            g.translate(-offset - BELT_MARK_MIN_X, WHEEL_MARK_CENTER_Y);
            g.rotate(FactoryView.this.sim.conveyor.getWheelAngle());

            g.setColor(WHEEL_COLOR);

            // Six 10 by 2 spokes from radius 6 to 16; the fixed pi / 3 turn covers a full circle
            // only while the spoke count stays 6.
            for (int i = 0; i < CONVEYOR_WHEEL_NBR_SPOKES; ++i) {
                g.fillRect(6, -1, 10, 2);
                g.rotate(Math.PI / 3.0);
            }
        }

        /**
         * Draws one tool box centred on x, 60 wide and 20 tall: gradient-darkened side and bottom
         * edges, quarter-disc corners of radius 4 * sqrt(2) (about 5.66) and a dark indicator
         * hole.
         */
        private void drawTool(Graphics2D g, int x) {
            final Color BOLT_COLOR = Color.DARK_GRAY;
            final Color BOX_COLOR = Color.GRAY;

            final double roundRadiusDiagon = TOOL_BOX_ROUNDING * Math.sqrt(2);
            final int nGradientPoints = 8;
            final GradientParams boxParams =
               createRoundedGradient(BOX_COLOR, BOLT_COLOR, nGradientPoints);
            // About 0.414 - 0.143 = 0.271: the inner share of each corner radius that stays the
            // plain box colour before the rounded gradient starts.
            final float innerFract = (float) (Math.sqrt(2) - 1 -
                    1f / (nGradientPoints - 1));
            final float[] cornerFract = new float[nGradientPoints + 1];
            final Color[] cornerColor = new Color[nGradientPoints + 1];
            // Shifts the box gradient up one slot and compresses it into innerFract..1, so slot 0
            // can hold a solid-colour stop at fraction 0.
            for (int i = nGradientPoints; i > 0; --i) {
                cornerColor[i] = boxParams.colors[i - 1];
                cornerFract[i] = innerFract + (1 - innerFract) *
                                              boxParams.fractions[i - 1];
            }
            cornerColor[0] = boxParams.colors[0];
            cornerFract[0] = 0;

            // Flat colour used for every fill that follows, since the gradient paints are skipped.
            if (GraphicsSettings.SIMPLIFIED_GRAPHICS) {
                g.setColor(TOOL_METAL_DARK);
            }

            // Edges
            if (!GraphicsSettings.SIMPLIFIED_GRAPHICS) {
                g.setPaint(new LinearGradientPaint(
                        x - TOOL_BOX_WIDTH / 2 + TOOL_BOX_ROUNDING,
                        0, x - TOOL_BOX_WIDTH / 2,
                        0, boxParams.fractions, boxParams.colors));
            }
            // The body fill spans x - 30 to x + 27 and y 0 to about 14.84; the gradient (no
            // cycling) keeps the box colour from x - 26 inward and darkens only the last 4 units
            // on the left.
            g.fill(new Rectangle2D.Double(
                x - TOOL_BOX_WIDTH / 2, 0, TOOL_BOX_WIDTH - TOOL_BOX_ROUNDING + 1,
                TOOL_BOX_HEIGHT - roundRadiusDiagon + 0.5));

            if (!GraphicsSettings.SIMPLIFIED_GRAPHICS) {
                g.setPaint(new LinearGradientPaint(
                        x + TOOL_BOX_WIDTH / 2 - TOOL_BOX_ROUNDING, 0,
                        x + TOOL_BOX_WIDTH / 2, 0, boxParams.fractions,
                        boxParams.colors));
            }
            // Right edge strip from x + 26 to x + 30, darkening outward.
            g.fill(new Rectangle2D.Double(
                x + TOOL_BOX_WIDTH / 2 - TOOL_BOX_ROUNDING, 0,
                TOOL_BOX_ROUNDING,
                TOOL_BOX_HEIGHT - roundRadiusDiagon + 0.5));
            if (!GraphicsSettings.SIMPLIFIED_GRAPHICS) {
                g.setPaint(new LinearGradientPaint(
                        0, TOOL_BOX_HEIGHT - TOOL_BOX_ROUNDING,
                        0, TOOL_BOX_HEIGHT, boxParams.fractions,
                        boxParams.colors));
            }
            // Bottom strip from about y 13.34 to 20 between the corners, darkening toward y 20 by
            // the vertical gradient from y 16.
            g.fill(new Rectangle2D.Double(
                x - TOOL_BOX_WIDTH / 2 + roundRadiusDiagon - 0.5,
                TOOL_BOX_HEIGHT - roundRadiusDiagon - 1,
                TOOL_BOX_WIDTH - 2 * roundRadiusDiagon + 1,
                roundRadiusDiagon + 1));

            // Bottom corners
            if (!GraphicsSettings.SIMPLIFIED_GRAPHICS) {
                g.setPaint(new RadialGradientPaint(
                        (float) (x - TOOL_BOX_WIDTH / 2 + roundRadiusDiagon),
                        (float) (TOOL_BOX_HEIGHT - roundRadiusDiagon),
                        (float) roundRadiusDiagon,
                        cornerFract, cornerColor));
            }
            // Bottom-left quarter disc centred at (x - 24.34, 14.34), 180 to 270 degrees; the
            // right one below uses 270 to 360 around (x + 24.34, 14.34).
            g.fill(new Arc2D.Double(
                x - TOOL_BOX_WIDTH / 2,
                TOOL_BOX_HEIGHT - 2 * roundRadiusDiagon,
                2 * roundRadiusDiagon,
                2 * roundRadiusDiagon, 180, 90, Arc2D.PIE));
            if (!GraphicsSettings.SIMPLIFIED_GRAPHICS) {
                g.setPaint(new RadialGradientPaint(
                        (float) (x + TOOL_BOX_WIDTH / 2 - roundRadiusDiagon),
                        (float) (TOOL_BOX_HEIGHT - roundRadiusDiagon),
                        (float) roundRadiusDiagon,
                        cornerFract, cornerColor));
            }
            g.fill(new Arc2D.Double(
                x + TOOL_BOX_WIDTH / 2 - 2 * roundRadiusDiagon,
                TOOL_BOX_HEIGHT - 2 * roundRadiusDiagon,
                2 * roundRadiusDiagon,
                2 * roundRadiusDiagon, 270, 90, Arc2D.PIE));


            // Hole of diameter 8 centred at (x, 8); the green active dots drawn in paintComponent
            // sit inside it.
            g.setColor(Color.DARK_GRAY);
            g.fillOval(x - TOOL_INDICATOR_RADIUS - 1,
                4,
                2 * TOOL_INDICATOR_RADIUS + 2,
                2 * TOOL_INDICATOR_RADIUS + 2);
        }

        /**
         * Draws the cached background in device pixels, then scales to logical units and draws the
         * belt marks and wheels, items, debris, the press at its current position, and the
         * indicators and spray of active tools.
         */
        @Override
        public void paintComponent(Graphics g) {
            instrumentation.beginFrame();
            Graphics2D g2 = (Graphics2D)g;

            do {
                final int w = getWidth();
                final int h = getHeight();

                // Create background if needed
                final int status = (background == null) ?
                    VolatileImage.IMAGE_INCOMPATIBLE :
                    background.validate(getGraphicsConfiguration());

                // The image is kept at the panel's pixel size, so any resize forces a new one.
                if (status == VolatileImage.IMAGE_INCOMPATIBLE ||
                    background.getWidth() != w ||
                    background.getHeight() != h) {
                    background = createVolatileImage(w, h);
                    renderBackground(w, h);
                } else if (status == VolatileImage.IMAGE_RESTORED ||
                           backgroundNeedsRedrawing) {
                    renderBackground(w, h);
                }

                // The draw is repeated if the image's contents were lost during it.
                g2.drawImage(background, 0, 0, this);
            } while(background.contentsLost());

            // Scaling comes after the background draw because the background is already at pixel
            // size.
            g2.scale(scale, scale);
            g2.clip(DEFAULT_CLIP);

            // Rendering hints
            g2.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
                    RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
            g2.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING,
                    RenderingHints.VALUE_COLOR_RENDER_SPEED);
            g2.setRenderingHint(RenderingHints.KEY_RENDERING,
                    RenderingHints.VALUE_RENDER_SPEED);
            g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,
                    RenderingHints.VALUE_STROKE_PURE);

            if (!GraphicsSettings.SIMPLIFIED_GRAPHICS) {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);
                final AffineTransform transform = g2.getTransform(); // saved

                drawBoltsAndBeltMarks(g2);

                g2.setTransform(transform);
                // A half-turn about (220, 132) maps the left wheel to (440, 132) and the upper
                // marks at y 111 to y 153, running the opposite way.
                g2.rotate(Math.PI, CANVAS_WIDTH / 2.0, WHEEL_MARK_CENTER_Y);

                drawBoltsAndBeltMarks(g2);

                g2.setTransform(transform);
            }

            final AffineTransform transform = g2.getTransform(); // saved

            // Each item may change the transform and clip, so both are reset before the next.
            for (WidgetView item :
                 FactoryView.this.sim.conveyor.currentItems()) {

                item.draw(g2, FactoryView.this.sim.conveyor.dynamics);
                g2.setTransform(transform);
                g2.setClip(DEFAULT_CLIP);
            }

            if (!GraphicsSettings.SIMPLIFIED_GRAPHICS) {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_OFF);

                // Debris is drawn without anti-aliasing for speed and only outside simplified
                // mode.
                for (Debris.Fragment fragment :
                        FactoryView.this.sim.debris) {
                    fragment.draw(g2);
                    g2.setTransform(transform);
                    g2.setClip(DEFAULT_CLIP);
                }

                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);
            }

            final double pressPosition =
                    FactoryView.this.sim.press.position();
            g2.setColor(Color.LIGHT_GRAY);

            // The extension below the retracted piston starts at y 56; position 20 gives height
            // ceil(9) = 9, reaching y 65, where the head dome begins.
            if (pressPosition >= PRESS_HEAD_HEIGHT) {
                g2.setPaint(pressPistonPaint);
                g2.fillRect(
                    92,
                    56,
                    6,
                    (int) Math.ceil(pressPosition - PRESS_HEAD_HEIGHT + 1));
            }

            // The head base sits at position + 57, which at position 0 is the end of the 20 to 57
            // retracted piston in the background; the dome rises 12 above it.
            g2.translate(95.0, pressPosition +
                                  TOOL_BOX_HEIGHT + PRESS_RETRACTED_PISTON_LENGTH + PRESS_HEAD_HEIGHT);

            g2.setPaint(pressHeadPaintRadial);
            g2.fill(pressShape);

            g2.setPaint(pressHeadPaintLinear);
            g2.fillRect(-PRESS_HEAD_WIDTH / 2, -4, PRESS_HEAD_WIDTH, 4);
            g2.setTransform(transform);

            // Green dot of 6 centred at (95, 8), the area repaintToolIndicator(95.0) refreshes.
            if (FactoryView.this.sim.press.isActive()) {
                g2.setColor(Color.GREEN);
                g2.fillOval(92, 5, 6,6);
            }

            if (FactoryView.this.sim.painter.isActive()) {
                // Alpha pulses between 0.7 and 1.0 with period 200 / SIMULATION_RATE ms, 200 ms at
                // rate 1.
                Color color = new Color(
                    WidgetView.PAINT_COLOR.getRed() / 255.0f,
                    WidgetView.PAINT_COLOR.getGreen() / 255.0f,
                    WidgetView.PAINT_COLOR.getBlue() / 255.0f,
                    (float) (0.85 + 0.15 * Math.sin(2 * Math.PI *
                                GraphicsSettings.SIMULATION_RATE *
                            System.currentTimeMillis() / 200.0)));

                // The gradient from (345, 15) out to radius 54 fades the spray to transparent at
                // its tip.
                g2.setPaint(GraphicsSettings.SIMPLIFIED_GRAPHICS ? color :
                        new RadialGradientPaint(
                            345f, 15f, 54,
                            new float[] {0, 1},
                            new Color[] {color, TRANSPARENT}));
                g2.fill(paintSprayShape);

                g2.setColor(Color.GREEN);
                g2.fillOval(342, 5, 6,6);
            }

            instrumentation.endFrame();
        }

        /**
         * Repaints from logical y 42 to the bottom across the full width, with a pixel or two of
         * slack for truncation; at scale 2 that is y 84, width 881, height 246.
         */
        public void repaintAnimation() {
            repaint(
                0,
                (int) (scale * (TOOL_TOTAL_HEIGHT)),
                (int) (scale * CANVAS_WIDTH) + 1,
                (int) (scale * (CANVAS_HEIGHT - TOOL_TOTAL_HEIGHT)) + 2);
        }

        /**
         * Covers a 6-unit square starting at (toolX - 3, 5); at scale 2 and toolX 95 it is x 184,
         * y 10, 14 by 14 pixels.
         */
        public void repaintToolIndicator(double toolX) {
            repaint(
                (int) (scale * (toolX - TOOL_INDICATOR_RADIUS)),
                (int) (scale * 5),
                (int) (scale * (2 * TOOL_INDICATOR_RADIUS)) + 2,
                (int)  (scale * (2 * TOOL_INDICATOR_RADIUS)) + 2);
        }

        /**
         * Updates the scaling factor used to convert the canvas coordinates to
         * screen coordinates.
         *
         * @param widgetWidth current width of the canvas
         * @param widgetHeight current height of the canvas
         */
        private void updateScaleFactor(int widgetWidth, int widgetHeight) {
            // An 880 by 328 panel gives 2 and 2; at 1000 by 328 the result is min(2.27, 2) = 2,
            // leaving the extra width blank at the right.
            double scaleX = widgetWidth / (double) CANVAS_WIDTH;
            double scaleY = widgetHeight / (double) CANVAS_HEIGHT;

            // choose common factor to avoid stretching the image
            scale = Math.min(scaleX, scaleY);
            // hard coded minimum scale
            scale = Math.max(scale, 0.1f);
        }

        /**
         * Renders the static parts into the volatile image, recreating it if it is incompatible
         * and repeating until its contents survive.
         */
        private void renderBackground(int w, int h) {
            do {
                if(background.validate(getGraphicsConfiguration()) ==
                   VolatileImage.IMAGE_INCOMPATIBLE) {

                    background = createVolatileImage(w, h);
                }

                // Recomputed here because the background may be rendered before any resize event
                // has set the scale.
                updateScaleFactor(w, h);

                Graphics2D g2 = background.createGraphics();

                // Clears the whole image in pixels before scaling, so areas beyond the logical
                // canvas are also white.
                g2.setColor(FACTORY_BACKGROUND);
                g2.fillRect(0, 0, w, h);

                g2.scale(scale, scale);

                g2.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
                                    RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                    RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING,
                                    RenderingHints.VALUE_COLOR_RENDER_SPEED);
                g2.setRenderingHint(RenderingHints.KEY_DITHERING,
                                    RenderingHints.VALUE_DITHER_DISABLE);
                g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
                                    RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
                g2.setRenderingHint(RenderingHints.KEY_RENDERING,
                                    RenderingHints.VALUE_RENDER_SPEED);
                g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,
                                    RenderingHints.VALUE_STROKE_PURE);

                // Retracted piston from y 20 to 57, covering the gap between the tool box and the
                // press head.
                g2.setPaint(pressPistonPaint);
                g2.fillRect(92, 20, 6, 37);

                g2.setPaint(PAINT_GUN_PAINT_LEFT);
                g2.fill(paintShapeLeft);

                g2.setPaint(PAINT_GUN_PAINT_RIGHT);
                g2.fill(paintShapeRight);

                g2.setColor(Color.DARK_GRAY);
                // Tool boxes at x 95 and 345, the same centres used for the indicator dots and
                // repaint regions.
                drawTool(g2, 95);
                drawTool(g2, 345);

                g2.setColor(LU_WARM_GREY);
                // Rails at y 108 to 112 and 152 to 156.
                g2.fillRect( 0,  SENSOR_Y - 8,  CANVAS_WIDTH, 4);
                g2.fillRect( 0,  SENSOR_Y + 36, CANVAS_WIDTH, 4);

                if (!GraphicsSettings.SIMPLIFIED_GRAPHICS) {
                    g2.setColor(Color.GRAY);
                    // Gray half discs of radius 22 around (0, 132) and (440, 132), each facing
                    // into the canvas; the white radius-16 halves below cut them into rims 6 units
                    // wide.
                    g2.fillArc(-22, SENSOR_Y - 6, 44,
                            44, 270, 180);
                    g2.fillArc(418, SENSOR_Y - 6, 44,
                            44, 90, 180);

                    g2.setColor(FACTORY_BACKGROUND);
                    g2.fillArc(-16, SENSOR_Y, 32,
                            32, 270, 180);
                    g2.fillArc(424, SENSOR_Y, 32,
                            32, 90, 180);

                    // CONVEYOR_WHEEL_RIM also sets the gradient's point count here: 6 points from
                    // bright at the hub centre to dark at radius 6.
                    GradientParams gradient = FactoryView.createRoundedGradient(
                            TOOL_METAL_BRIGHT, TOOL_METAL_DARK, CONVEYOR_WHEEL_RIM);
                    g2.setPaint(new RadialGradientPaint(
                            0, WHEEL_MARK_CENTER_Y, CONVEYOR_WHEEL_HUB_RADIUS,
                            gradient.fractions, gradient.colors));
                    g2.fillArc(-CONVEYOR_WHEEL_HUB_RADIUS, WHEEL_MARK_CENTER_Y - CONVEYOR_WHEEL_HUB_RADIUS,
                            CONVEYOR_WHEEL_HUB_RADIUS * 2,
                            CONVEYOR_WHEEL_HUB_RADIUS * 2, 270, 180);
                    g2.setPaint(new RadialGradientPaint(
                            CANVAS_WIDTH, WHEEL_MARK_CENTER_Y,
                            CONVEYOR_WHEEL_HUB_RADIUS,
                            gradient.fractions, gradient.colors));
                    g2.fillArc(CANVAS_WIDTH - CONVEYOR_WHEEL_HUB_RADIUS, WHEEL_MARK_CENTER_Y - CONVEYOR_WHEEL_HUB_RADIUS, CONVEYOR_WHEEL_HUB_RADIUS * 2,
                            CONVEYOR_WHEEL_HUB_RADIUS * 2, 90, 180);
                }

                g2.dispose();
                // Cleared before the loop check, so a retry after lost contents renders again
                // regardless.
                backgroundNeedsRedrawing = false;
            } while (background.contentsLost());

        }
    }

    /**
     * Utility class for gradients.
     */
    static class GradientParams {
        /**
         * Parallel arrays of equal length: fractions rise from 0 to 1 as produced by
         * createRoundedGradient or mirrorGradient, and colors holds the colour at each fraction.
         */
        float[] fractions;
        Color[] colors;
    }

}
