/*
 * Each argument pair is a failure mode and a lambda that drives a new WashingState at speed 1 into
 * that mode. The parameterized test checks that the state reports the mode and that awaitButton
 * then throws an IllegalStateException. The exception's message must carry the mode's name and a
 * time stamp. update takes elapsed nanoseconds, so multiples of SECOND advance simulated seconds.
 * A separate test checks that a failure switches the heater off.
 */
package wash.simulation.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.Consumer;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

class FailureModeTest {
	/** At speed 1, nanoseconds of one simulated second. */
	private static final long SECOND = 1_000_000_000L;

	private static Arguments cause(FailureMode mode, Consumer<WashingState> cause) {
		return Arguments.of(mode, cause);
	}

	static Stream<Arguments> causes() {
		return Stream.of(
				cause(FailureMode.USER_IN_DANGER, s -> s.setSpinMode(2)),
				cause(FailureMode.OVERFLOWING, s -> {
					s.fill(true);
					// 30 simulated seconds of filling without locking.
					s.update(30 * SECOND);
				}),
				cause(FailureMode.OVERHEATING, s -> {
					s.lock(true);
					// Heating for one simulated second with the door locked and no water added.
					s.heat(true);
					s.update(SECOND);
				}),
				cause(FailureMode.MECHANICAL_FAILURE, s -> {
					s.lock(true);
					s.fill(true);
					s.update(30 * SECOND);
					s.fill(false);
					// After 30 s of filling and closing the valve, spin mode 4 is set with the
					// water still inside.
					s.setSpinMode(4);
				}),
				cause(FailureMode.DRAIN_OVERFLOWING, s -> {
					s.fill(true);
					// Filling and draining at the same time.
					s.drain(true);
				}),
				cause(FailureMode.OVERFILLING, s -> {
					s.lock(true);
					s.fill(true);
					// 200 simulated seconds of filling with the door locked.
					s.update(200 * SECOND);
				}));
	}

	@ParameterizedTest
	@MethodSource("causes")
	void eachFailureTriggersFromItsConditionAndThenAwaitButtonThrows(FailureMode mode, Consumer<WashingState> cause) {
		final WashingState state = new WashingState(1);
		cause.accept(state);
		assertEquals(mode, state.getFailureMode());
		final IllegalStateException e = assertThrows(IllegalStateException.class, state::awaitButton);
		assertTrue(e.getMessage().contains(mode.name()), e.getMessage());
		// The stamp needs one or more hour digits, then two-digit minutes, seconds and hundredths,
		// for example 0:00:30.00.
		assertTrue(e.getMessage().matches(".*\\d+:\\d\\d:\\d\\d\\.\\d\\d.*"), e.getMessage());
	}

	@Test
	void heaterIsOffAfterAFailure() {
		final WashingState state = new WashingState(1);
		state.lock(true);
		state.fill(true);
		// 60 s of filling, then heating, then draining while the fill valve is still open; the
		// resulting DRAIN_OVERFLOWING must leave the heater off.
		state.update(60 * SECOND);
		state.heat(true);
		state.drain(true);
		assertEquals(FailureMode.DRAIN_OVERFLOWING, state.getFailureMode());
		assertFalse(state.isHeating());
	}
}
