/*
 * Checks that LiftState.move rejects a move whose start floor is not the lift's current floor,
 * which is 0 on a new lift, and that the message names both floors.
 */
package lift.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class LiftStateTest {

    @Test
    void moveFromAnotherFloorNamesTheLiftsFloor() {
        final LiftState lift = new LiftState(3, 2);
        final IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> lift.move(1, 2));
        assertEquals("illegal lift move: requested move from 1, but lift is on floor 0", e.getMessage());
    }
}
