/*
 * Tests the factory example and the FactoryTest checker through their windows. Each test notes
 * which frames already exist, then starts the example or a FactoryTest and picks the new window by
 * its test-mode title. The FactoryTest cases drive its conveyor and tools from daemon threads.
 * awaitVerdict reads the window's progress bar and message area on the Swing thread until the
 * verdict stops saying IN PROGRESS or thirty seconds pass. restore puts System.out back and
 * disposes the window after each test.
 */
package factory.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import factory.model.Conveyor;
import factory.model.Tool;
import factory.model.Widget;
import factory.test.FactoryTest;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class FactoryExampleTest {
    private static final String TITLE = "Widget Factory (test mode)";
    /**
     * Saved so restore can put it back if the code under test replaces System.out.
     */
    private final PrintStream out = System.out;
    private Frame frame;

    @AfterEach
    void restore() {
        System.setOut(out);
        if (frame != null) {
            frame.dispose();
        }
    }

    @Test
    void theExamplePassesFactoryTest() throws Exception {
        // Frames open before the call are left out, so a window from an earlier test with the same
        // title cannot be picked.
        final List<Frame> before = Arrays.asList(Frame.getFrames());
        FactoryExample.main(new String[] { "test" });
        frame = Arrays.stream(Frame.getFrames())
                .filter(f -> TITLE.equals(f.getTitle()) && !before.contains(f))
                .findFirst().orElseThrow();
        // Element 0 is the progress bar's text; the example run must end in PASSED.
        assertEquals("PASSED", awaitVerdict(frame)[0]);
    }

    @Test
    void factoryTestReportsAToolWorkingOnARunningBelt() throws Exception {
        final FactoryTest test = openFactoryTest();
        final Conveyor conveyor = test.getConveyor();
        final Tool press = test.getPressTool();
        final Tool paint = test.getPaintTool();
        // Without a shared monitor: the paint gun works whether or not the belt runs.
        start(() -> {
            while (true) {
                press.waitFor(Widget.GREEN_BLOB);
                conveyor.off();
                press.performAction();
                conveyor.on();
            }
        });
        start(() -> {
            while (true) {
                paint.waitFor(Widget.ORANGE_MARBLE);
                paint.performAction();
            }
        });
        final String[] verdict = awaitVerdict(frame);
        assertEquals("ERROR DETECTED", verdict[0]);
        // The message is also passed as the assertion text, so a failure shows what the checker
        // reported.
        assertTrue(verdict[1].contains("conveyor"), verdict[1]);
    }

    @Test
    void factoryTestKeepsAFailureWhenTheStoppedBeltIsStoppedAgain() throws Exception {
        final FactoryTest test = openFactoryTest();
        final Conveyor conveyor = test.getConveyor();
        final Tool press = test.getPressTool();
        conveyor.off(); // starts the test's clock
        press.performAction();
        conveyor.on();
        // Each failing call parks its thread: the press on a running belt, then stopping that belt.
        start(press::performAction);
        // The pause lets the press call reach the checker before the belt is stopped, so the two
        // failing calls arrive in a known order.
        Thread.sleep(200);
        start(conveyor::off);
        Thread.sleep(5000);
        // Past the test's five seconds, the stopped belt is stopped again.
        start(conveyor::off);
        Thread.sleep(500);
        final String[] verdict = awaitVerdict(frame);
        assertEquals("ERROR DETECTED", verdict[0]);
        // The first error, about the press, must still be the one reported after the later stop of
        // the stopped belt.
        assertTrue(verdict[1].contains("press"), verdict[1]);
    }

    /** Creates a FactoryTest and keeps its new window in frame. */
    private FactoryTest openFactoryTest() {
        // Same rule as in the first test: only a window opened by this constructor call counts.
        final List<Frame> before = Arrays.asList(Frame.getFrames());
        final FactoryTest test = new FactoryTest();
        frame = Arrays.stream(Frame.getFrames())
                .filter(f -> TITLE.equals(f.getTitle()) && !before.contains(f))
                .findFirst().orElseThrow();
        return test;
    }

    private static void start(Runnable r) {
        final Thread t = new Thread(r);
        // Daemon, so the endless control loops and parked threads do not keep the JVM alive after
        // the tests end.
        t.setDaemon(true);
        t.start();
    }

    /** Waits for the progress bar's verdict; returns it with the message shown below it. */
    private static String[] awaitVerdict(Frame frame) throws Exception {
        // Thirty seconds of wall time; if the bar still reads IN PROGRESS by then, that text is
        // returned and the caller's assertion fails on it.
        final long deadline = System.currentTimeMillis() + 30_000;
        final AtomicReference<String[]> verdict = new AtomicReference<>();
        do {
            Thread.sleep(100);
            // The components are read on the event dispatch thread; the AtomicReference carries
            // the pair back to the polling thread.
            SwingUtilities.invokeAndWait(() -> {
                final String text = find(frame, JProgressBar.class).getString();
                verdict.set(new String[] { text, find(frame, JTextArea.class).getText() });
            });
        } while (verdict.get()[0].contains("IN PROGRESS") && System.currentTimeMillis() < deadline);
        return verdict.get();
    }

    /**
     * Depth-first search returning the first match in child order, or null when there is none.
     */
    private static <C> C find(Container container, Class<C> type) {
        for (Component c : container.getComponents()) {
            if (type.isInstance(c)) {
                return type.cast(c);
            }
            // A child container is searched fully before its later siblings are looked at.
            if (c instanceof Container child) {
                final C found = find(child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
