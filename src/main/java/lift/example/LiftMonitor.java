package lift.example;

import java.util.Arrays;

import lift.LiftView;

/**
 * The state that the lift thread and the passenger threads share. Its waiting counts are shown in
 * the view.
 */
class LiftMonitor {
    private final LiftView view;
    private final int maxPassengers;
    /**
     * toEnter[f] counts passengers at f who have not taken a place yet. toExit[f] counts those in
     * the cage bound for f.
     */
    private final int[] toEnter, toExit;  // passengers waiting, per floor

    private int floor = 0;            // the lift's floor, while it is not moving
    private boolean doorsOpen = false;
    private int load = 0;             // passengers in the cage, or walking in or out of it
    private int walking = 0;          // passengers walking in or out right now

    LiftMonitor(LiftView view, int nbrFloors, int maxPassengers) {
        this.view = view;
        this.maxPassengers = maxPassengers;
        toEnter = new int[nbrFloors];
        toExit = new int[nbrFloors];
    }

    // ----- called by passenger threads

    /** Waits until the doors are open on floor from and the cage has room, then takes a place. */
    synchronized void waitToEnter(int from, int to) {
        // Counted and notified before waiting, so awaitPassengers and serveOpenDoors can wake.
        toEnter[from]++;
        showCounts();
        notifyAll();
        // load already includes passengers still walking in, so the capacity is never exceeded.
        while (!(doorsOpen && floor == from && load < maxPassengers)) {
            await();
        }
        toEnter[from]--;
        toExit[to]++;
        load++;
        // Counted before leaving the monitor, so serveOpenDoors keeps the doors open until entered
        // is called.
        walking++;
        showCounts();
    }

    /** Waits until the doors are open on floor to. */
    synchronized void waitToExit(int to) {
        while (!(doorsOpen && floor == to)) {
            await();
        }
        toExit[to]--;
        // load drops only in exited. Until then, the place stays taken and the doors stay open.
        walking++;
        showCounts();
    }

    /** A passenger has walked into the cage. */
    synchronized void entered() {
        walking--;
        notifyAll();
    }

    /** A passenger has walked out of the cage. */
    synchronized void exited() {
        walking--;
        load--;
        // Wakes serveOpenDoors, and also a passenger waiting for room.
        notifyAll();
    }

    // ----- called by the lift thread

    /**
     * The lift is at this floor. Returns true if someone wants to leave here, or to enter with
     * room in the cage.
     */
    synchronized boolean stopAt(int floor) {
        this.floor = floor;
        return needsOpenDoors();
    }

    /** Lets passengers in and out until nobody is walking and nobody more can enter or leave. */
    synchronized void serveOpenDoors() {
        doorsOpen = true;
        notifyAll();
        // Keeps the doors open while someone is still walking, or can still enter or leave here.
        while (walking > 0 || needsOpenDoors()) {
            await();
        }
        doorsOpen = false;
    }

    /** Waits while the cage is empty and nobody waits on any floor. */
    synchronized void awaitPassengers() {
        // load > 0 means someone is in the cage, even if nobody waits on any floor.
        while (load == 0 && Arrays.stream(toEnter).sum() == 0) {
            await();
        }
    }

    private boolean needsOpenDoors() {
        // With a full cage, waiting passengers alone do not open the doors.
        return toExit[floor] > 0 || (toEnter[floor] > 0 && load < maxPassengers);
    }

    private void showCounts() {
        // The view reads the arrays later, on its own thread, so it gets copies.
        view.showDebugInfo(toEnter.clone(), toExit.clone());
    }

    private void await() {
        try {
            wait();
        } catch (InterruptedException e) {
            throw new Error(e);
        }
    }
}
