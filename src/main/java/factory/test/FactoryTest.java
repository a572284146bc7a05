/*
 * Checks how a widget factory uses one conveyor and two tools. It hands out Conveyor and Tool
 * objects that share one AtomicInteger of flag bits, and it shows the result in a Swing window.
 * Each conveyor switch and tool action sets or clears its own bit with getAndUpdate and then
 * inspects the previous value, so overlapping use, such as a tool acting while the conveyor runs,
 * is caught whichever thread causes it. Conveyor off() also keeps time: the first call starts a
 * five-second clock, and the first call after that runs out passes the test. Reporting a result
 * sets a terminated bit and parks the reporting thread, and calls that reach a terminated-bit
 * check park as well.
 */
package factory.test;

import factory.model.Conveyor;
import factory.model.Tool;
import factory.model.Widget;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.io.PrintStream;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import se.evsavia.cs.util.GraphicsAcceleration;
import se.evsavia.cs.util.GraphicsSettings;
import se.evsavia.cs.util.InhibitedOutputStream;
import se.evsavia.cs.util.SwingAccess;

public class FactoryTest {
    /**
     * When this system property is set, the static initializer below does not force a UI scale.
     */
    private static final String SIMPLIFIED_GRAPHICS_KEY = "se.evsavia.cs.simplified_graphics";
    /**
     * The Java2D UI scale property, which the static block may set before any window exists.
     */
    private static final String SCALE_KEY = "sun.java2d.uiScale";

    /**
     * Length of the timed run in milliseconds, and also the progress bar's maximum, so elapsed
     * time maps straight onto the bar.
     */
    private static final int TEST_DURATION_MILLIS = 5000;
    /**
     * Minimum gap between progress bar refreshes, assigned in the static block below.
     */
    private static final int TEST_UPDATE_INTERVAL_MILLIS;

    /**
     * Each flag is a separate single bit of state, so setting, clearing and testing one never
     * disturbs the others.
     */
    private static final int CONVEYOR_ACTIVE      = 1 << 4;
    private static final int PRESS_ACTIVE         = 1 << 12;
    private static final int PAINT_ACTIVE = 1 << 20;

    /**
     * Set when a result is reported and never cleared, so threads that check it stop instead of
     * carrying on.
     */
    private static final int TEST_TERMINATED = 1 << 28;

    /**
     * Starts with only the conveyor flag set, so the conveyor counts as running, and a tool action
     * before the first off() fails.
     */
    private final AtomicInteger state = new AtomicInteger(CONVEYOR_ACTIVE); // get() and getAndUpdate()
    /**
     * Created through SwingAccess.getConfined when FactoryTest is constructed, and the TestFrame
     * constructor makes the window visible, so it appears at that point.
     */
    private final TestFrame frame = SwingAccess.getConfined(TestFrame::new);
    /**
     * The value -1 means "clock not started" and "never refreshed", and volatile makes writes from
     * one conveyor thread visible to the others.
     */
    private volatile long testStartTime = -1, lastProgressUpdate = -1;

    /**
     * Each tool has its own flag bit, so press and paint are tracked apart, but both are checked
     * against the conveyor flag.
     */
    private final ToolTest pressTool = new ToolTest("press", PRESS_ACTIVE);
    private final ToolTest paintTool = new ToolTest("paint gun", PAINT_ACTIVE);

    static {
        // Enable HiDPI graphics unless simplified graphics or a scale was requested.
        if (System.getProperty(SIMPLIFIED_GRAPHICS_KEY) == null
                && System.getProperty(SCALE_KEY) == null) {
            // This static block comes first in the class, so the scale is set when the class
            // initializes, before the look-and-feel block runs and before the frame is built.
            System.setProperty(SCALE_KEY, "2.0");
        }
        GraphicsAcceleration.enable();

        // Refresh every 200 ms in simplified graphics, otherwise every 16 ms, which is about 60
        // refreshes per second.
        TEST_UPDATE_INTERVAL_MILLIS = GraphicsSettings.SIMPLIFIED_GRAPHICS ? 200 : 16;
    }

