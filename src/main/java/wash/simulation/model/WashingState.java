package wash.simulation.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.SwingUtilities;

import se.evsavia.cs.util.Observable;

/**
 * Represents the physical / simulated state of a washing machine, including water level and
 * temperature, rotation speed, any running program, and status (locked / unlocked) to be displayed
 * and manipulated via the user interface.<br>
 * <br>
 * Contains various methods with names format "same language as specification".
 * 
 * 
 */
public class WashingState extends Observable {

	/** {@link #isOverHeating() Overheating} temperature, above which overheating occurs. */
	public static final int OVERHEAT_TEMP = 100;

	/** Temperature at which water boils. */
	private static final int BOILING_TEMP = 100;
	/** Ambient temperature. */
	private static final double AMBIENT_TEMP = 21.234;
	
	/** Temperature of inflowing tap water. */
	private static final double COOL_WATER_TEMP = 7.893;
	/** Heat capacity of water in joule/(kg*K). */
	private static final double WATER_HEAT_CAPACITY = 4184;
	/** The enthalpy of vaporization of water in joule/kg. */
	private static final double WATER_VAPORIZATION_ENTHALPY = 2257000;
	/** Water input flow rate. */
	private static final double FLOW_IN = 0.11345677d;
	/** Water removal flow rate. */
	private static final double FLOW_OUT = 0.1926345d;
	/** Water flow rate from centrifugation. */
	private static final double FLOW_FROM_CENTRIFUGATION = 0.004d;
	/**
	 * {@link #isPracticallyEmpty() practically empty} water level; below this level the machine
	 * counts as empty.
	 */
	private static final double MIN_WATER_LEVEL = 1;
	/** Upper bound for an {@link #isAboutHalfFull() about half full} water level. */
	private static final double FULL_WATER_LEVEL = 14;
	/** Lower bound for an {@link #isAboutHalfFull() about half full} water level in litres. */
	private static final double ACTIVE_WATER_LEVEL = 6;

	/** Duration, in milliseconds, for detecting if direction is being {@link #isChangingSpinDirectionEveryMinute()}. */
	private static final int SLOW_ALTERNATION_MILLIS = 90 * 1000;
	
	/** Radiator power in Watt. */
	private static final double RADIATOR_POWER = 2034.5;
	/** Cooling factor of machine, for simulating energy loss from machine being on. */
	private static final double COOLING_FACTOR = 4200;
	
	/**
	 * Milliseconds per full drum turn in the slow modes (2 and 3) and in the fast mode (4).
	 */
	private static final double SPIN_MILLIS_NORMAL = 1500;
	private static final double SPIN_MILLIS_FAST = 500;

	/** Relay state. */
	private enum RelayState {
		/**
		 * A stuck relay ignores heat(); only setRelayDamaged sets the stuck states, and only
		 * submitButtonPress clears them.
		 */
		WORKING_OFF(false, false), WORKING_ON(true, false),
		STUCK_OFF(false, true), STUCK_ON(true, true);

		public final boolean isHeating;
		public final boolean isStuck;

		RelayState(boolean isHeating, boolean isStuck) {
			this.isHeating = isHeating;
			this.isStuck = isStuck;
		}
	}

	/** Simulation acceleration factor (number of times faster than real time). */
	public final int speed;

	/** Current water level in litres. */
	private double level = 0;
	/** Current water temperature. */
	private double temp = AMBIENT_TEMP;
	/** Spin mode. */
	private int rotationMode = 1;
	/** Time when rotation mode was last changed. */
	private long lastModeSwitch = System.currentTimeMillis();
	/** Barrel angle when rotation mode was last changed. */
	private double angleAtSwitch = 0;
	/** Time of the start of a program. */
	private long startTime = System.currentTimeMillis();
	/** Stop time. */
	private long stopTime = -1;
	/** Relay state. */
	private RelayState relay = RelayState.WORKING_OFF;
	/** Is water being filled? */
	private boolean isFilling = false;
	/** Is water being drained? */
	private boolean isDraining = false;
	/** Is top cover locked? */
	private boolean isLocked = false;
	/** Last started program. */
	private int currentProgram = 0;
	/** Last button pressed. */
	private int lastButtonPressed = -1;
	/** Current failure mode. */
	private FailureMode failureMode = null;
	/** Current error timestamp */
	private String errorTimestamp = null;
	/** Start times of relay click signal */
	private final List<Long> clickTimes = new ArrayList<>();

