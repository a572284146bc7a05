/*
 * When GRAPHICS_INSTRUMENTATION_PERIODS is non-null, measures drawing cost and graphs it in one
 * window shared by every instance. The first instance builds that window. Its top row holds a
 * CPU-load graph of the Swing timer thread, sampled every first-period milliseconds. Each instance
 * given a subject adds its own column of histogram panels, one per period. Callers bracket every
 * drawn frame with beginFrame and endFrame, which time it in thread CPU time when the JVM allows
 * and in wall time otherwise. The panels keep only samples from their last period, and on each
 * repaint they mark the median and 95th-percentile slots.
 */
package se.evsavia.cs.util;

import static java.awt.Color.BLACK;
import static java.awt.Color.LIGHT_GRAY;
import static java.awt.Color.PINK;
import static se.evsavia.cs.util.GraphicsSettings.GRAPHICS_INSTRUMENTATION_PERIODS;
import static se.evsavia.cs.util.SwingAccess.verticallyAlignedStringY;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.Timer;
import javax.swing.WindowConstants;

/**
 * Code for measuring and visualizing time taken to draw frames.
 */
public class GraphicsInstrumentation {
    /** Maximum measured duration in milliseconds before clamping. */
    private static final int MAX_MILLIS = 24;
    private static final int BARS_PER_MILLIS = 10;
    private static final int BAR_WIDTH = 3;
    private static final int WINDOW_DEFAULT_WIDTH = 500;
    final static Dimension PANEL_SIZE = new Dimension(
        750,
        300);
    private static final int EDT_FRAME_LABEL_WIDTH = 30;
    /**
     * This is the number of 3-pixel bars that fit left of the percent labels: (750 - 30) / 3 =
     * 240.
     */
    private static final int EDT_FRAME_MAX_NBR_SAMPLES = (PANEL_SIZE.width - EDT_FRAME_LABEL_WIDTH) / BAR_WIDTH;
    /**
     * Holds the panels of every instance so the single timer can repaint them together; panels
     * holds only this instance's own.
     */
    private static final List<StatisticsPanel> allPanels = new ArrayList<>();
    private final List<StatisticsPanel> panels = new ArrayList<>();
    private static final ThreadMXBean bean = ManagementFactory.getThreadMXBean();
    private final boolean measuringThreadTime;
    /**
     * The grid is shared by all instances and created on first use; gridX gives each subject the
     * next free column.
     */
    private static Container grid;
    private static int gridX = 1;
    /**
     * These constraints are shared and changed by every constructor call, so each placement sets
     * again every field it relies on.
     */
    private final static GridBagConstraints constraints = new GridBagConstraints();

    private static JPanel createFrame() {
        final var frame = new JFrame("Graphics measurements");

        final EdtLoadPanel edtPanel = new EdtLoadPanel();

        final JPanel grid = new JPanel(new GridBagLayout());
        frame.add(grid, BorderLayout.CENTER);
        constraints.gridy = 1;
        constraints.gridx = 1;
        constraints.weightx = 1;
        constraints.weighty = 1;
        constraints.fill = GridBagConstraints.BOTH;
        // The wide span lets the load graph stretch over all subject columns below it.
        constraints.gridwidth = 100;
        grid.add(edtPanel, constraints);

        final var updPeriodMillis = GRAPHICS_INSTRUMENTATION_PERIODS[0];

        // A Swing Timer fires on the event dispatch thread, so addSample measures that thread's
        // CPU time. The first period also serves as the interval in ms.
        new Timer(updPeriodMillis, e -> {
            allPanels.forEach(Component::repaint);
            edtPanel.addSample();
        }).start();

        frame.setPreferredSize(new Dimension(WINDOW_DEFAULT_WIDTH,
            Toolkit.getDefaultToolkit().getScreenSize().height));
        frame.setExtendedState(JFrame.MAXIMIZED_VERT);
        // Closing this measurement window ends the whole application.
        frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);

        frame.pack();
        frame.setLocation(0, 0);
        frame.setVisible(true);