    /**
     * Field initializers, including the frame, run before this body, so the window already exists
     * when stdout is replaced.
     */
    public FactoryTest() {
        // Route stdout through an InhibitedOutputStream on stderr during testing.
        System.setOut(new PrintStream(new InhibitedOutputStream(System.err)));
    }

    private static final Dimension FRAME_SIZE = new Dimension(600, 200);
    private static final int PADDING = 24;

    static {
        // Colors of the bar's string over its filled and unfilled parts, registered before the
        // look and feel is installed.
        UIManager.put("ProgressBar.selectionForeground", Color.BLACK);
        UIManager.put("ProgressBar.selectionBackground", Color.GRAY);

        try {
            UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
        } catch (Exception ignore) {
            // Just continue with default look and feel.
        }
    }

    /**
     * Every update method hands its work to the event dispatch thread with invokeLater, so factory
     * threads may call these methods directly.
     */
    private class TestFrame extends JFrame {
        private final JProgressBar progressBar;
        private final JTextArea messageField;
        private final Font headingFont = SwingAccess.fontWithTracking(new Font(Font.SANS_SERIF, Font.BOLD, 17), 0.08);
        private final Font infoFont = new Font(Font.SANS_SERIF, Font.PLAIN, 14);
        private final Color errorColor = new Color(1f, 0.4f, 0.4f);

        TestFrame() {
            super("Widget Factory (test mode)");

            setPreferredSize(FRAME_SIZE);
            setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

            // One column with a row per component, with rows separated vertically by PADDING.
            JPanel panel = new JPanel(new GridLayout(0, 1, 0, PADDING));
            panel.setBorder(BorderFactory.createEmptyBorder(PADDING, PADDING, PADDING, PADDING));
            add(panel, BorderLayout.CENTER);

            // The range is 0 to TEST_DURATION_MILLIS and the bar starts at 0, so a value in
            // elapsed milliseconds fills it in proportion; for example, 2500 fills half.
            progressBar = new JProgressBar(0, 0, TEST_DURATION_MILLIS);
            progressBar.setStringPainted(true);
            progressBar.setString("CONCURRENCY TEST IN PROGRESS");
            progressBar.setFont(headingFont);
            progressBar.setBorder(BorderFactory.createLineBorder(new Color(230, 230, 230), 5));

            // The progress bar color signals success or failure; the text area shows the details.
            messageField = new JTextArea("");
            messageField.setLineWrap(true);
            messageField.setWrapStyleWord(true);
            messageField.setEditable(false);
            messageField.setFont(infoFont);
            messageField.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));

            panel.add(progressBar);
            panel.add(messageField);

            panel.setBackground(Color.WHITE);
            setResizable(false);
            setBackground(Color.WHITE);
            pack();
            // pack() sizes the window from FRAME_SIZE first, so centering on screen uses the final
            // size.
            setLocationRelativeTo(null);

