package factory.view;

import factory.model.Widget;

import java.awt.Color;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;

/** GUI representation of a {@link Widget#BLUE_EGG}. */
class BlueWidgetView extends RoundWidgetView {
    private static final double EGG_GRAVITY_Y = 0.65;

    private static final Color EGG_COLOR = new Color(0, 120, 200);

    BlueWidgetView() {
        super(
                Widget.BLUE_EGG,
                50,
                EGG_GRAVITY_Y,
                EGG_COLOR,
                1.0e-5 * (8 + ThreadLocalRandom.current().nextDouble() * 5), // randomization of wobbliness
                0.6);
    }

    @Override
    public boolean paintOk() {
        // Verify that the egg is unpainted (for the test framework).
        if (paintRatio > 0.0) {
            System.err.printf(Locale.US, "warning: painted egg (%.2f%% red)\n", 100 * paintRatio);
            return false;
        } else {
            return true;
        }
    }
}
