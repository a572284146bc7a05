/*
 * Exercises WalkerParking, which gives each Walker an x position. A parking built with 100 and 10
 * offers the places 100, 90, 80 and so on, and allocate hands out the free place nearest 100.
 * release frees a walker's place, and reallocate picks among free places at or right of a given x,
 * in the order of a comparator. All three walkers share one LiftState.
 */
package lift.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Comparator;

import org.junit.jupiter.api.Test;

import lift.Walker;

class WalkerParkingTest {
    /**
     * JUnit makes a new instance for each test method, so every test starts with fresh walkers.
     */
    private final LiftState lift = new LiftState(3, 2);
    private final Walker a = new Walker(0, 1, lift), b = new Walker(0, 1, lift), c = new Walker(0, 1, lift);

    @Test
    void allocateTakesTheFreePlaceNearestTheLift() {
        final WalkerParking parking = new WalkerParking(100, 10);
        assertEquals(100, parking.allocate(a));
        assertEquals(90, parking.allocate(b));
        assertEquals(80, parking.allocate(c));
        // Releasing twice does no harm. b gets 90 back because a still holds 100, making 90 the
        // free place nearest the lift.
        parking.release(b);
        parking.release(b);
        assertEquals(90, parking.allocate(b));
    }

    @Test
    void reallocateTakesTheFirstFreePlaceAtOrRightOfXInTheOrder() {
        final WalkerParking parking = new WalkerParking(100, 10);
        parking.allocate(a);
        parking.allocate(b);
        parking.allocate(c);
        parking.release(a);
        // free at or right of 85: 100, and b's own 90
        assertEquals(90, parking.reallocate(b, 85, Comparator.naturalOrder()));
        assertEquals(100, parking.reallocate(b, 85, Comparator.reverseOrder()));
        // nothing free at or right of 95 for c: allocate's place, which is 90
        assertEquals(90, parking.reallocate(c, 95, Comparator.naturalOrder()));
    }

    @Test
    void currentlyParkedAtNeedsThePlaceAndItsX() {
        final WalkerParking parking = new WalkerParking(100, 10);
        parking.allocate(a);
        // Both the walker and its exact x must match: 98.5 is not place 100.
        assertTrue(parking.currentlyParkedAt(a, 100.0));
        assertFalse(parking.currentlyParkedAt(a, 98.5));
        // b was never allocated, so it is parked nowhere.
        assertFalse(parking.currentlyParkedAt(b, 100.0));
        parking.release(a);
        assertFalse(parking.currentlyParkedAt(a, 100.0));
    }
}
