/*
 * Turns simulated milliseconds into real waiting for threads that call delay, at a rate another
 * thread can change. The rate is guarded by the clock's monitor. setRate notifies every delaying
 * thread so it re-plans with the new rate, and it runs the state-change listeners only after
 * releasing the lock.
 */
package se.evsavia.cs.concurrency_course;

import se.evsavia.cs.util.Observable;

public class SimulationClock extends Observable {
    public static final double UNLIMITED_RATE = Double.POSITIVE_INFINITY;
    private double rate = 1;

    public void setRate(double rate) {
        synchronized (this) {
            this.rate = rate;
            notifyAll();
        }
        runStateChangeListeners();
    }

    /**
     * Returns the current simulation rate.
     */
    public synchronized double getRate() {
        return rate;
    }

    /**
     * @param durationMillis Duration in simulated milliseconds
     */
    public synchronized void delay(double durationMillis) {
        try {
            var simulationDelay = 0.0;
            // Progress is counted in simulated ms. For example, at rate 2 a delay of 100 simulated
            // ms waits 50 real ms.
            while (simulationDelay < durationMillis) {
                var rate = this.rate;
                if (rate == 0) {
                    // At rate 0 the wait releases the lock and blocks until setRate notifies.
                    wait();
                } else if (rate == SimulationClock.UNLIMITED_RATE) {
                    break;
                } else {
                    final var t = System.nanoTime();
                    var rem = durationMillis - simulationDelay;
                    final var realTimeOfReturn = t + (long) Math.ceil(rem * 1e6 / rate);
                    var realTimeNow = t;
                    while (realTimeNow < realTimeOfReturn && rate == this.rate) {
                        wait((realTimeOfReturn - realTimeNow) / 1000000,
                            (int) ((realTimeOfReturn - realTimeNow) % 1000000));
                        realTimeNow = System.nanoTime();
                    }
                    simulationDelay += (realTimeNow - t) * rate * 1e-6;
                }
            }
        } catch (InterruptedException e) {
            // Interruption surfaces as an unchecked Error, so callers need no throws clause.
            throw new Error(e);
        }
    }
}
