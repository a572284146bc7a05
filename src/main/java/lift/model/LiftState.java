/*
 * Simulates the lift cage position and owns its doors as a monitor driven by System.nanoTime and
 * the clock rate, and derives the drawing layout from the floor count and cage capacity. move
 * validates and starts a motion, releases the monitor to inspect passenger threads, then waits
 * until getY, polled by another thread, carries y to the target and calls reachedDestination. It
 * also watches registered passenger threads and the lift thread. If a passenger is blocked on a
 * monitor owned by the lift thread, or if a thread sleeps via Thread.sleep, it prints guidance to
 * stderr and latches flags that accessors report.
 */
package lift.model;

import java.lang.management.LockInfo;
import java.lang.management.ThreadInfo;
import java.util.Set;

import lift.LiftView;
import lift.view.autogen.AnimationFrames;

import se.evsavia.cs.concurrency_course.SimulationClock;

/**
 * 								  InternalDoor
 *								+--------------+
 * 								|  |        |  |
 * 								|  |        |  |
 * 								|  |        |  |
 *  Entry                        |  |        |  |                       Exit
 *  +-----------------+-------------+---------------+------------------+
 *  |                 |  |        |  |               |                  |
 *  |                 |  |  CAGE  |  |               |                  |
 *  |                 |  |        |  |               |                  |
 *  |                 |  |        |  |               |                  |
 *  +-----------------+-------------+---------------+------------------+
 * 	                  |  |        |  |
 *	                  |  |        |  |
 *	                  |  |        |  |
 *	                  |  +--------+  |
 *	                  | ExternalDoor |
 *	                  +--------------+
 *
 *
 *
 *    B        A
 *   +----------+   
 *  /          / 	 
 * +----------+
 * 
 * A = PERSPECTIVE_DX
 * B = PERSPECTIVE_DY
 * ENTRY_WIDTH = Width at ExternalDoor
 * EXIT_WIDTH = Width at Exit
 * 
 */
public class LiftState {
	public static final int
		FLOOR_HEIGHT = 90,
		ENTRY_WIDTH = 320,
		EXIT_WIDTH = 213,
		SHAFT_X = 320,
		PERSPECTIVE_DX = 18,
		PERSPECTIVE_DY = 9,

		/*
		 * To place the right number of passengers in the cage
		 * the following constants are used.
		 */
		PASSENGER_DISTANCE = LiftView.PASSENGER_LINE_WIDTH+1; // The distance between passengers.

	/**
	 * Measures horizontal slack inside a 32-pixel-wide waiting frame, so adjacent standing
	 * passengers can be packed closer than the full frame width.
	 */
	private static final int
		STANDING_PASSENGER_SPACE_ON_LEFT  = (int) Math.floor(AnimationFrames.WAITING_FRAME.leftMostPoint()), // The amount of space on the left of the waiting frame.
		STANDING_PASSENGER_SPACE_ON_RIGHT = 32 - (int) Math.ceil(AnimationFrames.WAITING_FRAME.rightMostPoint()), // The amount of space on the right of the waiting frame.
		STANDING_PASSENGER_WIDTH = 32 + PASSENGER_DISTANCE - STANDING_PASSENGER_SPACE_ON_LEFT - STANDING_PASSENGER_SPACE_ON_RIGHT, // The desired width taking STANDING_PASSENGER_SPACE_ON_LEFT into consideration.

		FIRST_IN_QUEUE = 32 + PASSENGER_DISTANCE - STANDING_PASSENGER_SPACE_ON_RIGHT; //The position of the right most passenger in queue.

	public static final int
		LEFTMOST_LIFT_POSITION = SHAFT_X + 18 - STANDING_PASSENGER_SPACE_ON_LEFT;

	/**
	 * Pixels per nanosecond at rate 1: 90 pixels / 1e-7 = 900,000,000 ns per floor.
	 */
	private static final double LIFT_SPEED = 1e-07; // Full motion between floors in 0.9 seconds

	public final int
		nbrFloors,
		maxPassengers,
		shaftWidth,
		exitX,
		width,
		height;

	public final SimulationClock clock = new SimulationClock();
	public final DoorState doors = new DoorState(clock);
	private Thread liftThread = null;

