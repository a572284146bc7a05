/*
 * Drives a LiftView from the test thread, which acts both as passenger and as lift controller, and
 * checks the text state each Passenger reports through toString. fastView builds a view and speeds
 * up its LiftState clock to rate 4. board creates a passenger on floor 0, opens the doors there
 * and walks it in, so callers close the doors themselves before moving the lift. Most tests then
 * check exceptions for entering through closed doors, moving past the top floor, and overloading;
 * overloading is reported on standard error. The last test drives a Walker directly on a bare
 * LiftState whose clock runs at unlimited rate.
 */
package lift;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import lift.model.LiftState;

import se.evsavia.cs.concurrency_course.SimulationClock;

/**
 * The test thread plays both the passenger and the lift. The clock runs 4 times faster than real
 * time; the window must be painted (under Xvfb), since painting drives the lift and the doors.
 */
@Timeout(120)
class LiftViewTest {

    /**
     * Reaches the private liftState field by reflection to raise its clock rate, so each animated
     * step takes a quarter of its real time and a whole test stays within the class-level 120 s
     * timeout.
     */
    private static LiftView fastView(int nbrFloors, int maxPassengers) throws ReflectiveOperationException {
        final LiftView view = new LiftView(nbrFloors, maxPassengers);
        final Field f = LiftView.class.getDeclaredField("liftState");
        f.setAccessible(true);
        ((LiftState) f.get(view)).clock.setRate(4);
        return view;
    }

    /** Walks in on floor 0, and into the lift. */
    private static Passenger board(LiftView view, int to) {
        // The order is begin, then openDoors, then enterLift; calling enterLift before the doors
        // open makes the passenger collide, as the second test shows.
        final Passenger p = view.createPassenger(0, to);
        p.begin();
        view.openDoors(0);
        p.enterLift();
        return p;
    }

    @Test
    void passengerRidesFromStartToDestination() throws Exception {
        final LiftView view = fastView(3, 2);
        final Passenger p = board(view, 2);
        // Checked while the doors are still open, right after entering.
        assertTrue(p.toString().contains("in lift"), p.toString());
        view.closeDoors();
        // The lift goes one floor per call, each call starting from the floor where the last one
        // ended: 0 to 1, then 1 to 2.
        view.moveLift(0, 1);
        view.moveLift(1, 2);
        view.openDoors(2);
        p.exitLift();
        view.closeDoors();
        p.end();
        // After end, the whole string is compared, not just a part of it.
        assertEquals("[passenger (0->2), completed]", p.toString());
    }

    @Test
    void enteringWithClosedDoorsCollides() throws Exception {
        final LiftView view = fastView(2, 1);
        final Passenger p = view.createPassenger(0, 1);
        p.begin();
        // openDoors is never called, so the passenger walks into closed doors, and the exception
        // also puts the passenger in its ERROR state.
        final IllegalStateException e = assertThrows(IllegalStateException.class, p::enterLift);
        assertTrue(e.getMessage().startsWith("Collided with entry door"), e.getMessage());
        assertTrue(p.toString().contains("ERROR"), p.toString());
    }

    @Test
    void movingPastTheTopFloorThrowsAndPassengersYell() throws Exception {
        final LiftView view = fastView(2, 1);
        final Passenger p = board(view, 1);
        view.closeDoors();
        // With two floors the valid floors are 0 and 1, so a move to 2 is rejected, and the
        // passenger already inside is marked ERROR.
        final IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> view.moveLift(0, 2));
        assertTrue(e.getMessage().contains("invalid lift move"), e.getMessage());
        assertTrue(p.toString().contains("ERROR"), p.toString());
    }

    @Test
    void overloadedLiftEjectsThePassengerNearestTheEntry() throws Exception {
        // Room for only one passenger, but both walk in while the doors stay open.
        final LiftView view = fastView(2, 1);
        final Passenger first = view.createPassenger(0, 1), second = view.createPassenger(0, 1);
        first.begin();
        second.begin();
        view.openDoors(0);
        first.enterLift();
        second.enterLift();

        // Standard error is swapped for a buffer to capture the overload message; the finally
        // restores it even if closeDoors throws, so later tests print as usual.
        final PrintStream err = System.err;
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        try {
            view.closeDoors();
        } finally {
            System.setErr(err);
        }
        // The passenger who entered first stays in; the second, who entered last and stands
        // nearest the entry, ends in ERROR.
        assertTrue(out.toString().contains("lift overloaded"), out.toString());
        assertTrue(first.toString().contains("in lift"), first.toString());
        assertTrue(second.toString().contains("ERROR"), second.toString());
    }

    @Test
    void walksEndOnTheirTargetAndAnimatedOnesOnTheFirstFrame() throws Exception {
        final LiftState lift = new LiftState(2, 1);
        // At unlimited rate the walks finish without real-time delays.
        lift.clock.setRate(SimulationClock.UNLIMITED_RATE);
        final Walker walker = new Walker(0, 1, lift);
        walker.walkTo(0, false);
        assertEquals(0, walker.getX());
        // The walk above leaves the figure mid-stride; a short animated walk still stops on frame 0.
        walker.walkTo(40, true);
        assertEquals(40, walker.getX());
        // Reads the Walker's private animation state and then that object's frameIndex field by
        // reflection, since the frame cannot be reached any other way.
        final Field state = Walker.class.getDeclaredField("animationState");
        state.setAccessible(true);
        final Object animation = state.get(walker);
        final Field frameIndex = animation.getClass().getDeclaredField("frameIndex");
        frameIndex.setAccessible(true);
        assertEquals(0, frameIndex.getInt(animation));
    }
}