            setVisible(true);
        }

        /**
         * The cast to int stays in range because callers pass at most TEST_DURATION_MILLIS.
         */
        void updateProgress(long elapsed) {
            SwingUtilities.invokeLater(() -> {
                progressBar.setValue((int) elapsed);
                progressBar.repaint();
            });
        }

        /**
         * The result is decided on the event thread from the two tool counters. No presses is a
         * failure, presses and paints show PASSED in green, and presses alone show a partial pass
         * in orange, as with 120 pressed and 0 painted.
         */
        void indicateSuccess() {
            SwingUtilities.invokeLater(() -> {
                long pressed = pressTool.getCount();
                long painted = paintTool.getCount();
                if (pressed == 0) {
                    // indicateFailure posts a further task, so the failure text appears after this
                    // task returns.
                    indicateFailure(String.format("0 (zero) widgets pressed in %d seconds.", TEST_DURATION_MILLIS / 1000));
                } else {
                    if (painted > 0) {
                        progressBar.setString("PASSED");
                        progressBar.setForeground(Color.GREEN);
                        messageField.setText(String.format("%d widgets neatly pressed and %d widgets beautifully painted. No errors detected.", pressed, painted));
                    } else {
                        progressBar.setString("PASSED (PARTIALLY)");
                        progressBar.setForeground(Color.ORANGE);
                        messageField.setText(String.format("So far, so good: %d widgets pressed, but 0 (zero) widgets painted. "
                            + "You will now need to add painting to your factory!", pressed, painted));
                    }
                }
            });
        }

        void indicateFailure(String message) {
            SwingUtilities.invokeLater(() -> {
                // Fills the bar completely, so a failure shows as a finished run whatever the
                // elapsed time.
                progressBar.setValue(TEST_DURATION_MILLIS);
                progressBar.setString("ERROR DETECTED");
                progressBar.setForeground(errorColor);
                messageField.setText(message);
            });
        }
    }

    /**
     * Each call returns a new Conveyor object, but all of them share the same state, clock and
     * frame.
     */
    public Conveyor getConveyor() {
        return new Conveyor() {
            public final void on() {
                // Sets the conveyor bit and reads the previous state in one atomic step. The
                // checks run only if the conveyor was off, so a repeated on() is accepted
                // silently.
                int oldState = state.getAndUpdate(s -> s | CONVEYOR_ACTIVE);
                if ((oldState & CONVEYOR_ACTIVE) == 0) {
                    // The conveyor was off. Is this an error?
                    if ((oldState & PRESS_ACTIVE) != 0) {
                        // Error! The press was running.
                        testFailed("The conveyor was started while the press was active.");
                    } else if ((oldState & PAINT_ACTIVE) != 0) {
                        // Error! The paint gun was running.
                        testFailed("The conveyor was started while the paint gun was active.");
                    } else if ((oldState & TEST_TERMINATED) != 0) {
                        // Reached only when no tool is active and a result has already been
                        // reported, so this thread stops here.
                        blockCurrentThread();
                    }
                }
            }

            public final void off() {
                // Clears the bit atomically. If the conveyor was on, a tool bit that is still set
                // means that tool acted while the conveyor ran.
                int oldState = state.getAndUpdate(s -> s & ~CONVEYOR_ACTIVE);
                if ((oldState & CONVEYOR_ACTIVE) != 0) {
                    // The conveyor was on. Is this an error?
                    if ((oldState & PRESS_ACTIVE) != 0) {
                        // Error! The press was running.
                        testFailed("The press was active while the conveyor was running.");
                    } else if ((oldState & PAINT_ACTIVE) != 0) {
                        // Error! The paint gun was running.
                        testFailed("The paint gun was active while the conveyor was running.");
                    } else if ((oldState & TEST_TERMINATED) != 0) {
                        blockCurrentThread();
                    }
                } else if ((oldState & TEST_TERMINATED) != 0) {
                    // The test has ended: a later off() must not report a result over it.
                    blockCurrentThread();
                }

                // The first off() starts the clock, and later calls measure from it. For example,
                // a start at 1000 and now at 4000 give t = 3000, which fills 60% of the bar.
                if (testStartTime < 0) {
                    // The test hasn't started yet.
                    testStartTime = System.currentTimeMillis();
                } else {
                    long now = System.currentTimeMillis();
                    long t = now - testStartTime;
                    if (t >= TEST_DURATION_MILLIS) {
                        // Done!
                        frame.updateProgress(TEST_DURATION_MILLIS);
                        // Once t reaches 5000 the run passes, and testPassed parks this thread, so
                        // off() does not return.
                        testPassed();
                    } else if (lastProgressUpdate < now - TEST_UPDATE_INTERVAL_MILLIS) {
                        // Update the progress bar...
                        frame.updateProgress(t);
                        // Recording the refresh time limits refreshes to one per interval; with
                        // the 16 ms interval, off() calls 5 ms apart refresh on every fourth call.
                        lastProgressUpdate = now;
                    }
                }
            }
        };
    }

    public Tool getPressTool() {
        // The same ToolTest is returned on every call, so its counter and flag bit are shared by
        // all callers.
        return pressTool;
    }

    public Tool getPaintTool() {
        return paintTool;
    }

    /**
     * Marks itself active in state for the duration of performAction, and counts actions that
     * begin without error.
     */
    private class ToolTest implements Tool {
        /**
         * A plain long, incremented inside performAction and read on the event thread by
         * indicateSuccess to report totals.
         */
        private long count = 0;
        private final int active;
        private final String name;

        public ToolTest(String name, int active) {
            this.name = name;
            this.active = active;
        }

        public long getCount() {
            return count;
        }

        /**
         * message is a format string whose %s receives the tool's name.
         */
        private void toolFailed(String message) {
            testFailed(String.format(message, name));
        }

        @Override
        public final void performAction() {
            // Sets this tool's bit atomically. Finding it already set means another call overlaps,
            // and finding the conveyor bit means the conveyor is running; testFailed never
            // returns, so a failing action is not counted.
            int oldState = state.getAndUpdate(s -> s | active);
            if ((oldState & active) != 0) {
                // Error! The same tool was started twice without stopping in between!
                toolFailed("The %s was started, then started again without stopping in between. Is it accessed from multiple threads?");
            } else if ((oldState & CONVEYOR_ACTIVE) != 0) {
                // Error! The conveyor was running.
                toolFailed("The %s was started while the conveyor was running.");
            }
            else if ((oldState & TEST_TERMINATED) != 0) {
                blockCurrentThread();
            }

            // Incremented only after the start checks, so count is the number of actions that
            // began cleanly.
            ++count;

            // Clears the bit. If it was already clear, another call stopped the tool; if the
            // conveyor bit is set, the conveyor came on during the action.
            oldState = state.getAndUpdate(s -> s & ~active);
            if ((oldState & active) == 0) {
                // Error! The same tool was stopped twice without starting in between!
                toolFailed("The %s was stopped, then stopped again without starting in between. Is it accessed from multiple threads?");
            } else if ((oldState & CONVEYOR_ACTIVE) != 0) {
                // Error! The conveyor was running.
                toolFailed("The %s was active while the conveyor was running.");
            }
            else if ((oldState & TEST_TERMINATED) != 0) {
                blockCurrentThread();
            }
        }

        @Override
        public final void waitFor(Widget w) {
            // Returns at once while the test runs, and parks only after a result has been
            // reported.
            if ((state.get() & TEST_TERMINATED) != 0) {
                blockCurrentThread();
            }
        }
    }

    private void testFailed(String message) {
        // The terminated bit is set before the message is posted, so other threads checking state
        // stop too, and this caller never gets control back.
        state.getAndUpdate(s -> s | TEST_TERMINATED);
        frame.indicateFailure(message);
        blockCurrentThread(); // get things to stop immediately
    }

    private void testPassed() {
        state.getAndUpdate(s -> s | TEST_TERMINATED);
        // Follows the same sequence as testFailed, but the frame picks pass, partial pass or
        // failure from the counters.
        frame.indicateSuccess();
        blockCurrentThread(); // get things to stop immediately
    }

    private void blockCurrentThread() {
        // Park the current thread forever instead of exiting.
        try {
            // Nothing else refers to this new semaphore with no permits, so acquire waits until
            // the thread is interrupted.
            new Semaphore(0).acquire();
        } catch (InterruptedException ex) {
            // Convert to Error.
            throw new Error(ex);
        }
    }
}
