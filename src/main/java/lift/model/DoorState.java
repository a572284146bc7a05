/*
 * Models the lift doors as a monitor whose extent runs from DOOR_MAX_EXTENT (closed) down to 0
 * (fully open), timed by System.nanoTime and scaled by the simulation clock rate. openOnFloor and
 * close each start a motion and block the caller until the end state is reached. At a finite rate,
 * only getExtent advances extent and makes that final transition with notifyAll, so some other
 * thread must keep polling getExtent. At an infinite rate, both calls finish the motion at once.
 */
package lift.model;

import se.evsavia.cs.concurrency_course.SimulationClock;

public class DoorState {
    public static final int DOOR_MAX_EXTENT = 18;
    /**
     * Extent units per nanosecond at rate 1; getExtent multiplies it by the clock rate and the
     * elapsed nanoseconds.
     */
    private static final double DOOR_SPEED = (double) DOOR_MAX_EXTENT / 360_000_000; // Full motion in 0.36 seconds

    private final SimulationClock clock;

    private MotorState state = MotorState.ALL_CLOSED;
    private int activeDoor;
    private double extent = DOOR_MAX_EXTENT;
    /**
     * Holds the nanoTime of the last extent update; it stays -1 until the first open.
     */
    private long updateTime = -1;

    public DoorState(SimulationClock clock) { this.clock = clock; }

    /**
     * Precondition: doors ALL_CLOSED, otherwise IllegalStateException; the floor is not
     * range-checked here.
     */
    public synchronized void openOnFloor(int floor) throws InterruptedException {
        final double rate = clock.getRate();
        if (state != MotorState.ALL_CLOSED) {
            throw new IllegalStateException("Attempted to open doors on floor "+floor+", but doors are currently "+this);
        }
        updateTime = System.nanoTime();
        activeDoor = floor;
        if (rate != Double.POSITIVE_INFINITY) {
            state = MotorState.OPENING;
            // The loop also absorbs spurious wakeups; it ends only after getExtent has driven
            // extent to 0.
            while (state != MotorState.FULLY_OPEN) {
                wait();
            }
        } else {
            extent = 0; // fully open
            state = MotorState.FULLY_OPEN;
            notifyAll();
        }
    }

    public synchronized void close() throws InterruptedException {
        final double rate = clock.getRate();
        if (state != MotorState.FULLY_OPEN) {
            throw new IllegalStateException("Attempted to close doors, but doors are currently "+this);
        }
        updateTime = System.nanoTime();
        if (rate != Double.POSITIVE_INFINITY) {
            state = MotorState.CLOSING;
            // Ends only after getExtent has driven extent back up to DOOR_MAX_EXTENT.
            while (state != MotorState.ALL_CLOSED) {
                wait();
            }
        } else {
            extent = DOOR_MAX_EXTENT;
            state = MotorState.ALL_CLOSED;
            notifyAll();
        }
    }

    /**
     * Example: OPENING at rate 1 with 100,000,000 ns elapsed moves extent by
     * 18/360,000,000*100,000,000 = 5, so 18 becomes 13. Overshoot is clamped before the state
     * flips.
     */
    public synchronized int getExtent() {
        final double rate = clock.getRate();
        long t = System.nanoTime();
        long deltaTime = t - updateTime;
        if (deltaTime > 0) {
            switch (state) {
                case OPENING:
                    extent -= DOOR_SPEED * rate * deltaTime;
                    if (extent <= 0) {
                        extent = 0;
                        state = MotorState.FULLY_OPEN;
                        notifyAll();
                    }
                    break;
                case CLOSING:
                    extent += DOOR_SPEED * rate * deltaTime;
                    if (extent >= DOOR_MAX_EXTENT) {
                        extent = DOOR_MAX_EXTENT;
                        state = MotorState.ALL_CLOSED;
                        notifyAll();
                    }
                    break;
            }
            updateTime = t;
        }
        // Truncates toward zero, so 0.9 reports as 0.
        return (int) extent;
    }
    public synchronized boolean fullyOpenOnFloor(int floor) {
        return state == MotorState.FULLY_OPEN && activeDoor == floor;
    }

    public synchronized int getCurrentlyOpenDoor() {
        // Gives -1 whenever the doors are closed; during opening, closing or while open it gives
        // the active floor.
        return state == MotorState.ALL_CLOSED ? -1 : activeDoor;
    }

    @Override
    public synchronized String toString() {
        String s = state.toString().toLowerCase().replace('_', ' ');
        return state != MotorState.ALL_CLOSED ? s+" on floor "+activeDoor : s;
    }


    private enum MotorState {
        ALL_CLOSED,
        OPENING,
        CLOSING,
        FULLY_OPEN
    }
}