	/////////////////////////////////////////////////////////////
	// Private monitor state                                   //                                   
	//                                                         //
	private LiftDirection direction = LiftDirection.IDLE;      //
	/**
	 * Target floor of the current move; it may lie outside 0..nbrFloors-1 when the lift is sent
	 * into the floor or ceiling.
	 */
	private int toFloor; 					                   //
 	private int currentFloor = 0;                              //
	private int destY;                     		  		       //
	/**
	 * Pixel row of the cage top; it shrinks as the lift rises, because floor 0 is drawn lowest.
	 */
	private double y;                                          //
	private long updateTime;                                   //
	/**
	 * Set when the target lies beyond the shaft, so reachedDestination ends the move as stuck
	 * instead of idle.
	 */
	private boolean                                            //
	    willHitFloorOrCeiling = false;                         //
	//                                                         //
	/////////////////////////////////////////////////////////////
    //
    // Blocking checks
    //
    private static final boolean BLOCKING_CHECKS_ENABLED;
    static {
	    // Checks are on unless the property is set to a non-empty value; any non-empty value
	    // disables them.
	    BLOCKING_CHECKS_ENABLED = System.getProperty("se.evsavia.cs.concurrency_course.lift.disable_blocking_checks", "").length() == 0;
    }
    public final WalkerParking[] entryParking;
	public final WalkerParking cageParking;
    private boolean excessiveBlockingDetected = false;
    private boolean sleepingPassengerDetected = false;
    private boolean sleepingLiftDetected = false;

	private int nbrMoves = 0;
    private boolean haveWarnedAboutMultiFloorMovement = false;
    /**
     * Concurrent set, because passenger threads add and remove themselves while the lift thread
     * streams over it.
     */
    private final Set<Thread> passengerThreads = java.util.concurrent.ConcurrentHashMap.newKeySet();
    private static final java.lang.management.ThreadMXBean threadSupervisor = java.lang.management.ManagementFactory.getThreadMXBean();
    static {
	    // Turns off extra measurements; only thread states, lock info and stack traces are read
	    // from the bean.
	    threadSupervisor.setThreadContentionMonitoringEnabled(false);
	    threadSupervisor.setThreadCpuTimeEnabled(false);
	    if (threadSupervisor instanceof com.sun.management.ThreadMXBean)
		    ((com.sun.management.ThreadMXBean) threadSupervisor).setThreadAllocatedMemoryEnabled(false);
    }

	public LiftState(int nbrFloors, int maxPassengers) {
		this.nbrFloors = nbrFloors;
		this.maxPassengers = maxPassengers;
		// Sizes the shaft so maxPassengers standing passengers fit side by side at
		// STANDING_PASSENGER_WIDTH spacing, plus margins.
		this.shaftWidth = 18 + FIRST_IN_QUEUE + STANDING_PASSENGER_WIDTH * (maxPassengers - 1) - STANDING_PASSENGER_SPACE_ON_LEFT+PASSENGER_DISTANCE;
		this.entryParking = new WalkerParking[nbrFloors];
		for (int i=0; i<nbrFloors; i++)
			entryParking[i]=new WalkerParking(SHAFT_X - FIRST_IN_QUEUE, STANDING_PASSENGER_WIDTH);
		this.cageParking = new WalkerParking(SHAFT_X + shaftWidth - FIRST_IN_QUEUE, STANDING_PASSENGER_WIDTH);
		this.exitX = SHAFT_X+shaftWidth+PERSPECTIVE_DX;
		this.width = exitX+EXIT_WIDTH-PERSPECTIVE_DX;
		this.height = FLOOR_HEIGHT*nbrFloors-1;
		// The cage starts level with floor 0.
		destY = floorY(currentFloor);
		y = destY;
	}