        return grid;
    }

    private static class Sample {
        /** Time that this frame was ended, in System-specific units. */
        long t;
        /** Time it took to draw this frame, in milliseconds. */
        double duration;
    }

    /**
     * Panel that periodically samples the CPU time used by the calling thread
     * relative to elapsed time, and draws a graph of that load.
     */
    static class EdtLoadPanel extends JPanel {
        private final Deque<Double> samples = new LinkedList<>();
        /**
         * A value of -1 means there is no previous sample yet, so the first call only records a
         * baseline.
         */
        private long cpuTimeOfLastSample = -1;
        private long timeOfLastSample = -1;

        double xscale = 1;
        double yscale = 1;

        public EdtLoadPanel() {
            setPreferredSize(PANEL_SIZE);
            setBackground(Color.WHITE);
            setOpaque(true);

            addComponentListener(new ComponentAdapter() {
                @Override
                public void componentResized(ComponentEvent e) {
                    // Painting uses the fixed PANEL_SIZE coordinates and scales them to the
                    // panel's actual size.
                    xscale = getWidth() / (double) PANEL_SIZE.width;
                    yscale = getHeight() / (double) PANEL_SIZE.height;

                    repaint();
                }
            });
        }

        public void addSample() {
            long t = System.nanoTime();

            final long tCpu = bean.getCurrentThreadCpuTime();
            if (timeOfLastSample >= 0) {
                // Load is CPU nanoseconds over elapsed nanoseconds. For example, 5 ms of CPU in 50
                // ms gives 0.1, drawn as a 30-pixel bar out of 300.
                samples.addLast((tCpu - cpuTimeOfLastSample) / (double)(t - timeOfLastSample));
                // Trimming keeps at most 239 samples, so every bar fits in the 240 bar positions.
                while (samples.size() >= EDT_FRAME_MAX_NBR_SAMPLES) {
                    samples.removeFirst();
                }

                repaint();
            }

            this.cpuTimeOfLastSample = tCpu;
            this.timeOfLastSample = t;
        }

        protected void paintComponent(Graphics g0)
        {
            super.paintComponent(g0);

            final var g = (Graphics2D) g0;
            g.scale(xscale, yscale);

            final FontMetrics fontMetrics = g.getFontMetrics();

            for (int percent = 10; percent < 100; percent += 10) {
                // One line is drawn per 10%, with y measured from the bottom; for example, 10%
                // sits at y 270.
                int y = (100 - percent) * PANEL_SIZE.height / 100;

                g0.setColor(LIGHT_GRAY);
                g.drawLine(0, y, PANEL_SIZE.width - EDT_FRAME_LABEL_WIDTH - 1, y);

                g0.setColor(BLACK);
                g.drawString(String.format("%2d%%", percent),
                    PANEL_SIZE.width - EDT_FRAME_LABEL_WIDTH, verticallyAlignedStringY(y, fontMetrics));
            }

            // The start offset right-aligns the newest bar against the labels; for example, 100
            // samples begin at position 140.
            int i = EDT_FRAME_MAX_NBR_SAMPLES - samples.size();
            for (Double sample : samples) {
                // A load of 1.0 fills the full 300-pixel height.
                int height = (int) Math.round(sample * PANEL_SIZE.height);

                g.fillRect(BAR_WIDTH * i, PANEL_SIZE.height - height, BAR_WIDTH - 1, height);
                i++;
            }
        }
    }

    /**
     * The class is non-static because timing reads the enclosing instance's measuringThreadTime.
     */
    private class StatisticsPanel extends JPanel {
        private static final int SCALE_DISPLAY_HEIGHT = 16;
        private final List<Sample> samples = new LinkedList<>();
        /**
         * The time period in milliseconds for which the data cover.
         */
        private final int periodMillis;

        private double xscale = 1;
        private double yscale = 1;
        private long t0;

        StatisticsPanel(int periodMillis) {
            this.periodMillis = periodMillis;

            setPreferredSize(PANEL_SIZE);
            setBackground(Color.WHITE);
            setOpaque(true);

            addComponentListener(new ComponentAdapter() {
                @Override
                public void componentResized(ComponentEvent e) {
                    xscale = getWidth() / (double) PANEL_SIZE.width;
                    yscale = getHeight() / (double) PANEL_SIZE.height;

                    repaint();
                }
            });
        }

        public void beginFrame() {
            // Because this may be the calling thread's CPU time, endFrame must run on the same
            // thread for the difference to be a duration.
            t0 = measuringThreadTime ? bean.getCurrentThreadCpuTime() : System.nanoTime();
        }

        public void endFrame() {
            long t = measuringThreadTime ? bean.getCurrentThreadCpuTime() : System.nanoTime();
            final var sample = new Sample();
            // Wall time even when durations are CPU time, since the period is wall time.
            sample.t = System.nanoTime();
            sample.duration = (t - t0) * 1e-6;
            samples.add(sample);

            // Old samples are dropped by wall time. For example, with a period of 1000 ms, any
            // sample that ended more than 1e9 ns before the newest is removed.
            while (samples.size() > 0 && samples.get(0).t < sample.t - periodMillis * 1e6) {
                samples.remove(0);
            }
        }

        /**
         * Walks the cumulative counts and returns the first slot where they exceed samples.size()
         * * percentile. For example, 10 samples at 0.5 give the slot holding the sixth-smallest
         * duration. If no slot qualifies, as when there are no samples, it returns 240, one past
         * the last slot.
         */
        private double percentile(int[] histogram, double percentile) {
            final double n = samples.size() * percentile;
            int sum = 0;
            for (int i = 0; i < histogram.length; i++) {
                if (sum + histogram[i] > n) return i;
                sum += histogram[i];
            }

            return 240;
        }

        public void paintComponent(Graphics g0) {
            super.paintComponent(g0);

            final var g = (Graphics2D) g0;
            g.scale(xscale, yscale);

            // There are 240 slots of 0.1 ms each; for example, 3.47 ms lands in slot 34, and
            // anything from 23.9 ms up lands in the last slot.
            final int[] slots = new int[MAX_MILLIS * BARS_PER_MILLIS];
            int maxOfAllSlots = 0;
            for (final var s : samples) {
                int index = (int) Math.min(MAX_MILLIS * BARS_PER_MILLIS - 1, s.duration * BARS_PER_MILLIS);
                slots[index]++;
                if (slots[index] > maxOfAllSlots) maxOfAllSlots = slots[index];
            }

            final double median = percentile(slots, 0.5);
            final double percentile95 = percentile(slots, 0.95);

            g0.setColor(LIGHT_GRAY);
            for (int i = 1; i <= MAX_MILLIS; i++) {
                // A gridline marks each whole millisecond, every 30 pixels.
                g.drawLine(i * BAR_WIDTH * BARS_PER_MILLIS, 0, i * BAR_WIDTH * BARS_PER_MILLIS, PANEL_SIZE.height - SCALE_DISPLAY_HEIGHT - 1);
            }

            if (maxOfAllSlots > 0) {
                for (int i = 0; i < slots.length; i++) {
                    // Heights are scaled so the fullest slot reaches the 284 pixels above the
                    // scale strip.
                    final int heightPx = (int) Math.round(
                        (double) (
                            slots[i] * (PANEL_SIZE.height - SCALE_DISPLAY_HEIGHT)
                        )
                            / maxOfAllSlots);

                    // The median slot is drawn black. Slots at or beyond the 95th percentile are
                    // pink, unless that percentile falls in the median's slot.
                    if (i == (int) median) g0.setColor(BLACK);
                    else if (i >= percentile95 && (int) percentile95 != (int) median) {
                        g0.setColor(PINK);
                    } else {
                        g0.setColor(LIGHT_GRAY);
                    }

                    g.fillRect(i * BAR_WIDTH, PANEL_SIZE.height - SCALE_DISPLAY_HEIGHT - heightPx,
                        BAR_WIDTH - 1, heightPx);
                }
            }

            g0.setColor(BLACK);

            final FontMetrics fontMetrics = g.getFontMetrics();

            for (int i = 1; i <= MAX_MILLIS; i++) {
                final String txt = Integer.toString(i);
                // The millisecond numbers are centred under each gridline, inside the bottom
                // strip.
                g.drawString(txt, i * BAR_WIDTH * BARS_PER_MILLIS - fontMetrics.stringWidth(txt) / 2,
                    verticallyAlignedStringY(PANEL_SIZE.height - (SCALE_DISPLAY_HEIGHT / 2), fontMetrics));
            }
        }
    }

    public GraphicsInstrumentation() {
        this(null);
    }

    public GraphicsInstrumentation(String subject) {
        boolean measuringThreadTime = false;
        // Without configured periods nothing is created and measuringThreadTime stays false;
        // panels stays empty, so beginFrame and endFrame do nothing.
        if (GRAPHICS_INSTRUMENTATION_PERIODS != null) {
            if (grid == null) {
                grid = createFrame();
            }

            try {
                // If the JVM cannot time thread CPU use, this throws and wall time is used
                // instead.
                bean.setThreadCpuTimeEnabled(true);
                measuringThreadTime = true;
            } catch (Throwable e) {
                System.err.println("ThreadMXBean: thread CPU time instrumentation not supported");
            }

            // A null subject adds no histograms and only makes sure the window exists.
            if (subject != null) {
                final int n = GRAPHICS_INSTRUMENTATION_PERIODS.length;

                // Each subject takes the next column, and its panels stack downward from row 2,
                // below the load graph.
                constraints.gridx = gridX++;
                constraints.gridy = 2;
                constraints.gridwidth = 1;
                constraints.weighty = 1;
                constraints.weightx = 1;
                constraints.anchor = GridBagConstraints.CENTER;
                constraints.fill = GridBagConstraints.BOTH;
                constraints.ipady = 0;

                for (int i = 0; i < n; i++) {
                    final StatisticsPanel panel = new StatisticsPanel(GRAPHICS_INSTRUMENTATION_PERIODS[i]);
                    panels.add(panel);
                    allPanels.add(panel);
                    final JPanel titledPanel = new JPanel(new BorderLayout());
                    // Whole seconds are shown where possible; for example, 2000 gives "last 2s"
                    // and 250 gives "last 250ms".
                    titledPanel.setBorder(BorderFactory.createTitledBorder(
                        (subject == null ? "" : subject + ": ")
                            + "last " +
                            (GRAPHICS_INSTRUMENTATION_PERIODS[i] % 1000 == 0
                                ? GRAPHICS_INSTRUMENTATION_PERIODS[i] / 1000 + "s"
                                : GRAPHICS_INSTRUMENTATION_PERIODS[i] + "ms")));
                    titledPanel.add(panel, BorderLayout.CENTER);
                    grid.add(titledPanel, constraints);
                    constraints.gridy += 1;
                }
            }
        }

        this.measuringThreadTime = measuringThreadTime;
    }

    /**
     * Pair each call with endFrame on the same thread; every panel of this instance records its
     * own start time.
     */
    public void beginFrame() {
        if (panels != null) {
            for (StatisticsPanel panel : panels) {
                panel.beginFrame();
            }
        }
    }

    public void endFrame() {
        if (panels != null) {
            for (StatisticsPanel panel : panels) {
                panel.endFrame();
            }
        }
    }
}
