package factory.control;

/**
 * A short history of the conveyor belt's acceleration (px/s², in simulated time), which the
 * widgets sway with. A new state is at rest.
 */
public class DynamicState {
    private static final int HISTORY = 16;

    /** Changes, oldest first: from times[i] (ms) on, the acceleration was accelerations[i]. */
    private final long[] times = new long[HISTORY];
    private final double[] accelerations = new double[HISTORY];
    private int count = 0;

    /** Records that the belt's acceleration changed to this value now. */
    synchronized void record(double acceleration) {
        // When the history is full, the oldest change is dropped and the rest shift down by one.
        // The arrays keep the newest 16, oldest first.
        if (count == HISTORY) {
            System.arraycopy(times, 1, times, 0, HISTORY - 1);
            System.arraycopy(accelerations, 1, accelerations, 0, HISTORY - 1);
            --count;
        }
        times[count] = System.currentTimeMillis();
        accelerations[count] = acceleration;
        ++count;
    }

    public double getCurrentAcceleration() {
        // With millisAgo = 0, this returns the change in force now.
        return getAcceleration(0);
    }

    /** The acceleration the belt had millisAgo milliseconds ago. */
    public synchronized double getAcceleration(long millisAgo) {
        final long then = System.currentTimeMillis() - millisAgo;
        // Searches from the newest entry. The first entry at or before then is the value in force
        // at that time.
        for (int i = count - 1; i >= 0; --i) {
            if (times[i] <= then) {
                return accelerations[i];
            }
        }
        // Before the oldest kept change, or with no changes at all, the belt counts as at rest.
        return 0;
    }
}