	/**
	 * Creates the washing state.
	 * 
	 * @param speed
	 *            the simulation acceleration factor
	 */
	public WashingState(int speed) {
		this.speed = speed;
		// Passes this before construction finishes; fields declared with initializers are already
		// set by then.
		FailureMode.registerTriggers(this);
	}

	/** Sets the relay heating controller. */
	public void heat(boolean on) {
		// Listeners are run outside the lock so that callbacks cannot deadlock against this
		// monitor.
		boolean sendEvent = false;
		synchronized (this) {
			if (failureMode == null && !relay.isStuck) {
				RelayState newRelay = on ? RelayState.WORKING_ON : RelayState.WORKING_OFF;
				if (newRelay != relay) {
					relay = newRelay;
					// Only off-to-on transitions are recorded; getRelayInterval measures the
					// spacing between them.
					if (on) {
						clickTimes.add(System.nanoTime());
					}
					sendEvent = true;
				}
			}
		}
		if (sendEvent) {
			runStateChangeListeners();
		}
	}

	/**
	 * Fills with tap water.
	 * 
	 * @param on
	 *            start filling if true, stop filling if false
	 */
	public void fill(boolean on) {
		synchronized (this) {
			if (failureMode == null) {
				if (isFilling != on) {
					isFilling = on;
				}
			}
		}
		// Listeners run even when nothing changed or a failure blocked the change.
		runStateChangeListeners();
	}

	/**
	 * Drains water.
	 * 
	 * @param on
	 *            start draining if true, stop draining if false
	 */
	public void drain(boolean on) {
		synchronized (this) {
			if (failureMode == null) {
				if (isDraining != on) {
					isDraining = on;
				}
			}
		}
		runStateChangeListeners();
	}

	/**
	 * Locks/unlocks top cover.
	 * 
	 * @param on
	 *            lock top cover if true, unlock if false
	 */
	public void lock(boolean on) {
		synchronized (this) {
			if (failureMode == null) {
				if (isLocked != on) {
					isLocked = on;
				}
			}
		}
		runStateChangeListeners();
	}

