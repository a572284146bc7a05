package se.evsavia.cs.util;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GraphicsEnvironment;
import java.awt.font.TextAttribute;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;

/**
 * Helpers for Swing code that is shared by the simulators.
 */
public class SwingAccess {

    /**
     * Runs the supplier on the event dispatch thread and returns its result, so that Swing
     * objects are created there.
     */
    public static <T> T getConfined(Supplier<T> supplier) {
        // The supplier runs directly on the event dispatch thread, because invokeAndWait cannot be
        // called from there.
        if (SwingUtilities.isEventDispatchThread()) {
            return supplier.get();
        }
        final AtomicReference<T> result = new AtomicReference<>();
        try {
            SwingUtilities.invokeAndWait(() -> result.set(supplier.get()));
        } catch (InterruptedException e) {
            throw new Error(e);
        } catch (InvocationTargetException e) {
            // The supplier's own RuntimeException or Error is rethrown unwrapped, so callers see
            // the original failure.
            final Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new Error(cause);
        }
        // invokeAndWait has returned, so the value set on the event dispatch thread is in place.
        return result.get();
    }

    /** The font with its letter spacing changed by tracking (in ems, 0 for none). */
    public static Font fontWithTracking(Font font, double tracking) {
        // A tracking of 0.1 spreads letters by a tenth of an em.
        return font.deriveFont(Map.of(TextAttribute.TRACKING, tracking));
    }

    /** The named font if this system has it, otherwise the font named defaultName. */
    public static Font fontWithNameOrDefault(String name, int style, int size, String defaultName) {
        final boolean available = Arrays.asList(
            GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames())
            .contains(name);
        return new Font(available ? name : defaultName, style, size);
    }

    /** The baseline y that centres a line of text of these metrics vertically on centreY. */
    public static int verticallyAlignedStringY(int centreY, FontMetrics fontMetrics) {
        // For example, ascent 12, descent 4 and centreY 50 give a baseline at 54.
        return centreY + (fontMetrics.getAscent() - fontMetrics.getDescent()) / 2;
    }

    /** Gives the event dispatch thread the highest thread priority, so animation keeps up. */
    public static void setEdtPriorityToMax() {
        // This runs on the event dispatch thread, so currentThread() is that thread.
        SwingUtilities.invokeLater(() -> Thread.currentThread().setPriority(Thread.MAX_PRIORITY));
    }
}
