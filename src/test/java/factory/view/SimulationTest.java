/*
 * Drives a factory Simulation directly, with widget views the test supplies, and checks what a
 * tool stroke does to each kind of widget. simulation starts a run whose supply queue hands out
 * the given views in order and orange marbles after them. stroke is the wait, stop, work and
 * restart sequence a controller uses. Each blocking part runs under a 30-second preemptive
 * timeout, and the widgets' flags are checked once it returns.
 */
package factory.view;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import factory.control.Debris;
import factory.control.Simulation;
import factory.model.Tool;
import factory.model.Widget;

import java.awt.Graphics2D;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import org.junit.jupiter.api.Test;

class SimulationTest {
    private static final Duration TIMEOUT = Duration.ofSeconds(30);

    /**
     * A running simulation whose items are the given widgets, then orange marbles. Its belt runs
     * from the start, with no call to on().
     */
    private static Simulation<WidgetView> simulation(WidgetView... first) {
        // Polled from the front, so the widgets come out in argument order.
        final Deque<WidgetView> supply = new ArrayDeque<>(List.of(first));
        final Simulation<WidgetView> sim = new Simulation<>(
                kind -> supply.isEmpty() ? new OrangeWidgetView() : supply.poll(),
                speed -> new Debris.Fragment(0, 0, 0, 0, 0, 0) {
                    @Override
                    public void draw(Graphics2D g) { }
                });
        sim.start();
        return sim;
    }

    /** Waits for a widget of this kind under the tool, then works on it with the belt stopped. */
    private static void stroke(Simulation<WidgetView> sim, Tool tool, Widget kind) {
        tool.waitFor(kind);
        sim.conveyor.off();
        tool.performAction();
        sim.conveyor.on();
    }

    @Test
    void aPressStrokeShapesABlobAndBurstsAnEgg() {
        final GreenWidgetView blob = new GreenWidgetView();
        final BlueWidgetView egg = new BlueWidgetView();
        final Simulation<WidgetView> sim = simulation(blob, egg);
        assertTimeoutPreemptively(TIMEOUT, () -> {
            // The blob comes first, so reaching the egg afterwards also shows the belt ran again
            // after the first stroke.
            stroke(sim, sim.press, Widget.GREEN_BLOB);
            stroke(sim, sim.press, Widget.BLUE_EGG);
        });
        assertTrue(blob.isOk());
        assertTrue(egg.isSmashed());
        // A smashed item does not count as ok.
        assertFalse(egg.isOk());
    }

    @Test
    void aPaintStrokeMakesAMarblePassAndAnEggFail() {
        final OrangeWidgetView marble = new OrangeWidgetView();
        final BlueWidgetView egg = new BlueWidgetView();
        final Simulation<WidgetView> sim = simulation(marble, egg);
        assertTimeoutPreemptively(TIMEOUT, () -> {
            stroke(sim, sim.painter, Widget.ORANGE_MARBLE);
            // A painted egg fails without being smashed, unlike the pressed egg in the test above.
            stroke(sim, sim.painter, Widget.BLUE_EGG);
        });
        assertTrue(marble.isOk());
        assertFalse(egg.isSmashed());
        assertFalse(egg.isOk());
    }

    @Test
    void startingTheBeltDuringAStrokeSmashesTheItem() {
        final GreenWidgetView blob = new GreenWidgetView();
        final Simulation<WidgetView> sim = simulation(blob);
        // The belt starts as soon as the press turns active.
        sim.press.when(sim.press::isActive, sim.conveyor::on);
        assertTimeoutPreemptively(TIMEOUT, () -> {
            sim.press.waitFor(Widget.GREEN_BLOB);
            // The belt is stopped as in a proper stroke; only the registered action turns it back
            // on while the press works.
            sim.conveyor.off();
            sim.press.performAction();
        });
        assertTrue(blob.isSmashed());
        assertFalse(blob.isOk());
    }

    @Test
    void anItemLeavingTheBeltIsCompleted() {
        final BlueWidgetView egg = new BlueWidgetView();
        final Simulation<WidgetView> sim = simulation(egg);
        // No tool touches the egg; the belt alone carries it off, and the completed item must be
        // the very object the supply handed out.
        assertSame(egg, assertTimeoutPreemptively(TIMEOUT, sim.conveyor::awaitNextCompletedItem));
        assertTrue(egg.isOk());
    }
}