	/**
	 * Moves the lift from startFloor to endFloor and waits until it arrives,
	 * or until it gets stuck in the floor or ceiling.
	 */
    public void move(int startFloor, int endFloor) throws InterruptedException {
	    // The rate is sampled once, before taking the lock, and decides whether the move completes
	    // instantly.
	    final double rate = clock.getRate();
        synchronized (this) {
	        Thread thread = Thread.currentThread();
	        // The first thread that ever calls move is remembered as the lift thread for
	        // sleepingLiftDetected.
	        if (liftThread == null) {
	            liftThread = thread;
            }
	        // Preconditions: lift idle (a stuck lift stays non-idle, so later moves fail here),
	        // different floors, and the start matching currentFloor.
	        if (direction != LiftDirection.IDLE)
		        throw new IllegalStateException(String.format("illegal lift move: requested requested move from %d to %d, but lift is %s", startFloor, endFloor, direction));
            if (startFloor == endFloor)
                throw new IllegalArgumentException(String.format("illegal lift move: requested move from %d to %d", startFloor, endFloor));
	        if (startFloor != currentFloor)
	        	throw new IllegalArgumentException(String.format("illegal lift move: requested move from %d, but lift is on floor %d", startFloor, currentFloor));
	        direction = startFloor < endFloor ?
			        LiftDirection.MOVING_UP :
					LiftDirection.MOVING_DOWN;
	        // Above the top floor: the target row is -18, two perspective steps past row 0.
	        if (endFloor >= nbrFloors) {
	            destY = -PERSPECTIVE_DY*2;
	            willHitFloorOrCeiling = true;
            } else if (endFloor < 0) {
	            // Below floor 0: with 7 floors this is 7*90+18-90 = 558, 18 pixels past floor 0's
	            // row 540.
	            destY = nbrFloors*FLOOR_HEIGHT + PERSPECTIVE_DY*2 - FLOOR_HEIGHT;
	            willHitFloorOrCeiling = true;
            } else {
		        destY = floorY(endFloor);
	        }
            toFloor = endFloor;
	        updateTime = System.nanoTime();
            // Warns once, and only after two earlier moves. Example: 0 to 4 suggests midFloor 2.
            if (!haveWarnedAboutMultiFloorMovement && Math.abs(startFloor - endFloor) > 1 && nbrMoves >= 2) {
                int midFloor = (startFloor + endFloor)/2;
                System.err.println("** WARNING: lift moves directly from floor "+startFloor+" to floor "+endFloor+".");
                System.err.println("   (Hint: what happens if a passenger shows up on floor "+midFloor+" right now?)");
                haveWarnedAboutMultiFloorMovement = true;
            }
            nbrMoves++;
	        // At infinite rate the move finishes under the lock, so the wait loop below exits at
	        // once.
	        if (rate == Double.POSITIVE_INFINITY) {
		        reachedDestination();
	        }
	    }
        // Runs with this monitor released, so a passenger BLOCKED on a lock owned by this thread
        // must be waiting for some other monitor that move's caller still holds.
        checkIfAnyPassengerThreadsBlockedByLift();
        synchronized (this) {
            // Also exits when the lift is stuck, since currentFloor is not updated in that case.
            while (currentFloor != endFloor && direction != LiftDirection.STUCK_IN_FLOOR_OR_CEILING) {
                wait();
            }
        }
    }

	/**
	 * Always called with the monitor held, either from move or from getY.
	 */
	private void reachedDestination() {
		if (willHitFloorOrCeiling) {
			direction = LiftDirection.STUCK_IN_FLOOR_OR_CEILING;
		} else {
			direction = LiftDirection.IDLE;
			currentFloor = toFloor;
			// Snaps y exactly to destY, which the exact comparison in levelWithFloor depends on.
			y = destY;
		}
		notifyAll();
	}

	/**
	 * Advances y by the elapsed time each time it is polled, and finishes the move once y passes
	 * destY; the overshoot is snapped back only on normal arrival.
	 */
	public synchronized int getY() {
		final double rate = clock.getRate();
		long t = System.nanoTime();
		long deltaTime = t - updateTime;
		if (deltaTime > 0) {
			updateTime = t;
			switch (direction) {
				case MOVING_UP:
					y -= deltaTime * LIFT_SPEED * rate;
					if (y <= destY) reachedDestination();
					return (int) y;
				case MOVING_DOWN:
					y += deltaTime * LIFT_SPEED * rate;
					if (y >= destY) reachedDestination();
					return (int) y;

			}
		}
		// Reached when idle, stuck, or when no time has passed since the last update.
		return destY;
	}

	public synchronized boolean levelWithFloor(int floor) {
		return (direction == LiftDirection.IDLE &&
				y == floorY(floor));
	}

	public synchronized boolean levelWithCurrentFloor() {
		return levelWithFloor(currentFloor);
	}

	public synchronized boolean doorsFullyOpenOnCurrentFloor() {
		return doors.fullyOpenOnFloor(currentFloor);
	}

