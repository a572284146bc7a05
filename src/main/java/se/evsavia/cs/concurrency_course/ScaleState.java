/*
 * Holds one scale factor and keeps the bounds and fonts of registered components in step with it.
 * Registering adds a listener to the shared Observable. setScale stores the new factor and then
 * runs the listeners, and each one recomputes its component from unscaled values it captured, so
 * successive scale changes never compound. repaint turns unscaled regions into scaled pixels using
 * the current factor.
 */
package se.evsavia.cs.concurrency_course;

import java.awt.Component;
import java.awt.Font;
import java.awt.Rectangle;
import java.util.function.Consumer;

import se.evsavia.cs.util.Observable;

/**
 * Simple way to manage the scale for components displaying things
 * with specified coordinates.
 *
 * <p>Fonts are only scaled for components registered through
 * {@link #scaleFontAutomatically(Component)}.
 */
public class ScaleState {
    private final Observable observable = new Observable();
    private double scale = 1;

    public void scaleAutomatically(Component component, Rectangle bounds) {
        component.setBounds(bounds);
        // Bounds are recomputed from the original rectangle each time. For example, x 10 and width
        // 33 at scale 1.5 become x 15 and width 50, with 49.5 rounded up.
        addScaleChangeListener(scale -> {
            component.setBounds(
                (int)Math.round(bounds.x * scale),
                (int)Math.round(bounds.y * scale),
                (int)Math.round(bounds.width * scale),
                (int)Math.round(bounds.height * scale));
            component.revalidate();
        });
    }

    public void scaleAutomatically(Component component, int x, int y, int width, int height) {
        scaleAutomatically(component, new Rectangle(x, y, width, height));
    }

    public void scaleFontAutomatically(Component component) {
        // The font is captured once, so a 12-point font at scale 1.5 always becomes 18 points,
        // whatever scales came before.
        final var font = component.getFont();
        addScaleChangeListener(scale -> {
            component.setFont(font.deriveFont((float)(font.getSize() * scale)));
        });
    }

    public void repaint(Component component, Rectangle region) {
        repaint(component, region.x, region.y, region.width, region.height);
    }

    public void repaint(Component component, int x, int y, int width, int height) {
        // The origin is truncated and 2 pixels are added to the size so the truncation cannot
        // leave an edge unpainted. For example, width 5 at scale 1.5 repaints 9 pixels.
        component.repaint((int) (x * scale), (int) (y * scale),
            (int) (width * scale + 2), (int) (height * scale + 2));
    }

    public double getScale() {
        return scale;
    }

    public void setScale(double scale) {
        this.scale = scale;
        observable.runStateChangeListeners();
    }

    public void addScaleChangeListener(Consumer<Double> listener) {
        observable.addOnStateChangeListener(this::getScale, listener);
    }
}
