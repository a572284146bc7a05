package wash.simulation.model;

/**
 * The ways the washing machine can be broken by its controller. Each mode has a condition over
 * the {@link WashingState}, registered by {@link #registerTriggers(WashingState)}, and a short
 * text for the display.
 */
public enum FailureMode {
	/**
	 * These texts follow the program and elapsed time on the display, so they are kept short.
	 */
	USER_IN_DANGER("SPUN WHILE UNLOCKED"),
	OVERFLOWING("UNLOCKED WITH WATER"),
	OVERHEATING("OVERHEATING"),
	MECHANICAL_FAILURE("SPUN FAST WITH WATER"),
	DRAIN_OVERFLOWING("DRAINED WHILE FILLING"),
	OVERFILLING("OVERFILLED");

	/** Short text for the display. */
	public final String text;

	FailureMode(String text) {
		this.text = text;
	}

	/** Makes the state fail in each mode the first time that mode's condition holds. */
	public static void registerTriggers(WashingState state) {
		state.when(state::isUnlockedWithSpinningBarrel, () -> state.fail(USER_IN_DANGER));
		state.when(state::isUnlockedWithWater, () -> state.fail(OVERFLOWING));
		state.when(state::isOverHeating, () -> state.fail(OVERHEATING));
		state.when(state::isCentrifugingWithWater, () -> state.fail(MECHANICAL_FAILURE));
		state.when(state::bothDrainingAndFilling, () -> state.fail(DRAIN_OVERFLOWING));
		state.when(state::isOverfilling, () -> state.fail(OVERFILLING));
	}

	/** Throws an unchecked exception naming this failure and the simulated time it occurred. */
	public void throwError(String timestamp) {
		// Unchecked, so it can be thrown from listeners and threads that declare no exceptions.
		throw new IllegalStateException("washing machine failure " + name() + " (" + text + ") at " + timestamp);
	}
}
