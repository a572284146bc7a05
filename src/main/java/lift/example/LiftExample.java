/*
 * Starts passenger threads and one lift thread. Each passenger thread loops forever, taking one
 * new passenger at a time through begin, waitToEnter, enterLift, entered, waitToExit, exitLift,
 * exited and end. The lift thread sweeps up and down, opening the doors only where stopAt asks for
 * it.
 */
package lift.example;

import lift.LiftView;
import lift.Passenger;

/**
 * An example lift: passenger threads and a lift thread that share one monitor, LiftMonitor.
 * The lift thread calls moveLift, openDoors and closeDoors outside the monitor.
 */
public class LiftExample {
    private static final int NBR_FLOORS = 7, MAX_PASSENGERS = 4, NBR_PASSENGER_THREADS = 20;

    public static void main(String[] args) {
        final LiftView view = new LiftView(NBR_FLOORS, MAX_PASSENGERS);
        final LiftMonitor monitor = new LiftMonitor(view, NBR_FLOORS, MAX_PASSENGERS);

        for (int i = 0; i < NBR_PASSENGER_THREADS; i++) {
            new Thread(() -> {
                while (true) {
                    final Passenger passenger = view.createPassenger();
                    final int from = passenger.getStartFloor(), to = passenger.getDestinationFloor();

                    passenger.begin();
                    monitor.waitToEnter(from, to);
                    passenger.enterLift();
                    // Tells the monitor the walk is over, so serveOpenDoors can close the doors.
                    monitor.entered();
                    monitor.waitToExit(to);
                    passenger.exitLift();
                    monitor.exited();
                    passenger.end();
                }
            }).start();
        }

        new Thread(() -> {
            int floor = 0, direction = 1;
            while (true) {
                // Blocks while nobody waits and the cage is empty, so the lift does not sweep
                // idly.
                monitor.awaitPassengers();
                if (monitor.stopAt(floor)) {
                    view.openDoors(floor);
                    monitor.serveOpenDoors();
                    view.closeDoors();
                } else {
                    // Turns around at either end; at floor 6 going up, 7 is out of range, so the
                    // lift moves to 5.
                    if (floor + direction < 0 || floor + direction >= NBR_FLOORS) {
                        direction = -direction;
                    }
                    view.moveLift(floor, floor + direction);
                    floor += direction;
                }
            }
        }).start();
    }
}