	public int floorY(int floor) {
		// Example: 7 floors, floor 0 gives (7-0-1)*90 = 540; the top floor, 6, gives 0.
		return (nbrFloors - floor - 1)*FLOOR_HEIGHT;
	}
	public int floorAt(int y) {
		// Inverse of floorY with rounding: y 520 gives 7-1-round(5.78) = 0.
		return nbrFloors - 1 - Math.round(y/(float)FLOOR_HEIGHT);
	}
	public void requireValidFloor(int floor) {
		if (floor < 0 || floor >= nbrFloors) {
			throw new IllegalArgumentException("invalid floor number: "+floor);
		}
	}
    public synchronized boolean excessiveBlockingDetected() {
        return excessiveBlockingDetected;
    }

    public synchronized boolean sleepingPassengerDetected() {
	    return sleepingPassengerDetected;
    }

	public synchronized boolean sleepingLiftDetected() {
    	// Reports false until the lift thread is known or if checks are disabled; once true, it
    	// stays true.
    	if (liftThread == null || !BLOCKING_CHECKS_ENABLED) return false;
    	if (sleepingLiftDetected) return true;
    	// Only a TIMED_WAITING lift thread is inspected, matching a thread inside Thread.sleep.
    	if (liftThread.getState() == Thread.State.TIMED_WAITING) {
    		sleepingLiftDetected = checkSleeping(liftThread.getStackTrace(), "The lift");
	    }
		return sleepingLiftDetected;
	}

	public synchronized boolean isStuckInFloorOrCeiling() {
		if (direction == LiftDirection.STUCK_IN_FLOOR_OR_CEILING) return true;
		return false;
	}

