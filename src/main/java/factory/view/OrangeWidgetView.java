package factory.view;

import factory.model.Widget;

import java.awt.Color;
import java.util.Locale;

/** A ball (rounded orange marble). */
class OrangeWidgetView extends RoundWidgetView {

    private static final Color ORANGE = new Color(255, 170, 0);

    OrangeWidgetView() {
        super(
                Widget.ORANGE_MARBLE,
                30,
                0.5, // gravity Y
                ORANGE,
                0, // no wobbliness
                0.8);
    }

    @Override
    public boolean paintOk() {
        // Verify that the ball is sufficiently painted (for the test framework).
        if (paintRatio < 0.98) {
            System.err.printf(Locale.US, "warning: insufficiently painted ball (%.2f%% red)\n", 100 * paintRatio);
            return false;
        } else {
            return true;
        }
    }
}
