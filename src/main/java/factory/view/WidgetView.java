/*
 * Base class for conveyor widget views: it gives each view a random delay for reacting to
 * acceleration, and it accepts a widget only if the paint, shape and integrity checks all pass.
 */
package factory.view;

import factory.control.ConveyorItem;
import factory.control.DynamicState;
import factory.model.Widget;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.concurrent.ThreadLocalRandom;

import se.evsavia.cs.util.GraphicsSettings;

abstract class WidgetView extends ConveyorItem {
    public final static int WIDTH = 30;
    public final static Color PAINT_COLOR = new Color(255, 20, 0);
    protected final long inertiaDelay; // t_0; ensures that all widget keep reacting to the acceleration

    WidgetView(Widget w) {
        super(w);
        // The delay is 100 to 299 divided by SIMULATION_RATE, truncated to a long.
        inertiaDelay =
                (long)((100 + ThreadLocalRandom.current().nextInt(200))/GraphicsSettings.SIMULATION_RATE);
    }

    public abstract void draw(Graphics2D g, DynamicState s);

    @Override
    public boolean isOk() {
        // A smashed widget skips compressionOk, so at most one of the two warnings is printed;
        // paintOk runs after both.
        boolean noSmash = true, noDeformation = true;
        if (isSmashed()) {
            System.err.println("warning: smashed widget");
            noSmash = false;
        }
        else
            noDeformation = compressionOk();
        return paintOk() && noDeformation && noSmash;
    }

    protected abstract boolean compressionOk();

    protected abstract boolean paintOk();

    protected Color interpolateFillColor(Color fill) {
        // paintRatio sets how far the fill shifts toward PAINT_COLOR.
        return FactoryView.interpolateColor(paintRatio, fill, PAINT_COLOR);
    }
}
