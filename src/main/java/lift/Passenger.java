package lift;

/**
 * A passenger shown in a LiftView. Each passenger is driven by one thread of the lab code, which
 * calls begin, enterLift, exitLift and end in that order.
 */
public interface Passenger {

    /** The floor where this passenger waits for the lift. */
    int getStartFloor();

    /** The floor where this passenger leaves the lift. */
    int getDestinationFloor();

    /** Walks in on the start floor and waits there for the lift. */
    void begin();

    /** Walks from the entry corridor into the lift cage; the doors must be open on the start floor. */
    void enterLift();

    /** Walks out of the lift cage; the doors must be open on the destination floor. */
    void exitLift();

    /** Walks away from the lift on the destination floor. */
    void end();
}
