package wash.simulation.model;

/**
 * Follows a {@link WashingState} as it runs and works out how far the clothes are washed and how
 * much they are damaged. Simulated time is real time multiplied by the state's speed.<br>
 * <br>
 * The clothes are washed while the cover is locked, the water is about half full, the drum spins
 * slowly and changes direction at least every minute, and the water is hotter than the program's
 * temperature less 2 degrees (program 1, the shirt: 40; program 2, the socks: 60); 30 simulated
 * minutes of that wash them completely. They are damaged while the water is more than 5 degrees
 * hotter than the program's temperature; 10 simulated minutes of that ruin them.
 */
public class WashingSupervisor {
	private static final double WASH_MILLIS = 30 * 60 * 1000;
	private static final double DAMAGE_MILLIS = 10 * 60 * 1000;

	/** What the state looked like at one moment. */
	private record Observation(long nanos, int program, boolean washing, boolean damaging) {}

	private final WashingState state;
	/**
	 * Starts at construction, so the first observation is credited with the time since then.
	 */
	private long lastNanos = System.nanoTime();
	private int program = 0;
	private double washedMillis = 0;
	private double damagedMillis = 0;

	public WashingSupervisor(WashingState state) {
		this.state = state;
		// The state is read before this object's lock is taken, so the two locks never nest.
		state.addOnStateChangeListener(this::observe, this::accumulate);
	}

	/** Percentage of the washing done, 0 to 100. */
	public synchronized int getWashingProgress() {
		// E.g. 900,000 simulated ms washed gives 50; capped because washed time keeps adding up
		// past 30 minutes.
		return (int) Math.min(100, washedMillis * 100 / WASH_MILLIS);
	}

	/** Damage to the clothes, 0 (none) to 1 (ruined). */
	public synchronized double clothesDamage() {
		return Math.min(1, damagedMillis / DAMAGE_MILLIS);
	}

	private Observation observe() {
		final int program = state.getCurrentProgram();
		// Programs other than 1 and 2 get 0, which rules out both washing and damage.
		final int temperature = program == 1 ? 40 : program == 2 ? 60 : 0;
		final boolean washing = temperature > 0
				&& state.isLocked()
				&& state.isAboutHalfFull()
				&& state.isSpinningSlowly()
				&& state.isChangingSpinDirectionEveryMinute()
				&& state.waterHotterThan(temperature - 2);
		// For program 1 this means above 45 degrees; for program 2, above 65.
		final boolean damaging = temperature > 0 && state.waterHotterThan(temperature + 5);
		return new Observation(System.nanoTime(), program, washing, damaging);
	}

	/** Credits the time since the previous observation to what holds now. */
	private synchronized void accumulate(Observation o) {
		if (o.program != program) {
			program = o.program;
			// Programs 0 and 3 keep the totals, so the last wash's progress stays shown.
			if (program == 1 || program == 2) { // new clothes
				washedMillis = 0;
				damagedMillis = 0;
			}
		}
		// Observations from different threads can arrive out of order; an older one adds nothing.
		final double simulatedMillis = Math.max(0, o.nanos - lastNanos) * state.speed / 1e6;
		lastNanos = Math.max(lastNanos, o.nanos);
		// The whole interval counts by what holds at its end: 5 real ms at speed 50 adds 250
		// simulated ms.
		if (o.washing) {
			washedMillis += simulatedMillis;
		}
		if (o.damaging) {
			damagedMillis += simulatedMillis;
		}
	}
}
