/*
 * Times SimulationClock.delay against the real clock, with a new clock for each test. At unlimited
 * rate delay returns at once, at rate 0 it blocks until the rate changes, and at rate 2 it takes
 * about half the time it takes at the clock's initial rate.
 */
package se.evsavia.cs.concurrency_course;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class SimulationClockTest {
    private final SimulationClock clock = new SimulationClock();

    @Test
    void unlimitedRateReturnsAtOnce() {
        clock.setRate(SimulationClock.UNLIMITED_RATE);
        // At rate 1, 1e9 ms would be about 11.6 days, so only an immediate return beats the
        // preemptive 2 s timeout.
        assertTimeoutPreemptively(Duration.ofSeconds(2), () -> clock.delay(1e9));
    }

    @Test
    void haltedClockWaitsUntilTheRateChanges() throws InterruptedException {
        clock.setRate(0);
        Thread delaying = new Thread(() -> clock.delay(10));
        delaying.start();
        // join with a timeout returns after 500 ms while the halted delay still blocks.
        delaying.join(500);
        assertTrue(delaying.isAlive());
        // Changing the rate from another thread must wake the blocked delay; its 10 ms then ends
        // well within 5 s.
        clock.setRate(1);
        delaying.join(5000);
        assertFalse(delaying.isAlive());
    }

    @Test
    void doubleRateTakesAboutHalfTheTime() {
        long atOne = timeOfDelay(400);
        clock.setRate(2);
        long atTwo = timeOfDelay(400);
        double ratio = atTwo / (double) atOne;
        // Ideally the ratio is 0.5; the band from 0.35 to 0.75 allows for scheduling jitter in
        // real timings.
        assertTrue(ratio > 0.35 && ratio < 0.75, "ratio " + ratio);
    }

    private long timeOfDelay(double millis) {
        long t = System.nanoTime();
        clock.delay(millis);
        return System.nanoTime() - t;
    }
}
