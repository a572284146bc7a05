package wash.simulation.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

class WashingSupervisorTest {
	/**
	 * At 1000 times speed one simulated second is 1,000,000 ns and one simulated minute is
	 * 60,000,000 ns, which is 60 ms of real time.
	 */
	private static final int SPEED = 1000;
	/** Nanoseconds handed to update() for one simulated second. */
	private static final long SIMULATED_SECOND = 1_000_000_000L / SPEED;
	/** Real nanoseconds of one simulated minute. */
	private static final double MINUTE = 60e9 / SPEED;

	/** Stops the drum, locks, fills to 10 litres and heats to the temperature. */
	private static void prepare(WashingState state, double temperature) {
		state.setSpinMode(1);
		state.lock(true);
		state.fill(true);
		while (state.getWaterLevel() < 10) {
			state.update(SIMULATED_SECOND);
		}
		state.fill(false);
		state.heat(true);
		while (state.getTemperature() < temperature) {
			state.update(SIMULATED_SECOND);
		}
		state.heat(false);
	}

	/**
	 * Runs the listeners every few milliseconds, without changing water or temperature, until done
	 * or maxMinutes simulated minutes; with alternate, the drum changes direction every half
	 * simulated minute. Returns the real nanoseconds spent.
	 */
	private static long run(WashingState state, boolean alternate, double maxMinutes, BooleanSupplier done)
			throws InterruptedException {
		final long start = System.nanoTime();
		// Starting half a minute or more back makes the first pass switch direction at once.
		long lastSwitch = start - (long) MINUTE;
		int mode = 2;
		while (!done.getAsBoolean() && System.nanoTime() - start < maxMinutes * MINUTE) {
			if (alternate && System.nanoTime() - lastSwitch >= MINUTE / 2) {
				state.setSpinMode(mode);
				// Alternates between modes 2 and 3: 5 - 2 = 3 and 5 - 3 = 2.
				mode = 5 - mode;
				lastSwitch = System.nanoTime();
			}
			state.update(0);
			Thread.sleep(5);
		}
		return System.nanoTime() - start;
	}

	@Test
	void progressNeedsTheProgramsTemperatureLessTwoAndChangesOfDirection() throws InterruptedException {
		final WashingState state = new WashingState(SPEED);
		final WashingSupervisor supervisor = new WashingSupervisor(state);
		state.submitButtonPress(2); // socks: 60 degrees
		// 57.5 stays below 60 less 2, so no progress may count here.
		prepare(state, 57.5);
		run(state, true, 5, () -> false);
		assertEquals(0, supervisor.getWashingProgress());

		// 58.5 is above 60 less 2, so the run below makes progress.
		prepare(state, 58.5);
		state.setSpinMode(2);
		run(state, false, 5, () -> false);
		// Only the first 90 simulated seconds after the last change count: 5 %.
		assertTrue(supervisor.getWashingProgress() <= 6, "progress " + supervisor.getWashingProgress());
	}

	@Test
	void progressReachesHundredAfterThirtyMinutesOfWashing() throws InterruptedException {
		final WashingState state = new WashingState(SPEED);
		final WashingSupervisor supervisor = new WashingSupervisor(state);
		state.submitButtonPress(1); // shirt: 40 degrees
		prepare(state, 39);
		// 300 simulated minutes are 18 real seconds; the run ends as soon as progress reaches 100.
		final long nanos = run(state, true, 300, () -> supervisor.getWashingProgress() == 100);
		assertEquals(100, supervisor.getWashingProgress());
		// 29.9 rather than 30 leaves slack for clock granularity.
		assertTrue(nanos >= 29.9 * MINUTE, "after " + nanos / MINUTE + " simulated minutes");
	}

	@Test
	void damageGrowsAboveTheProgramsTemperatureAddFiveAndIsCompleteAfterTenMinutes()
			throws InterruptedException {
		final WashingState state = new WashingState(SPEED);
		final WashingSupervisor supervisor = new WashingSupervisor(state);
		state.submitButtonPress(1); // shirt: 40 degrees
		// 44.5 stays below 40 plus 5, so no damage may appear here.
		prepare(state, 44.5);
		run(state, false, 5, () -> false);
		assertEquals(0, supervisor.clothesDamage());

		// 45.5 is above 40 plus 5, so damage starts growing.
		prepare(state, 45.5);
		final long nanos = run(state, false, 100, () -> supervisor.clothesDamage() >= 1);
		assertEquals(1, supervisor.clothesDamage());
		assertTrue(nanos >= 9.9 * MINUTE, "after " + nanos / MINUTE + " simulated minutes");
	}
}
