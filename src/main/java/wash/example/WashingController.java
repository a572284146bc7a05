package wash.example;

import java.time.Duration;

import wash.simulation.WashingSimulator;
import wash.simulation.model.WashingState;

/**
 * Example lab code for the washing machine. Buttons 1 and 2 wash the shirt at 40 degrees and the
 * socks at 60 degrees, 3 drains and unlocks, and 0 stops the running program. Each program runs on
 * a thread of its own, which the next button press interrupts. Times are simulated (real time
 * times the speed, the first argument, 50 by default).
 */
public class WashingController {
	private static final double HALF_FULL_LITRES = 10;
	private static final int WASH_SECONDS = 30 * 60;
	private static final int RINSE_SECONDS = 2 * 60;
	private static final int CENTRIFUGE_SECONDS = 5 * 60;

	/** A program's steps; interrupted when another button is pressed. */
	private interface Program {
		void run() throws InterruptedException;
	}

	private final WashingState state;

	public WashingController(WashingState state) {
		this.state = state;
	}

	public static void main(String[] args) throws InterruptedException {
		// Without an argument the speed is 50: one real second counts as 50 simulated ones.
		final int speed = args.length > 0 ? Integer.parseInt(args[0]) : 50;
		new WashingController(WashingSimulator.start(speed)).run();
	}

	/** Runs the program of each button pressed until the machine fails. */
	public void run() throws InterruptedException {
		Thread program = null;
		try {
			while (true) {
				final int button = state.awaitButton();
				if (program != null) {
					program.interrupt();
					// Joined before the next program starts, so two programs never drive the
					// machine at once and the old one's cleanup has already run.
					program.join();
				}
				program = switch (button) {
				case 1 -> start(() -> wash(40));
				case 2 -> start(() -> wash(60));
				case 3 -> start(this::drainAndUnlock);
				// Button 0 and any other number start nothing; the running program was already
				// stopped above.
				default -> null;
				};
			}
		} finally {
			// Only interrupted, not joined, so the program's cleanup may still run after this
			// method has left.
			if (program != null) {
				program.interrupt();
			}
		}
	}

	private Thread start(Program program) {
		final Thread t = new Thread(() -> {
			try {
				program.run();
			} catch (InterruptedException e) {
				// Stopped: the machine is left still and locked, since water may be in it.
			} finally {
				// Runs however the program ends: heater, inlet and drain off, drum still. The lock
				// is left as it was.
				state.heat(false);
				state.fill(false);
				state.drain(false);
				state.setSpinMode(1);
			}
		}, "washing program");
		t.start();
		return t;
	}

	private void wash(int temperature) throws InterruptedException {
		state.lock(true);
		fill();
		state.heat(true);
		// Heats to within one degree below the target, e.g. 39 for 40, which is above the 38 the
		// wash needs.
		while (state.getTemperature() < temperature - 1) {
			sleepSeconds(1);
		}
		spinSlowly(WASH_SECONDS, temperature);
		state.heat(false);
		drain();
		// Closed before refilling, since draining and filling at once fails the machine.
		state.drain(false);
		fill(); // rinse
		spinSlowly(RINSE_SECONDS, 0);
		drain();
		state.setSpinMode(4); // the drain stays open while centrifuging
		sleepSeconds(CENTRIFUGE_SECONDS);
		state.setSpinMode(1);
		state.drain(false);
		state.lock(false);
	}

	private void drainAndUnlock() throws InterruptedException {
		state.lock(true);
		// Unlocked only once empty, since being unlocked with water fails the machine; an
		// interrupt mid-drain leaves it locked.
		drain();
		state.drain(false);
		state.lock(false);
	}

	/** Fills to about half full. */
	private void fill() throws InterruptedException {
		state.fill(true);
		while (state.getWaterLevel() < HALF_FULL_LITRES) {
			sleepSeconds(1);
		}
		state.fill(false);
	}

	/** Drains until empty; the drain is left open. */
	private void drain() throws InterruptedException {
		state.drain(true);
		while (!state.isPracticallyEmpty()) {
			sleepSeconds(1);
		}
	}

	/**
	 * Spins slowly, changing direction every minute, and holds the temperature within 2 degrees
	 * below the given one (0: no heating). Stops the drum at the end.
	 */
	private void spinSlowly(int seconds, int temperature) throws InterruptedException {
		for (int s = 0; s < seconds; s++) {
			if (s % 60 == 0) {
				// s = 0 sets mode 2, s = 60 mode 3, s = 120 mode 2 again, so the direction changes
				// each minute.
				state.setSpinMode(s % 120 == 0 ? 2 : 3);
			}
			if (temperature > 0) {
				// Heater on below the temperature less 1 and off at or above it: for 60, on below
				// 59.
				state.heat(state.getTemperature() < temperature - 1);
			}
			sleepSeconds(1);
		}
		state.setSpinMode(1);
	}

	private void sleepSeconds(double seconds) throws InterruptedException {
		// Simulated seconds divided by the speed: 1 s at speed 50 sleeps 20 ms.
		Thread.sleep(Duration.ofNanos((long) (seconds * 1e9 / state.speed)));
	}
}