	/**
	 * Runs spin motor in given mode.
	 * 
	 * @param newMode
	 *            the spin mode: 1=off; 2 and 3=slow (opposite directions); 4=fast
	 */
	public void setSpinMode(int newMode) {
		if (failureMode == null) {
			// Pauses 20 ms before stopping the drum. The failure is checked again under the lock,
			// so a failure that occurs during the sleep blocks the switch.
			if (newMode == 1) { // short delay before switching off the drum
				try {
					Thread.sleep(20);
					Thread.yield();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			synchronized (this) {
				if (failureMode == null && rotationMode != newMode) {
					// Freezes the current angle before resetting the clock, so the drum angle
					// stays continuous across mode changes.
					angleAtSwitch = getBarrelRotationAngle();
					lastModeSwitch = System.currentTimeMillis();
					rotationMode = newMode;
				}
			}
			runStateChangeListeners();
		}
	}

	/**
	 * Waits until a washing program is selected.
	 * 
	 * @return the ID of the selected program
	 * @throws InterruptedException
	 *             if the thread is interrupted while waiting
	 */
	public synchronized int awaitButton() throws InterruptedException {
		// A failure also wakes waiters; throwError is then used instead of returning a button.
		while (lastButtonPressed < 0 && failureMode == null) {
			wait();
		}
		if (failureMode != null) {
			failureMode.throwError(errorTimestamp);
		}
		int button = lastButtonPressed;
		// Consumes the press so each button is returned once.
		lastButtonPressed = -1;
		return button;
	}

	/** Gets the current water level. */
	public synchronized double getWaterLevel() {
		return level;
	}

	/** Gets the current water temperature. */
	public synchronized double getTemperature() {
		return temp;
	}

	/** Checks whether water is being emptied and filled simultaneously. */
	public synchronized boolean bothDrainingAndFilling() {
		return isDraining && isFilling;
	}

	/** Checks whether the machine is being overfilled. */
	public synchronized boolean isOverfilling() {
		return level > 20.0 && isFilling;
	}

	/** Checks whether the machine is filled with water and unlocked. */
	public synchronized boolean isUnlockedWithWater() {
		return !isLocked && level > MIN_WATER_LEVEL;
	}

	/** Checks whether the machine is being centrifugated with water inside. */
	public synchronized boolean isCentrifugingWithWater() {
		return level > MIN_WATER_LEVEL && rotationMode == 4;
	}

	/** Checks whether machine is overheating. */
	public synchronized boolean isOverHeating() {
		return temp > OVERHEAT_TEMP;
	}

	/**
	 * Checks whether water is hotter than the given number of degrees.
	 * 
	 * @param t
	 *            the number of degrees
	 * @return true if water is hotter than the given number of degrees; otherwise false
	 */
	public synchronized boolean waterHotterThan(int t) {
		// Uses >= on purpose, unlike the > in isUnlockedWithWater, so exactly 1 litre counts as
		// water present.
		return level >= MIN_WATER_LEVEL && temp > t; // NB>=
	}

	/** True if water level is close to 0. */
	public synchronized boolean isPracticallyEmpty() {
		return level < MIN_WATER_LEVEL;
	}

	/** Checks if water level is abouthalf full. */
	public synchronized boolean isAboutHalfFull() {
		return ACTIVE_WATER_LEVEL <= level && level < FULL_WATER_LEVEL;
	}

	/** Checks if the barrel is running while the cover is open. */
	public synchronized boolean isUnlockedWithSpinningBarrel() {
		return !isLocked && rotationMode != 1;
	}

	/** Checks if the heating is off. */
	public boolean isNotHeating() {
		return !isHeating();
	}

	/** Checks if the barrel is not spinning */
	public synchronized boolean isNotSpinning() {
		return rotationMode == 1;
	}

	/** Checks whether machine is spinning with relatively low speed. */
	public synchronized boolean isSpinningSlowly() {
		return rotationMode == 2 || rotationMode == 3;
	}

	/** Checks whether the machine is spinning relatively fast (strong). */
	public synchronized boolean isSpinningFast() {
		return rotationMode == 4;
	}

	/** Checks whether the machine is alternating rotation back and forth in less than a minute. */
	public synchronized boolean isChangingSpinDirectionEveryMinute() {
		// Real time is scaled by speed; at speed 10, 9 real seconds already reach the 90-second
		// limit.
		return (System.currentTimeMillis() - lastModeSwitch) * speed < SLOW_ALTERNATION_MILLIS;
	}

	/**
	 * Checks if all actuators (water in/out, drum rotation, heater) are off.
	 */
	public synchronized boolean allActuatorsIdle() {
		return this.rotationMode == 1 && !isHeating() && !isDraining && !isFilling;
	}

	/** Gets the spin mode. */
	public synchronized int getSpinMode() {
		return rotationMode;
	}

	/** Sets the fault to the given failure mode. */
	public void fail(FailureMode mode) {
		boolean sendEvent = false;
		synchronized (this) {
			if (failureMode == null) {
				failureMode = mode;
				errorTimestamp = getElapsedTime();
				isFilling = false;
				isDraining = false;
				// Switches the heater off directly, since heat() ignores calls once failureMode is
				// set; a stuck relay stays as it is, as in heat().
				relay = relay.isStuck ? relay : RelayState.WORKING_OFF;
				// When the failure is USER_IN_DANGER the drum is left in its current mode.
				if (mode != FailureMode.USER_IN_DANGER) {
					angleAtSwitch = getBarrelRotationAngle();
					lastModeSwitch = System.currentTimeMillis();
					rotationMode = 1;
				}
				notifyAll();
				sendEvent = true;
			}
		}
		if (sendEvent) {
			runStateChangeListeners();
		}
	}

	/** Prints a warning with the given message lines; always returns false. */
	public synchronized boolean warn(String... messages) {
		System.err.println("** WARNING [" + getElapsedTime() + "]");
		for (String msg : messages) {
			System.err.println("**   " + msg);
		}
		return false;
	}

	/** Sets the heating relay in an error state. */
	public synchronized void setRelayDamaged() {
		if (!relay.isStuck) {
			// Sticks on with about 75% probability and off otherwise.
			relay = Math.random() > 0.25 ? RelayState.STUCK_ON : RelayState.STUCK_OFF;
		}
	}

	public synchronized int getCurrentProgram() {
		return currentProgram;
	}

	/** True if heating relay is on. */
	public synchronized boolean isHeating() {
		return relay.isHeating;
	}

	/** True if filling water. */
	public synchronized boolean isFilling() {
		return isFilling;
	}

	/** True if draining water. */
	public synchronized boolean isDraining() {
		return isDraining;
	}

	/** True if cover is locked. */
	public synchronized boolean isLocked() {
		return isLocked;
	}

	/** True if cover is unlocked. */
	public synchronized boolean isUnlocked() {
		return !isLocked;
	}

	/** True if heating relay is in an error state. */
	public synchronized boolean isRelayDamaged() {
		return relay.isStuck;
	}

	/** True if water is boiling. */
	public synchronized boolean isBoiling() {
		// Exact equality works because update clamps the temperature to BOILING_TEMP with
		// Math.min.
		return temp == BOILING_TEMP;
	}

	/**
	 * Gets the rotation angle, disregarding drum diameter and spin speed.
	 */
	public synchronized double getBarrelRotationAngle() {
		// Angle in radians. For example, in mode 4, 250 ms after a switch the drum has turned
		// 2π·250/500 = π.
		long dt = System.currentTimeMillis() - lastModeSwitch;
		switch (rotationMode) {
		case 1:
			return angleAtSwitch;
		case 2:
			return angleAtSwitch - 2 * Math.PI * dt / SPIN_MILLIS_NORMAL;
		case 3:
			return angleAtSwitch + 2 * Math.PI * dt / SPIN_MILLIS_NORMAL;
		case 4:
			return angleAtSwitch + 2 * Math.PI * dt / SPIN_MILLIS_FAST;
		default:
			throw new IllegalStateException("bad spin mode: " + rotationMode);
		}
	}

	/** Sets the current program to the given button. */
	public synchronized void submitButtonPress(int button) {
		// Pressing the running program's button again is ignored.
		if (button != currentProgram && failureMode == null) {
			lastButtonPressed = button;
			currentProgram = button;
			startTime = System.currentTimeMillis();
			stopTime = -1;
			// The angle is reset only for programs 1 and 2; for others the rotation mode and
			// lastModeSwitch stay as they were.
			if (button == 1 || button == 2) { // restart barrel angle
				lastModeSwitch = startTime;
				angleAtSwitch = 0;
			}
			relay = RelayState.WORKING_OFF;
			notifyAll();
		}
	}

	/** Marks current program as finished. */
	public synchronized void currentProgramFinished() {
		stopTime = System.currentTimeMillis();
	}

	/**
	 * Returns the number of minutes elapsed since the start of the current program.
	 */
	public synchronized int getElapsedMinutes() {
		// A stopTime of -1 means the program is still running and the clock keeps counting.
		return (int) (((stopTime > 0 ? stopTime : System.currentTimeMillis()) - startTime) * speed / 60000);
	}

	/**
	 * Gets the current error state
	 */
	public synchronized FailureMode getFailureMode() {
		return failureMode;
	}

	/**
	 * Returns the time elapsed since the start of the current program.
	 */
	public synchronized String getElapsedTime() {
		long currentTime = System.currentTimeMillis();

		// For example, at speed 10, 123456 ms of real time gives 1234560 ms, shown as
		// "0:20:34.56".
		long millis = (currentTime - startTime) * speed; // temporal scaling
		long seconds = millis / 1000;
		long minutes = seconds / 60 % 60;
		long hours = seconds / 3600;
		seconds %= 60;
		long hundredthsOfSeconds = millis % 1000 / 10;

		return String.format(Locale.US, "%d:%02d:%02d.%02d", hours, minutes, seconds, hundredthsOfSeconds);
	}

	/** Add a runnable to be run in the Swing EDT when a particular failure mode occurs. */
	public synchronized void addErrorSwingListener(FailureMode mode, Runnable runnable) {
		// The failure mode is tested in a predicate and the runnable is posted to the Swing event
		// thread rather than run on the caller's thread.
		when(() -> this.failureMode == mode, () -> SwingUtilities.invokeLater(runnable));
	}

	/**
	 * Clears the recorded relay clicks and signals a state change.
	 */
	public void resetRelay() {
		synchronized (this) {
			clickTimes.clear();
		}
		runStateChangeListeners();
	}

	/**
	 * Calculates the interval between heating relay clicks
	 */
	public synchronized int getRelayInterval() {
		// Needs at least three clicks, giving two or more intervals. The shortest interval is
		// dropped before averaging. For example, gaps of 1, 5 and 5 s give (11-1)/2 = 5 s,
		// multiplied by speed.
		if (clickTimes.size() >= 3) {
			long sum = 0, min = Long.MAX_VALUE;
			for (int i = 1; i < clickTimes.size(); i++) {
				long delay = clickTimes.get(i) - clickTimes.get(i - 1);
				sum += delay;
				min = Math.min(min, delay);
			}
			return Math.round((sum - min) * speed / (1e9f * (clickTimes.size() - 2)));
		}
		return -1;
	}
		

	/**
	 * Updates water level and temperature.<br>
	 * <br>
	 * The real time interval is multiplied by the simulation speed {@link #speed} to calculate
	 * the simulated elapsed time.
	 * 
	 * @param dtNanos
	 *            real-time interval in nanoseconds
	 */
	public void update(long dtNanos) {
		// Converts to simulated seconds; for example, 50 ms at speed 20 gives dt = 1.0.
		double dt = (double) dtNanos * speed / 1.0e9;

		synchronized (this) {
			// Water intake
			if (isFilling) {
				double dv = FLOW_IN * dt;
				// Mixes in the cold water by volume-weighted average before the level is raised.
				// When level and dv are both 0, this divides 0 by 0 and temp becomes NaN.
				temp = (temp * level + COOL_WATER_TEMP * dv) / (level + dv);
				level += dv;
			}
			
			// Water from centrifugation
			if (rotationMode == 4) {
				level += FLOW_FROM_CENTRIFUGATION * dt;	
			}
			
			// Water output
			if (isDraining) {
				level -= FLOW_OUT * dt;
				// The level is clamped at zero; an empty, unheated drum is reset to ambient
				// temperature.
				if (level < 0) {
					level = 0;
					if (!isHeating()) {
						temp = AMBIENT_TEMP;
					}
				}
			}

			// Cool down
			temp -= (temp - AMBIENT_TEMP) * dt / COOLING_FACTOR;
			
			// Heating
			if (isHeating()) {
				if (level > 0) {
					// Energy beyond what raises the water to 100 degrees boils water away. For
					// example, with E = 2034.5 J and all of it excess, 2034.5/2257000 ≈ 0.0009 is
					// subtracted from the level.
					double E = dt * RADIATOR_POWER;
					double Ew = Math.min(E, (BOILING_TEMP - temp) * (level * WATER_HEAT_CAPACITY));
					temp = Math.min(temp + Ew / (level * WATER_HEAT_CAPACITY), BOILING_TEMP);
					level = Math.max(0, level - (E - Ew) / WATER_VAPORIZATION_ENTHALPY);
				} else {
					// Heating an empty drum jumps to roughly 232 to 283 degrees, which immediately
					// meets the isOverHeating condition.
					temp = AMBIENT_TEMP + 211.536 + Math.random() * 50; // Overheating
				}
			}
		}

		runStateChangeListeners();
	}
}