	/**
	 * Scans from the most recent frame outward. A SimulationClock frame seen before any
	 * Thread.sleep frame ends the scan with false. When a sleep frame is found, the caller
	 * location from the frame after it is printed, if that location is known.
	 */
	private boolean checkSleeping(StackTraceElement[] stackTrace, String threadDescription) {
		if (stackTrace.length > 0) {
			for (int i=0; i < stackTrace.length;i++) {
				StackTraceElement elem = stackTrace[i];
				if (SimulationClock.class.getTypeName().equals(elem.getClassName())) return false;
				if ("java.lang.Thread".equals(elem.getClassName()) && "sleep".equals(elem.getMethodName())) {
					System.err.println("** ERROR:\n\n   "+threadDescription+" thread called Thread.sleep().");
					if (i < stackTrace.length - 1) {
						StackTraceElement next = stackTrace[i + 1];
						if (next.getFileName() != null && next.getLineNumber() >= 0) {
							System.err.printf("   (%s:%d)\n", next.getFileName(), next.getLineNumber());
						}
					}
					System.err.println("\n   This is NOT a robust technique for synchronization,\n   and should not be used in this lab.");
					System.err.println("\n   If you increase the simulation rate to its maximum,\n   inappropriate delays will likely become apparent.");
					System.err.println("\n   Use wait(), with suitable conditions, in your monitor.");
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}

	private void checkIfAnyPassengerThreadsBlockedByLift() {
		if (!BLOCKING_CHECKS_ENABLED || excessiveBlockingDetected || sleepingPassengerDetected) return;
		final long liftThreadId = Thread.currentThread().getId();
        // Only BLOCKED threads (lock contention) and TIMED_WAITING threads (possible sleep) are
        // candidates.
        long[] blockedIds = passengerThreads.stream()
		        .filter(th -> th.getState() == Thread.State.BLOCKED || th.getState() == Thread.State.TIMED_WAITING)
		        .mapToLong(Thread::getId).toArray();
        if (blockedIds.length > 0) {
		    // Requests full stack depth; entries come back null for threads that have ended since
		    // the filter ran.
		    for (ThreadInfo ti : threadSupervisor.getThreadInfo(blockedIds, Integer.MAX_VALUE)) {
		    	if (ti == null) continue;
		    	if (ti.getThreadState() == Thread.State.BLOCKED && ti.getLockOwnerId() == liftThreadId) {
				    // time in milliseconds for moving one floor
				    long ms = Math.round(FLOOR_HEIGHT/LIFT_SPEED/1_000_000);
				    // With the constants above, ms evaluates to 900. The lock's short class name
				    // is added to the message when it is known.
				    LockInfo lockInfo = ti.getLockInfo();
				    String cn = "";
				    if (lockInfo != null) {
					    String lockClassName = lockInfo.getClassName();
					    if (lockClassName != null) {
						    int i = lockClassName.lastIndexOf('.');
						    if (i >= 0) lockClassName = lockClassName.substring(i+1);
						    cn = " ("+lockClassName+")";
						    }
				    }
				    System.err.println("** ERROR:\n" +
						    "   Your lift thread called moveLift() while holding the monitor"+cn+".\n" +
						    "   The method takes about " + ms + " milliseconds to run, and during that time other\n" +
						    "   threads are locked out from the monitor.\n");
				    System.err.println("   The lift may run past waiting passengers, as passenger threads are blocked.\n");
				    System.err.println("   Calling a time-consuming operation while holding a monitor is, in most cases,");
				    System.err.println("   a design error.  This solution is not acceptable (see instructions).\n");
				    System.err.println("HERE'S HOW TO SOLVE THIS:\n");
				    System.err.println("   Re-design your lift thread to call moveLift() outside the monitor.");
				    System.err.println("   Call moveLift() directly from the loop that also calls your monitor.\n");
				    // Filters this thread's stack, dropping Thread, LiftView, LiftState and
				    // lock-class frames, and lists the remaining frames as candidate loop
				    // locations.
				    StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
				    int c = 0;
				    for (StackTraceElement elem : stackTrace) {
					    if (Thread.class.getName().equals(elem.getClassName())) continue; // skip java.lang.Thread
					    if (LiftView.class.getName().equals(elem.getClassName())) continue; // skip LiftView
					    if (LiftState.class.getName().equals(elem.getClassName())) continue; // skip liftState
					    if (lockInfo != null && lockInfo.getClassName() != null && lockInfo.getClassName().equals(elem.getClassName())) continue;
					    if (c == 0) System.err.print("   Judging from your code, we guess that loop could perhaps be found\n   ");
					    else System.err.print(", OR\n   ");
					    if (elem.getMethodName().contains("lambda$")) {
						    System.err.print("in your lambda expression");
					    } else {
						    System.err.print("in your method " + elem.getMethodName());
					    }
					    c++;
					    String clsName = elem.getClassName();
					    int i = clsName.lastIndexOf('.');
					    if (i >= 0) clsName = clsName.substring(i+1);
					    System.err.print(" in class "+clsName+"\n     ("+elem.getFileName()+":"+elem.getLineNumber()+")");
				    }
				    if (c > 0) {
					    System.err.println(".");
					    if (c == 1) {
						    System.err.print("   But this is only a guess");
					    } else {
						    System.err.print("   But these are only guesses");
					    }
					    System.err.println(", and it's up to you to decide where to make the");
					    System.err.println("   changes.\n");
				    }
				    
				    System.err.println("   The loop needs variables indicating (1) which floor the lift is currently on");
				    System.err.println("   and (2) which floor it is about to move to.  These values still need to be");
				    System.err.println("   coordinated with the monitor state, of course.\n");
					
				    System.err.println("   It is NOT sufficient to \"solve\" this issue by simply adding a call to");
				    System.err.println("   Thread.sleep() or Thread.yield() -- your lab teacher will not accept such a");
				    System.err.println("   fragile solution.");
					    
				    // Latches the flag; the guard at the top then skips all later checks.
				    excessiveBlockingDetected = true;
				    return; 
	            } else if (ti.getThreadState() == Thread.State.TIMED_WAITING) {
		            // A sleeping passenger latches its flag and stops the scan; otherwise the
		            // remaining threads are examined.
		            sleepingPassengerDetected = checkSleeping(ti.getStackTrace(), "A passenger");
				    if (sleepingPassengerDetected) return;
		        }
			}
        }
	}

    /**
     * Only threads registered here are examined by the blocking and sleeping checks.
     */
    public void registerPassengerThread() {
        passengerThreads.add(Thread.currentThread());
    }

    public void unregisterPassengerThread() {
        passengerThreads.remove(Thread.currentThread());
    }

	private enum LiftDirection {
		MOVING_UP,
		MOVING_DOWN,
		IDLE,
		STUCK_IN_FLOOR_OR_CEILING
	}
}
